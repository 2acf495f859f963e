package screen

import android.app.Activity
import android.content.res.Configuration
import android.view.View

/**
 * Full screen, drawn under the status and navigation bars.
 */
@Suppress("DEPRECATION")
fun applyScreenStyle(activity: Activity) {
    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
}

// 0 浅色，1 深色
fun themeOf(activity: Activity): Int =
    if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) 1 else 0
