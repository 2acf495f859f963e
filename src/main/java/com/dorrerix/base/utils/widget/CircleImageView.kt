/*
 * Keeps the image's shape appearance in step with its size, rebuilding the ShapeAppearanceModel on
 * every measure pass from half the width spec.
 */
package com.dorrerix.base.utils.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.imageview.ShapeableImageView

/**
 * 圆形图片
 */
class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    ShapeableImageView(context, attrs, defStyle) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The value comes from the spec, not the measured width: an exact width spec of 200px
        // gives 100f.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // 获取测量宽度的一半
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec).toFloat() / 2
        // 直接指定圆形的半径
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(measuredWidth)
            .build()
    }
}
