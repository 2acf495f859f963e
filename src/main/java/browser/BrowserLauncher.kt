/*
 * Opens a URL with an ACTION_VIEW intent, started as a new task because BaseValue holds the
 * application context.
 */
package browser

import android.content.Intent
import android.net.Uri
import com.dorrerix.base.BaseValue

object BrowserLauncher {

    // 用系统浏览器打开链接
    fun jumpBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        BaseValue.context.startActivity(intent)
    }
}
