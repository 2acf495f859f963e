/*
 * Builds a dialog from dialog_common_confirm, hiding the message view when the content is empty.
 */
package com.dorrerix.base.ui

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.dorrerix.base.R
import com.dorrerix.base.utils.setVisible

/**
 * Confirm calls onConfirm and dismisses; the cancel button shows only when showCancel.
 */
class CommonConfirmDialog(
    context: Context,
    title: String,
    content: String = "",
    showCancel: Boolean = true,
    onConfirm: () -> Unit = {},
) : Dialog(context) {
    init {
        setContentView(R.layout.dialog_common_confirm)
        // Without a cancel button the back key and outside taps cannot dismiss it either, so
        // confirm is the only way out.
        setCancelable(showCancel)
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<TextView>(R.id.tvContent).apply {
            text = content
            setVisible(content.isNotEmpty())
        }
        findViewById<TextView>(R.id.btnCancel).apply {
            setVisible(showCancel)
            setOnClickListener { dismiss() }
        }
        findViewById<TextView>(R.id.btnConfirm).setOnClickListener {
            // onConfirm runs before dismiss, while the dialog is still showing.
            onConfirm()
            dismiss()
        }
    }
}
