/*
 * Shows one string with its name, image and play button, and handles selection across all sibling
 * StringViews in the same parent. click is the tap path: it stops sound, deselects every sibling,
 * selects this one, plays the note and shakes. find and end are the detection path, and they leave
 * the play button untouched. correct marks the string as tuned for good and bumps a stored
 * counter.
 */
package com.dorrerix.tuner.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.getChild
import com.dorrerix.base.utils.getScreenW
import com.dorrerix.base.utils.goFavorableComment
import com.dorrerix.base.utils.setHeight
import com.dorrerix.base.utils.setVisible
import com.dorrerix.tuner.DataStoreKey
import com.dorrerix.tuner.R
import com.dorrerix.tuner.entity.StringEntity
import com.dorrerix.tuner.utils.SoundUtil
import com.dorrerix.tuner.utils.shake
import timber.log.Timber

class StringView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    var isSelect = false
        private set
    /**
     * Once true, it is never cleared here, and it keeps the name background in its tuned look
     * whatever the selection.
     */
    private var correct = false
    private var isLoop = false

    init {
        inflate(context, R.layout.string_item_view, this)
        findViewById<View>(R.id.sizeView).apply {
            // Heights scale from a design width of 375: a 750-wide screen gives scale 2 and a
            // height of 250.
            val scale = getScreenW(context) / 375f
            setHeight(125f * scale) //获得缩放过的高度
        }
    }

    fun setData(entity: StringEntity) {
        findViewById<TextView>(R.id.tvName).text = entity.name
        findViewById<ImageView>(R.id.ivString).setBackgroundResource(entity.res)
        findViewById<ImageView>(R.id.playBtn).setOnClickListener {
            // The play button toggles between looping the note and stopping it, and swaps its icon
            // to match.
            if (isLoop) {
                isLoop = false
                findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.play_ic)
                SoundUtil.stop()
            } else {
                isLoop = true
                findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.pause_ic)
                SoundUtil.loop(context, entity)
            }
        }
    }

    fun click(stringEntity: StringEntity) {
        // Clearing the flag together with SoundUtil.stop means the next tap on play starts a loop
        // again.
        if (isLoop) {
            isLoop = false
        }
        SoundUtil.stop()
        (parent as ViewGroup).getChild().forEach {
            (it as StringView).select(false)
        }
        select(true)
        SoundUtil.play(context, stringEntity)
        context.shake()
    }

    /**
     * When isClick is false, only the selection background and the name background change, and the
     * play button keeps its state.
     */
    private fun select(bool: Boolean, isClick: Boolean = true) {
        isSelect = bool
        findViewById<View>(R.id.selectBg).setVisible(bool)
        if (!correct) findViewById<ImageView>(R.id.nameBg).setImageResource(if (bool) R.drawable.string_name_correct_bg else R.drawable.string_name_bg)
        if (!isClick) {
            return
        }
        findViewById<ImageView>(R.id.playBtn).setVisible(bool)
        if (bool) {
            findViewById<ImageView>(R.id.playBtn).setImageResource(R.drawable.play_ic)
        }
    }

    fun find() {
        // If the string is already selected, repeated detections of it skip the sibling pass.
        if (isSelect) {
            return
        }
        (parent as ViewGroup).getChild().forEach {
            (it as StringView).select(false, false)
        }
        select(true, false)
    }

    fun end() {
        select(false, false)
    }

    fun correct() {
        if (!correct) {
            // The count starts at 1 when unset. The first and second correct strings save 2 and 3,
            // and the third reads 3 and triggers goFavorableComment.
            val count = BaseValue[DataStoreKey.CORRECT_COUNT, 1]
            Timber.d("asdf correct count: $count")
            if (count == 3) {
                context.goFavorableComment()
            }
            BaseValue.save(DataStoreKey.CORRECT_COUNT, count + 1)
            correct = true
            findViewById<ImageView>(R.id.nameBg).setImageResource(R.drawable.string_name_correct_bg)
        }
    }

    /**
     * Stops any sound and deselects this view, which hides its play button.
     */
    fun reset() {
        SoundUtil.stop()
        select(false)
    }
}
