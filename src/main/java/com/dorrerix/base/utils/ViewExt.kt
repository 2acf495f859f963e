/*
 * Unit and screen values come from the context's display metrics, and the view helpers change
 * layout or visibility in place; the double-tap helper keeps its timing in a variable captured by
 * its click listener.
 */
package com.dorrerix.base.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup

/**
 * For example 16 dp at density 2.0 gives 32f pixels.
 */
fun dp(value: Int, context: Context): Float = value * context.resources.displayMetrics.density

// 屏幕宽度（像素）
fun getScreenW(context: Context): Int = context.resources.displayMetrics.widthPixels

fun Activity.getScreenW(): Int = getScreenW(this)

fun ViewGroup.getChild(): List<View> = (0 until childCount).map { getChildAt(it) }

fun String.toColor(): Int = Color.parseColor(this)

fun View.setHeight(height: Float) {
    layoutParams.height = height.toInt()
    requestLayout()
}

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Calls onDoubleClick when two taps come within 500 ms of each other.
 */
fun View.setDoubleOnClickListener(onDoubleClick: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.uptimeMillis()
        if (lastClick != 0L && now - lastClick < 500) {
            // Resetting to 0 makes a third quick tap start a new pair instead of firing again.
            lastClick = 0L
            onDoubleClick(it)
        } else {
            lastClick = now
        }
    }
}
