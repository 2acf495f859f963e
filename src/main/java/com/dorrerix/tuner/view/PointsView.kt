/*
 * Draws coloured dots that fall down the view. addPoint adds a dot at the top, and a background
 * timer started by start moves the dots down, drops them past the bottom and asks for a redraw,
 * which onDraw paints. The timer thread and the UI thread share the CopyOnWriteArrayList.
 */
package com.dorrerix.tuner.view

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.dorrerix.base.utils.toColor
import com.dorrerix.tuner.R
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timer

class PointsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    /**
     * Used both as the dot size and as the number of pixels each dot falls per 50 ms tick.
     */
    private val paintWidth = resources.getDimension(R.dimen.dp_2)

    private val paint by lazy {
        Paint().apply {
            style = Paint.Style.FILL
            strokeWidth = paintWidth
            isAntiAlias = true
        }
    }

    private val pointList = CopyOnWriteArrayList<StringPoint>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        pointList.forEach {
            paint.color = it.color
            canvas?.drawPoint(it.x.toFloat(), it.y.toFloat(), paint)
        }
    }

    private var timer: Timer? = null
    fun start() {
        timer = timer(period = 50) {
            val delList = ArrayList<StringPoint>()
            pointList.forEach {
                // A dot therefore needs about height / paintWidth ticks to leave the view.
                it.y = it.y + paintWidth
                if (it.y > height) {
                    delList.add(it)
                }
            }
            pointList.removeAll(delList)
            // postInvalidate is used because this block runs on the timer thread, not the UI
            // thread.
            postInvalidate()
        }
    }
    fun stop() {
        timer?.cancel()
        timer = null
    }

    fun addPoint(ratio: Double, right: Boolean) {
        // Width 200 and ratio 0.5 give 150 for right and 50 for left; a ratio above 1 is clamped
        // to the view edge.
        val x: Double = (if (right) {
            (width / 2) + ((width / 2) * ratio)
        } else {
            (width / 2) - ((width / 2) * ratio)
        }).coerceAtLeast(0.0).coerceAtMost(width.toDouble())
        // Ratio 0 gives the first colour and ratio 1 gives the second, with a blend in between.
        val color = ArgbEvaluator().evaluate(ratio.toFloat(), "#55FFC5".toColor(), "#FF3667".toColor()) as Int
        pointList.add(StringPoint(x, 0.0, color))
    }
    data class StringPoint(
        val x: Double = 0.0,
        var y: Double = 0.0,
        val color: Int,
    )
}
