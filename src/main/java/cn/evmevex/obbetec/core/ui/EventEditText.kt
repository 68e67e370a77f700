/*
 * The three child views are built by the field initialisers, before either constructor body runs,
 * and the constructor adds them in a fixed order: index 0 the left image, 1 the edit text, 2 the
 * right image.
 */
package cn.evmevex.obbetec.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import cn.evmevex.support.DensityUtils

/**
 * Input row used in layouts: a left image, the edit text and a right image, side by side. Callers
 * set the images, their visibility and the hint.
 */
class EventEditText : LinearLayout {
    val leftImageView: ImageView = ImageView(context)
    val editText: EditText = EditText(context)
    val rightImageView: ImageView = ImageView(context)

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Both icons are square, 24 dp turned into pixels by DensityUtils.
        val iconSize = DensityUtils.dip2px(context, 24f)
        // Single line, so Enter adds no newline.
        editText.isSingleLine = true
        addView(leftImageView, LayoutParams(iconSize, iconSize))
        // Width 0 with weight 1 gives the edit text all the width left between the icons.
        addView(editText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightImageView, LayoutParams(iconSize, iconSize))
    }
}
