/*
 * Runs a tuner screen that asks for the microphone permission, starts a PitchUtil, and turns its
 * three callbacks (find, progress, end) into pointer position, text, colours and a highlighted
 * string. A row of StringView children is built from InstrumentUtil.instrument. In auto mode the
 * detected string drives the display, and in manual mode selectStringIndex does. Three flags gate
 * the callbacks: ban mutes them after a mode or string change, banFind blocks a new find for 2 s,
 * and progress marks an open run from an accepted find until end. Returning from the instrument
 * picker with RESULT_OK rebuilds the row.
 */
package com.dorrerix.tuner

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.permissionx.guolindev.PermissionX
import com.umeng.analytics.MobclickAgent
import com.dorrerix.base.ui.CommonConfirmDialog
import com.dorrerix.base.utils.dp
import com.dorrerix.base.utils.getChild
import com.dorrerix.base.utils.getScreenW
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.base.utils.toColor
import com.dorrerix.network.CommonNetwork
import com.dorrerix.tuner.base.BaseActivity
import com.dorrerix.tuner.entity.pitchAverage
import com.dorrerix.tuner.utils.SoundUtil
import com.dorrerix.tuner.utils.checkPrivacy
import com.dorrerix.tuner.view.PointsView
import com.dorrerix.tuner.view.StringView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import timber.log.Timber

class HomeActivity : BaseActivity(R.layout.activity_home) {

    companion object {
        /**
         * Request code that ties the instrument picker launch to its result in onActivityResult.
         */
        const val REQUEST_CODE_INSTRUMENT = 1
    }

    private val switchBtn by lazy { findViewById<SwitchCompat>(R.id.switchBtn) }
    private val tvCenter by lazy { findViewById<TextView>(R.id.tvCenter) }
    private val tips by lazy { findViewById<TextView>(R.id.tips) }
    private val tvAuto by lazy { findViewById<TextView>(R.id.tvAuto) }
    private val tvPitchResult by lazy { findViewById<TextView>(R.id.tvPitchResult) }
    private val instrumentBtn by lazy { findViewById<Button>(R.id.instrumentBtn) }
    private val aboutBtn by lazy { findViewById<TextView>(R.id.aboutBtn) }
    private val pointsView by lazy { findViewById<PointsView>(R.id.pointsView) }
    private val ivPointer by lazy { findViewById<ImageView>(R.id.ivPointer) }
    private val scrollView by lazy { findViewById<HorizontalScrollView>(R.id.scrollView) }
    private val stringsLayout by lazy { findViewById<LinearLayout>(R.id.stringsLayout) }

    /**
     * While banDelay's timer runs, find, progress and end all return early; end still clears
     * progress before it checks this flag.
     */
    private var ban = false
    private var banJob: Job? = null
    /**
     * Set for 2000 ms after each accepted find, so a new run cannot start right after one has
     * begun.
     */
    private var banFind = false
    private var banFindJob: Job? = null

    /**
     * True from an accepted find until end; it blocks another find and is required by progress and
     * end.
     */
    private var progress = false
    /**
     * Indexes both instrument.stringList and the stringsLayout children, which setInstrument
     * builds in the same order.
     */
    var selectStringIndex = 0
    var isAuto = true

    /**
     * Created on first access in initView through setInstrument, before detectWithPermissions
     * starts it.
     */
    internal val pitchUtil by lazy {
        PitchUtil(::find, ::progress, ::end)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        checkPrivacy(this)
        lifecycleScope.launchSafe {
            CommonNetwork.showPopupDialog(this@HomeActivity)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        SoundUtil.init(this)
        MobclickAgent.onEvent(this, "Tuning_page")
    }

    /**
     * Each call cancels the previous timer, so the latest call wins: banDelay(1000) followed by
     * banDelay(2000) keeps ban true until 2000 ms after the second call.
     */
    private fun banDelay(time: Long) {
        banJob?.cancel()
        banJob = lifecycleScope.launchSafe {
            ban = true
            delay(time)
            ban = false
        }
    }

    private fun banFind(time: Long) {
        banFindJob?.cancel()
        banFindJob = lifecycleScope.launchSafe {
            banFind = true
            delay(time)
            banFind = false
        }
    }

    private fun initView() {
        initClick()

        setInstrument()
        // Set before the listener is attached, so startup fires no listener.
        switchBtn.isChecked = true
        // Turning auto on resets the highlighted string, returns to index 0 and mutes for 1 s.
        // Turning it off selects selectStringIndex, which a string tap in auto mode may have set
        // just before.
        switchBtn.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tvCenter.setBackgroundResource(R.drawable.string_bg_red)
                tvCenter.text = "AUTO"
                tips.text = "请将手机靠近乐器"
                getStringView(selectStringIndex).reset()
                selectStringIndex = 0
                tvAuto.setTextColor(ContextCompat.getColor(this, R.color.green))
                banDelay(1000)
            } else {
                tvAuto.setTextColor("#ffb5bee8".toColor())
                selectString(selectStringIndex)
            }
            // Updated only after the branch, so selectString in the off branch runs while isAuto
            // is still true; selectString does not read it.
            isAuto = isChecked
        }

        detectWithPermissions()
        pointsView.start()
    }

    /**
     * The index must be valid for both stringList and the child views. Recentres the black
     * pointer, clears the result text and mutes callbacks for 2 s.
     */
    internal fun selectString(index: Int) {
        selectStringIndex = index

        val stringEntity = InstrumentUtil.instrument.stringList[index]

        getStringView(index).click(stringEntity)

        tvCenter.setBackgroundResource(R.drawable.string_bg_red)
        tvCenter.text = stringEntity.name

        ivPointer.rotation = 0f
        ivPointer.setImageResource(R.drawable.pointer_black)
        setPointerBias(0.5f)

        tvPitchResult.text = ""
        banDelay(2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        pointsView.stop()
        pitchUtil.stop()
        SoundUtil.stop()
    }

    private fun initClick() {
        instrumentBtn.setOnClickListener {
            startActivityForResult(
                Intent(this, InstrumentActivity::class.java),
                REQUEST_CODE_INSTRUMENT
            )
        }

        aboutBtn.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK from the instrument request rebuilds the row.
        if (requestCode == REQUEST_CODE_INSTRUMENT && resultCode == RESULT_OK) {
            setInstrument()
        }
    }

    private fun setInstrument() {
        val instrument = InstrumentUtil.instrument
        pitchUtil.setInstrument(instrument)
        SoundUtil.setInstrument(instrument)

        instrumentBtn.text = instrument.name

        val stringList = instrument.stringList
        val width = dp(38, this)
        val padding = dp(10, this)
        val widthAndPadding = width + padding * 2
        val paddingLeft = dp(18, this)
        // Space left after all string views, each width plus padding on both sides. Example,
        // taking dp(x) as x units: 6 strings need 348, so a 360 screen leaves 12. Since 12 < 36,
        // the first margin is 6 and the others are 0.
        val freeWidth = getScreenW() - widthAndPadding * stringList.size

        // 计算首根弦的左边距和其余弦的间距
        var firstMargin = 0f
        var otherMargin = 0f
        // Negative means the row overflows, so only a fixed left inset is used and the scroll view
        // handles the rest. A small remainder centres the row. Otherwise the gaps are spread
        // evenly, ends included: 4 strings on 360 leave 128, giving gaps of 25.6.
        if (freeWidth < 0) {
            firstMargin = paddingLeft
        } else if (freeWidth < paddingLeft * 2) {
            firstMargin = freeWidth / 2
        } else {
            firstMargin = freeWidth / (stringList.size + 1)
            otherMargin = firstMargin
        }

        // The row is rebuilt from scratch so that child positions match stringList indices.
        stringsLayout.removeAllViews()
        stringList.forEachIndexed { index, stringEntity ->
            val gripPitchView = StringView(this)
            gripPitchView.setData(stringEntity)
            stringsLayout.addView(gripPitchView)
            // Read after addView, which gives the child LinearLayout params.
            val layoutParams = gripPitchView.layoutParams as LinearLayout.LayoutParams
            layoutParams.leftMargin = (if (index == 0) firstMargin else otherMargin).toInt()
            // In auto mode a tap only turns the switch off, and the switch listener then selects
            // this index.
            gripPitchView.setOnClickListener {
                if (isAuto) {
                    selectStringIndex = index
                    switchBtn.isChecked = false
                } else {
                    selectString(index)
                }
            }
        }

        setPointerBias(0.5f)
        ivPointer.setImageResource(R.drawable.pointer_black)
        tvPitchResult.text = ""
        // In manual mode an instrument change falls back to the first string.
        if (isAuto) {
            tvCenter.setBackgroundResource(R.drawable.string_bg_red)
            tvCenter.text = "AUTO"
        } else {
            selectStringIndex = 0
            selectString(0)
        }
        tips.text = "请将手机靠近乐器"
    }

    private fun getStringView(index: Int) = stringsLayout.getChild()[index] as StringView

    private fun getStringEntity() = InstrumentUtil.instrument.stringList[selectStringIndex]

    /**
     * Start of a detection run. The list must be non-empty, since first() and last() throw on an
     * empty list. banFind(2000) starts at once, even though the UI work is only posted.
     */
    internal fun find(list: List<PitchResult>) {
        if (ban) return
        if (progress) return
        if (banFind) return
        progress = true
        val firstPitchResult = list.first()
        val lastPitchResult = list.last()
        Timber.d("asdf find ${firstPitchResult.index} ${firstPitchResult.stringEntity.name}")

        runOnUiThread {
            if (isAuto) {
                // Auto mode scrolls to and highlights the string of the last result.
                val view = getStringView(lastPitchResult.index)
                // 滚动
                val scrollViewLeft = scrollView.scrollX.toFloat()
                val left = view.x
                val right = view.x + view.width
                val scrollRight = scrollView.scrollX + getScreenW().toFloat()
                // Scrolling by the gap plus this amount centres the view. Example: scrollX 0,
                // screen 1080, view at 1200 with width 100 gives dx = 120 + 590 = 710, and the
                // window 710–1790 has its centre at 1250. Partly visible views are not scrolled.
                val padding = (getScreenW() / 2 + view.width / 2).toFloat()
                if (left > scrollRight) {
                    Timber.d("find right")
                    val dx = (left - scrollRight + padding).toInt()
                    scrollView.smoothScrollBy(dx, 0)
                } else if (right < scrollViewLeft) {
                    Timber.d("find left")
                    val dx = (right - scrollViewLeft - padding).toInt()
                    scrollView.smoothScrollBy(dx, 0)
                }
                // find
                view.find()
                tvCenter.text = lastPitchResult.stringEntity.name
            }
            tips.text = ""

            // Replays each result through progress, delayed by its time offset from the first
            // result.
            list.forEach {
                progress(it, it.time - firstPitchResult.time)
            }
        }
        banFind(2000)
    }

    /**
     * The string is chosen when progress is called, not after the delay, so a mode switch during
     * the delay does not change it.
     */
    internal fun progress(pitchResult: PitchResult, delayTime: Long) {
        if (ban) return
        if (!progress) return
        val stringEntity = if (isAuto) {
            pitchResult.stringEntity
        } else {
            getStringEntity()
        }

        lifecycleScope.launchSafe {
            delay(delayTime)

            // factor = pitchAverage gives scale 1 and bias 1; factor = 1/pitchAverage gives scale
            // 1 and bias 0; factor = (1 + pitchAverage)/2 gives scale 0.5 and bias 0.75. Larger
            // deviations are capped at 1.
            val factor = pitchResult.pitch / stringEntity.pitch
            val scale = if (factor > 1) {
                val gapFactor = pitchAverage - 1
                ((factor - 1) / gapFactor).coerceAtMost(1.0)
            } else {
                val gapFactor = 1 - 1 / pitchAverage
                ((1 - factor) / gapFactor).coerceAtMost(1.0)
            }

            val pointerBias = if (factor > 1) {
                0.5 + 0.5 * scale
            } else {
                0.5 - 0.5 * scale
            }

            setPointerBias(pointerBias.toFloat())
            ivPointer.rotation = 0f
            ivPointer.setImageResource(R.drawable.pointer_red)
            tvCenter.setBackgroundResource(R.drawable.string_bg_red)
            pointsView.addPoint(scale, factor > 1)
            // Outside the string's min/max range, the pointer is pinned to an edge and turned
            // sideways, overriding the bias computed above.
            if (pitchResult.pitch > stringEntity.max) {
                tvPitchResult.text = "太高了"
                setPointerBias(1f)
                ivPointer.rotation = -90f
            } else if (pitchResult.pitch < stringEntity.min) {
                tvPitchResult.text = "太低了"
                setPointerBias(0f)
                ivPointer.rotation = 90f
            } else if (pitchResult.pitch.isSame(stringEntity.pitch)) {
                tvPitchResult.text = "准确 ！"
                ivPointer.setImageResource(R.drawable.pointer_green)
                tvCenter.setBackgroundResource(R.drawable.string_bg_green)
            } else if (pitchResult.pitch > stringEntity.pitch) {
                tvPitchResult.text = "高了"
            } else {
                tvPitchResult.text = "低了"
            }
        }
    }

    /**
     * Reassigning layoutParams makes the view request a new layout, so the new bias takes effect.
     */
    private fun setPointerBias(bias: Float) {
        Timber.d("setPointerBias: $bias")
        val layoutParams = ivPointer.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.horizontalBias = bias
        ivPointer.layoutParams = layoutParams
    }

    /**
     * Clears progress before the ban check, so a muted run still closes and a later find can
     * start. In auto mode it uses list.first() for the string, while find highlighted list.last().
     */
    internal fun end(list: List<PitchResult>, averageTime: Long) {
        if (!progress) return
        progress = false
        if (ban) return

        Timber.d("asdf end: index: ${list.first().index} avarage:")
        lifecycleScope.launchSafe {
            delay(averageTime)

            val stringEntity = if (isAuto) {
                list.first().stringEntity
            } else {
                getStringEntity()
            }

            // The run counts as correct if any single result matched the target pitch.
            val isCorrect = list.any { it.pitch.isSame(stringEntity.pitch) }
            if (isCorrect) {
                Timber.d("end correct index :${list.first().index}")
                tvPitchResult.text = "准确 ！"
                setPointerBias(0.5f)
                ivPointer.setImageResource(R.drawable.pointer_green)
                ivPointer.rotation = 0f
                tvCenter.setBackgroundResource(R.drawable.string_bg_green)
                getStringView(list.first().index).correct()
                SoundUtil.success()

                MobclickAgent.onEvent(this@HomeActivity, "Accurate", mapOf(
                    "乐器" to InstrumentUtil.instrument.name,
                    "isAuto" to isAuto.toString()
                ))
            }

            // The result stays on screen for 1 s before the display returns to idle.
            delay(1000)
            if (isAuto) {
                getStringView(list.first().index).end()
                tvCenter.text = "AUTO"
            } else {
                tvCenter.text = getStringEntity().name
            }
            tvCenter.setBackgroundResource(R.drawable.string_bg_red)
            tips.text = "请将手机靠近乐器"
            tvPitchResult.text = ""
            setPointerBias(0.5f)
            ivPointer.setImageResource(R.drawable.pointer_black)
            ivPointer.rotation = 0f
        }
    }

    /**
     * On denial, the dialog's confirm calls this method again, so the request repeats until it is
     * granted. Only a full grant starts pitchUtil.
     */
    internal fun detectWithPermissions() {
        PermissionX.init(this)
            .permissions(Manifest.permission.RECORD_AUDIO)
            .onForwardToSettings { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "您需要去应用程序设置当中手动开启录音权限",
                    "去设置"
                )
            }
            .request { allGranted, _, _ ->
                if (allGranted) {
                    pitchUtil.start()
                } else {
                    CommonConfirmDialog(
                        this@HomeActivity,
                        title = "调音需要打开麦克风权限",
                        showCancel = false,
                        onConfirm = {
                            detectWithPermissions()
                        },
                    ).show()
                }
            }
    }

}
