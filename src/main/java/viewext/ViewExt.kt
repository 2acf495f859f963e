/*
 * Fades a view in from zero alpha over 300 ms.
 */
package viewext

import android.view.View

fun View.fadeIn() {
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(300).start()
}
