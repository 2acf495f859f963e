/*
 * Debug-only button whose label shows whether the app targets the test or the production
 * environment. It is hidden unless AppConfig reports a debug build. Tapping it opens a dialog
 * listing two environment choices.
 */
package com.dorrerix.base.ui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet

import androidx.appcompat.app.AlertDialog

import com.dorrerix.base.R

import config.AppConfig

import util.ResourceUtils
import util.ViewUtils

class DebugButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : androidx.appcompat.widget.AppCompatButton(context, attrs, defStyleAttr) {

    init {
        // 测试 means test and 线上 means online, so the label reads "Debug—测试" in the test
        // environment.
        val name = if(AppConfig.isTestEnvironment()) "测试" else "线上"
            text = "Debug—$name"
            // The dp10 dimension is truncated to an Int and used for all four sides.
            val paddingV = ResourceUtils.getDimension(context, R.dimen.dp10).toInt()
            setPadding(paddingV, paddingV, paddingV, paddingV)
            setBackgroundColor(Color.LTGRAY)
            // Visibility is set once during construction and follows the debug flag at that
            // moment.
            ViewUtils.setVisible(this, AppConfig.isDebug())
        setOnClickListener {
            AlertDialog.Builder(context)
                .setItems(arrayOf("测试测试", "线上环境")) { dialog, index ->
                }.create().show()
        }
    }

}
