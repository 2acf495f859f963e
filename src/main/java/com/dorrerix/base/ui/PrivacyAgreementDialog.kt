/*
 * The setters only store the app name and four handlers; show builds the whole view from them, so
 * they must be set before show. The body is privacy_content filled with the app name and both
 * agreement titles, and the titles' positions in that text become clickable links. The dialog
 * cannot be cancelled, so only the two buttons close it.
 */
package com.dorrerix.base.ui

import android.app.Activity
import android.app.Dialog
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.dorrerix.base.R

/**
 * The app's name with the user and privacy agreements as links, and agree / disagree buttons that
 * call their handlers and dismiss.
 */
class PrivacyAgreementDialog(private val activity: Activity) : Dialog(activity) {
    private var appName = ""
    private var onUserAgreement: () -> Unit = {}
    private var onPrivacyAgreement: () -> Unit = {}
    private var onDisagree: () -> Unit = {}
    private var onAgree: () -> Unit = {}

    fun setAppName(name: String) {
        appName = name
    }

    fun setClickUserAgreement(block: () -> Unit) {
        onUserAgreement = block
    }

    fun setClickPrivacyAgreement(block: () -> Unit) {
        onPrivacyAgreement = block
    }

    fun setDisagree(block: () -> Unit) {
        onDisagree = block
    }

    fun setAgree(block: () -> Unit) {
        onAgree = block
    }

    /**
     * Calling show again rebuilds the view and listeners from the handlers set at that moment.
     */
    override fun show() {
        setContentView(R.layout.dialog_privacy_agreement)
        setCancelable(false)
        val userAgreement = activity.getString(R.string.user_agreement)
        val privacyAgreement = activity.getString(R.string.privacy_agreement)
        val text = activity.getString(R.string.privacy_content, appName, userAgreement, privacyAgreement)
        val content = SpannableString(text)
        // Each link spans the first occurrence of its title in the filled text; a title absent
        // from it gives indexOf -1, and setSpan then throws.
        content.link(text.indexOf(userAgreement), userAgreement.length, onUserAgreement)
        content.link(text.indexOf(privacyAgreement), privacyAgreement.length, onPrivacyAgreement)
        findViewById<TextView>(R.id.tvContent).apply {
            this.text = content
            // LinkMovementMethod routes taps to the ClickableSpans; without it the links show but
            // never fire.
            movementMethod = LinkMovementMethod.getInstance()
        }
        findViewById<TextView>(R.id.btnDisagree).setOnClickListener {
            onDisagree()
            dismiss()
        }
        findViewById<TextView>(R.id.btnAgree).setOnClickListener {
            onAgree()
            dismiss()
        }
        super.show()
    }

    private fun SpannableString.link(start: Int, length: Int, onClick: () -> Unit) {
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, start, start + length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
