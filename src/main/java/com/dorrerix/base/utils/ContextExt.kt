/*
 * Context shortcuts: a short toast, a plain-text clipboard copy, and an app-market link for this
 * package that shows a toast when no app can open it.
 */
package com.dorrerix.base.utils

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context.copyToClipboard(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The same text serves as the clip's label and its content.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

/**
 * Opens the app's page in the app market for a rating.
 */
fun Context.goFavorableComment() {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        toast("没有找到应用市场")
    }
}
