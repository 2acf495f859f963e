/*
 * Shows the privacy agreement dialog until the user agrees. A stored flag decides whether it
 * appears. The two link handlers open agreement pages in WebViewActivity, disagreeing finishes the
 * activity, and agreeing sets the flag so later calls do nothing.
 */
package com.dorrerix.tuner.utils

import android.content.Intent
import com.dorrerix.base.BaseValue
import com.dorrerix.base.ui.PrivacyAgreementDialog
import com.dorrerix.tuner.DataStoreKey
import com.dorrerix.tuner.R
import com.dorrerix.tuner.WebViewActivity
import com.dorrerix.tuner.base.BaseActivity

fun checkPrivacy(activity: BaseActivity) {
    // The flag defaults to false, so a fresh install shows the dialog; only the agree handler sets
    // it to true.
    if (!BaseValue.get(DataStoreKey.SHOW_PRIVACY, false)) {
        PrivacyAgreementDialog(activity).apply {
            setAppName(activity.getString(R.string.app_name))
            setClickUserAgreement {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra(WebViewActivity.EXTRA_WEB_URL, "https://agreements.example/s/902cb048-c89f-40ae-87a0-f0416d20aa99")
                activity.startActivity(intent)
            }
            setClickPrivacyAgreement {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra(WebViewActivity.EXTRA_WEB_URL, "https://agreements.example/s/1be91039-79a4-444b-827f-8768bac4216b")
                activity.startActivity(intent)
            }
            // Disagreeing leaves the flag unset, so the dialog appears again the next time
            // checkPrivacy runs.
            setDisagree {
                activity.finish()
            }
            setAgree {
                BaseValue.save(DataStoreKey.SHOW_PRIVACY, true)
            }
        }.show()
    }
}
