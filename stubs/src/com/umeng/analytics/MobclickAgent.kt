// Stand-in for the analytics SDK (com.umeng.umsdk:common, not served): it logs each event.
package com.umeng.analytics

import android.content.Context
import timber.log.Timber

object MobclickAgent {
    fun onEvent(context: Context, id: String) {
        Timber.i("event %s", id)
    }

    fun onEvent(context: Context, id: String, map: Map<String, String>) {
        Timber.i("event %s %s", id, map)
    }
}
