/*
 * A ViewPager whose swipe paging can be switched off. While scrollEnable is false, both touch
 * hooks return false, so the pager neither intercepts drags from its children nor consumes touches
 * itself. Paging through code is untouched.
 */
package cn.evmevex.obbetec.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class NoScrollViewPager : ViewPager {
    /**
     * Checked on each incoming touch event. The default of true keeps normal swiping.
     */
    var scrollEnable = true
    constructor(context: Context) : this(context, null){

    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

    }//重写两个构造函数
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (scrollEnable) {
            super.onTouchEvent(ev)
        }else {
            false
        }
    }//重写此方法屏蔽滑动事件

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (scrollEnable) {
            super.onInterceptTouchEvent(ev)
        }else {
            false
        }
    }//重写此方法屏蔽滑动事件
}
