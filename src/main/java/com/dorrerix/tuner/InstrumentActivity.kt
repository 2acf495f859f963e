/*
 * Instrument picker that builds one selectable row for each entry in InstrumentUtil's list and
 * marks the stored choice. A tap saves the chosen index and closes the screen. When launched from
 * the guide, it logs the choice and opens HomeActivity. Otherwise it returns RESULT_OK to its
 * caller.
 */
package com.dorrerix.tuner

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.umeng.analytics.MobclickAgent
import com.dorrerix.base.BaseValue
import com.dorrerix.tuner.base.BaseActivity

class InstrumentActivity : BaseActivity(R.layout.activity_instument) {

    companion object {
        /**
         * Intent key
         * 是否来自引导页
         */
        const val IS_FROM_GUIDE = "isFromGuide"
    }

    /**
     * Read from the launching intent in onCreate, and false unless the caller sets IS_FROM_GUIDE.
     */
    private var isFromGuide = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isFromGuide = intent.getBooleanExtra(IS_FROM_GUIDE, false)

        InstrumentUtil.instrumentList.forEachIndexed { index, entity ->
            val view = LayoutInflater.from(this).inflate(
                R.layout.instrument_item, findViewById<LinearLayout>(R.id.instrumentLayout), false
            )

            view.findViewById<TextView>(R.id.tvName).apply {
                text = entity.name
            }
            view.findViewById<ImageView>(R.id.ivIcon).setImageResource(entity.iconRes)

            // The list position is both the value select saves and the value the selected-state
            // check compares against.
            view.setOnClickListener {
                select(index)
            }

            //将已保存的乐器设为选中状态
            view.isSelected = index == BaseValue[DataStoreKey.INSTRUMENT, -1]
            // With no saved choice, the default -1 matches no index, so no row starts selected.
            findViewById<LinearLayout>(R.id.instrumentLayout).addView(view)
        }

        MobclickAgent.onEvent(this, "instrument_choice")
    }

    fun select(selectIndex: Int) {
        // Any IndexOutOfBoundsException is swallowed and skips the remaining steps, including
        // finish, so the screen stays open.
        try {
            InstrumentUtil.saveInstrument(selectIndex)
            if (isFromGuide) {
                MobclickAgent.onEvent(
                    this, "First", mapOf(
                        "乐器" to InstrumentUtil.instrumentList[selectIndex].name
                    )
                )

                startActivity(Intent(this, HomeActivity::class.java))
            } else {
                setResult(Activity.RESULT_OK)
            }
            finish()
        } catch (e: IndexOutOfBoundsException) {
        }
    }
}
