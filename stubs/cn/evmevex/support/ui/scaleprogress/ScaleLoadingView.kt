package cn.evmevex.support.ui.scaleprogress

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.animation.LinearInterpolator

import kotlin.math.abs

/**
 * Stand-in for the support library's ScaleLoadingView: [count] dots in a row, each pulsing
 * between [lightColor] and [darkColor] (and in size), one after the other.
 */
class ScaleLoadingView(
    context: Context,
    private val size: Int,
    private val margin: Int,
    private val count: Int,
    private val lightColor: Int,
    private val darkColor: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val evaluator = ArgbEvaluator()
    private var phase = 0f
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(count * (size + 2 * margin), widthMeasureSpec),
            resolveSize(size + 2 * margin, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val r = size / 2f
        for (i in 0 until count) {
            // 1 -> 0 -> 1 over one cycle, each dot shifted by its place in the row
            val t = abs((phase + i.toFloat() / count) % 1f * 2f - 1f)
            paint.color = evaluator.evaluate(t, lightColor, darkColor) as Int
            canvas.drawCircle(i * (size + 2f * margin) + margin + r, margin + r, r * (0.5f + 0.5f * t), paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }
}
