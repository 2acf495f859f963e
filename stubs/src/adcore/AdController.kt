// Stand-in for the ad SDK's controller (the SDK is not rebuilt): start() shows a plain
// placeholder ad in the container and reports success(); a tap on it is a URL click.
package adcore

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import admodel.adVOParcel

open class AdController(private val activity: Activity, private val autoStart: Boolean) : DefaultLifecycleObserver {
    private var container: ViewGroup? = null

    fun setAdContainer(container: ViewGroup) {
        this.container = container
    }

    fun start() {
        val ad = TextView(activity).apply {
            text = "广告"
            textSize = 32f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.rgb(0x3A, 0x6E, 0xD8))
            setOnClickListener { onUrlClicked(LANDING_URL) }
        }
        container?.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        success()
    }

    open fun adParcel(): adVOParcel? = null
    open fun onUrlClicked(url: String) {}
    open fun onLinkOpened(url: String) {}
    open fun onAdDismissed() {}
    open fun isInterstitial(): Boolean = false
    open fun isDismissible(): Boolean = true
    open fun themeValue(): Int = 0
    open fun isSplash(): Boolean = false
    open fun success() {}

    companion object {
        const val LANDING_URL = "https://ad.example/landing"
    }
}
