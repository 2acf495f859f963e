/*
 * About screen that shows the app name and version and opens the user agreement, privacy and
 * feedback pages in WebViewActivity. A double tap on the icon reveals the user id. All wiring
 * happens once in onCreate.
 */
package com.dorrerix.tuner

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.utils.widget.ImageFilterView
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.copyToClipboard
import com.dorrerix.base.utils.setDoubleOnClickListener
import com.dorrerix.base.utils.toast
import com.dorrerix.tuner.base.BaseActivity
import com.dorrerix.tuner.utils.UserUtil

class AboutActivity : BaseActivity(R.layout.activity_about) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_name).text = getString(R.string.app_name)
        // The version text is prefixed with V, so version 1.2.0 shows as V1.2.0.
        findViewById<TextView>(R.id.tv_version).text = "V${BaseValue.version}"
        // Each link row starts WebViewActivity and passes its page address in the EXTRA_WEB_URL
        // extra.
        findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra(WebViewActivity.EXTRA_WEB_URL, Constants.H5_USER_AGREEMENT)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_privacy_agreement).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra(WebViewActivity.EXTRA_WEB_URL, Constants.H5_PRIVACY_AGREEMENT)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_feedback).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra(WebViewActivity.EXTRA_WEB_URL, Constants.H5_FEEDBACK)
            startActivity(intent)
        }

        findViewById<ImageFilterView>(R.id.iv_icon).setDoubleOnClickListener {
            // When getUser returns null the id is empty, so the toast shows only the label and an
            // empty string is copied.
            val userId = UserUtil.getUser()?.userId ?: ""
            toast("用户id:$userId")
            copyToClipboard(userId)
        }
    }
}
