/*
 * Shows a draggable ball in its own window over the activity and opens a horizontal popup menu
 * from it. The constructor builds the window params and view tree, adds itself to the activity's
 * WindowManager and starts a 10-second timer whose message, handled on the main thread, shrinks
 * the ball to half width. Touches cancel that timer and drag the window. On release the ball snaps
 * to the left or right edge, then either restarts the timer after a drag or toggles the menu after
 * a tap. The flags hasShowContent, isHide and isLeftLocation are shared by these paths, and the
 * callback is told on changes so it can redraw the ball; attach and detach hide and show it, and
 * release removes the window.
 */
package cn.evmevex.obbetec.core.ui.floatview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import cn.evmevex.obbetec.core.ui.floatview.FloatingBallMenu.FloatingBallMenuItem
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.scheduler.ScheduledWorker

import java.util.concurrent.TimeUnit

/**
 * The instance itself is the view handed to WindowManager.addView, and it listens to touches on
 * its own ball image.
 */
class FloatingBall(
    val activity: Activity,
    private val isLandscape: Boolean,
    private val callback: FloatingBallCallback
) : FrameLayout(activity), View.OnTouchListener {

    /**
     * Hooks the host implements: menu items, clicks and dismissal, and drawing ballView for each
     * side and hidden state, since nothing here sets an image.
     */
    interface FloatingBallCallback {
        fun onInitMenuData(): MutableList<FloatingBallMenuItem>
        fun onDismissMenu()
        fun onMenuItemClick(item: FloatingBallMenuItem, pos: Int)
        fun onUpdateBallView(ballView: ImageView, isLeftLocation: Boolean, isHide: Boolean)
        /**
         * Called from this class only with false.
         */
        fun onExpandMenu(hasRedDot: Boolean)
    }

    /**
     * wlp.x and wlp.y hold the ball's live position, written on drag and snap and read when
     * placing the menu.
     */
    private lateinit var wm: WindowManager
    private lateinit var wlp: WindowManager.LayoutParams

    private lateinit var ballMenu: FloatingBallMenu
    private lateinit var menu: PopupWindow

    private lateinit var rootLinearLayout: LinearLayout
    private lateinit var frameLayout: FrameLayout
    private lateinit var ballView: ImageView

    private var mSize: Int = 0
    /**
     * Set once a move passes the 3px threshold; ACTION_UP reads it to tell a drag from a tap.
     */
    private var isMove: Boolean = false
    /**
     * Touch-down point inside the ball in view coordinates, kept as the grab offset while
     * dragging.
     */
    private var mTouchStartX: Float = 0f
    private var mTouchStartY: Float = 0f
    /**
     * True while the ball is shrunk to half width.
     */
    private var isHide: Boolean = false
    /**
     * Side of the last snap; starts on the left because wlp.x starts at 0.
     */
    private var isLeftLocation = true
    /**
     * True while the popup is open; it blocks the auto-shrink.
     */
    private var hasShowContent: Boolean = false
    /**
     * Null only after release, so the ?. calls then do nothing.
     */
    private var displayWorker: ScheduledWorker? = null

    /**
     * The worker's runnable only posts message 1000, so the view change happens here on the main
     * thread. The first tick shrinks the ball, reports it hidden and cancels the worker so it
     * stops firing.
     */
    private val timerHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1000) {
                invokeBallFullOrHalf(true)
                callback.onUpdateBallView(ballView, isLeftLocation, true)

                if (displayWorker != null) {
                    displayWorker?.cancel()
                }
            }
        }
    }

    private var hasStatusBar: Boolean = false

    init {
        val attr = activity.window.attributes

        val fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN
        // The and keeps only the fullscreen bit, so this is false only when that bit is set.
        hasStatusBar = attr.flags and fullScreen != fullScreen

        // Params and views must exist before this view is filled and added to the window manager;
        // the dismiss listener set in createView reaches the worker through ?., so it is harmless
        // before the worker exists.
        createWM()
        createView()

        addView(rootLinearLayout)
        wm.addView(this, wlp)
        displayWorker = ScheduledWorker(1)
        invokeDisplayTimerWork()
    }

    private fun createWM() {
        wm = activity.windowManager

        wlp = WindowManager.LayoutParams()

        wlp.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW
        wlp.format = PixelFormat.RGBA_8888
        // FLAG_NOT_FOCUSABLE keeps key input with the activity below.
        wlp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        // With LEFT|TOP, x and y are offsets from the top-left corner, which the drag and snap
        // code relies on.
        wlp.gravity = Gravity.LEFT or Gravity.TOP
        wlp.x = 0
        // Starts at the left edge, halfway down using index 1; for example 1920 gives y = 960.
        wlp.y = DensityUtils.getHeightAndWidth(activity)[1] / 2

        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT
    }

    private fun createView() {
        rootLinearLayout = LinearLayout(activity)
        rootLinearLayout.layoutParams = ViewGroup.LayoutParams(
            DensityUtils.dip2px(activity, 45f),
            DensityUtils.dip2px(activity, 45f)
        )

        frameLayout = FrameLayout(activity)
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        ballView = ImageView(activity)

        ballView.layoutParams = ViewGroup.LayoutParams(
            DensityUtils.dip2px(activity, 45f),
            DensityUtils.dip2px(activity, 45f)
        )

        callback.onUpdateBallView(ballView, isLeftLocation, false)

        // FIT_XY stretches the image to whatever size the params give, including the 22.5dp half
        // width.
        ballView.scaleType = ImageView.ScaleType.FIT_XY

        ballView.setOnTouchListener(this)

        frameLayout.addView(ballView)

        // Passes the menu's events to the host unchanged, apart from counting the items into
        // mSize.
        ballMenu = FloatingBallMenu(activity, object : FloatingBallMenu.FloatingBallMenuCallback {
            override fun onInitMenuData(): MutableList<FloatingBallMenuItem> {
                // The menu width set below reads mSize, so the popup is only as wide as the list
                // if this runs before then. The callback is asked twice, and the list returned may
                // not be the one counted.
                mSize = callback.onInitMenuData().size
                return callback.onInitMenuData()
            }

            override fun onDismissMenu() {
                callback.onDismissMenu()
            }

            override fun onMenuItemClick(item: FloatingBallMenuItem, pos: Int) {
                callback.onMenuItemClick(item, pos)
            }

        })

        menu = PopupWindow(activity)
        menu.contentView = ballMenu.contentView
        // One 45dp slot per item plus one more; three items give 180dp before conversion to
        // pixels.
        menu.width = DensityUtils.dip2px(activity, mSize * 45 + 45f)
        menu.height = DensityUtils.dip2px(activity, 45f)
        // Focusable and outside-touchable with a transparent background, so a tap outside closes
        // the popup.
        menu.isFocusable = true
        menu.setBackgroundDrawable(ColorDrawable())
        menu.isOutsideTouchable = true
        // Every dismiss, from a tap, an outside touch or code, clears the flag and restarts the
        // shrink timer.
        menu.setOnDismissListener { hasShowContent = false; invokeDisplayTimerWork() }

        if (isLandscape) handleFullScreenModel()

        rootLinearLayout.addView(frameLayout)
    }

    /**
     * Closing here also restarts the timer through the dismiss listener; the host is told the ball
     * is shown, but its size is not changed.
     */
    fun dismissMenu() {
        hasShowContent = false
        menu.dismiss()
        callback.onUpdateBallView(ballView, isLeftLocation, false)
    }

    /**
     * Sets the same size on the root layout, this view and ballView: 22.5x45dp when isHalf,
     * 45x45dp otherwise. Skipped while the menu is open unless the ball is hidden, so an open menu
     * never lets the ball shrink but a hidden ball can still grow back.
     */
    private fun invokeBallFullOrHalf(isHalf: Boolean) {
        if (!hasShowContent || isHide) {
            isHide = isHalf
            if (isHide) {
                rootLinearLayout.layoutParams = FrameLayout.LayoutParams(
                    DensityUtils.dip2px(activity, 22.5f), DensityUtils.dip2px(activity, 45f)
                )
                // layoutParams here is this view's own, and the same object is then given to
                // ballView.
                layoutParams = FrameLayout.LayoutParams(
                    DensityUtils.dip2px(activity, 22.5f), DensityUtils.dip2px(activity, 45f)
                )
                frameLayout.updateViewLayout(ballView, layoutParams)
            } else {
                rootLinearLayout.layoutParams = FrameLayout.LayoutParams(
                    DensityUtils.dip2px(activity, 45f), DensityUtils.dip2px(activity, 45f)
                )
                layoutParams = FrameLayout.LayoutParams(
                    DensityUtils.dip2px(activity, 45f), DensityUtils.dip2px(activity, 45f)
                )
                frameLayout.updateViewLayout(ballView, layoutParams)
            }
        }
    }

    /**
     * Closing goes through dismiss, so the listener restarts the timer; opening tells the host,
     * lays the menu out for the current side and shows it 10px right of the ball's x.
     */
    private fun invokeMenuShowOrDismiss() {
        if (hasShowContent) {
            hasShowContent = false
            menu.dismiss()
        } else {
            hasShowContent = true

            callback.onExpandMenu(false)
            ballMenu.updateLayout(isLeftLocation)

            // The status-bar, notch-property and cutout cases all add the status-bar height to y;
            // wlp.y 960 with a 72px bar puts the menu at 1032. Otherwise y is used as is.
            if (hasStatusBar) {
                menu.showAtLocation(
                    ballMenu.contentView,
                    Gravity.NO_GRAVITY,
                    wlp.x + 10,
                    wlp.y + getStatusBarHeight(activity)
                )
            } else if (isNotch()) {
                menu.showAtLocation(
                    ballMenu.contentView,
                    Gravity.NO_GRAVITY,
                    wlp.x + 10,
                    wlp.y + getStatusBarHeight(activity)
                )
            } else if (isDisplayCutout(activity)) {
                menu.showAtLocation(
                    ballMenu.contentView,
                    Gravity.NO_GRAVITY,
                    wlp.x + 10,
                    wlp.y + getStatusBarHeight(activity)
                )
            } else {
                menu.showAtLocation(
                    ballMenu.contentView,
                    Gravity.NO_GRAVITY,
                    wlp.x + 10,
                    wlp.y
                )
            }

        }
    }

    /**
     * The tick only posts to timerHandler, which cancels the worker on its first message.
     */
    private fun invokeDisplayTimerWork() {
        displayWorker?.invokeAtFixedRate(object : Runnable {
            override fun run() {
                timerHandler.sendEmptyMessage(1000)
            }
        }, 10, 10, TimeUnit.SECONDS)
    }


    /**
     * Acts only after detach has hidden the view, so repeated calls do nothing; the timer restarts
     * and the ball keeps its earlier full or half size.
     */
    fun attach() {
        if (visibility == GONE) {

            invokeDisplayTimerWork()

            ballView.visibility = VISIBLE
            frameLayout.visibility = VISIBLE
            rootLinearLayout.visibility = VISIBLE
            this@FloatingBall.visibility = VISIBLE
        }
    }

    /**
     * The menu is closed before the worker is cancelled because its dismiss listener restarts the
     * timer. Only acts while visible, and the window stays added.
     */
    fun detach() {
        if (visibility == VISIBLE) {
            if (hasShowContent) {
                hasShowContent = false
                menu.dismiss()
            }

            if (displayWorker != null) {
                displayWorker?.cancel()
            }

            ballView.visibility = GONE
            frameLayout.visibility = GONE
            rootLinearLayout.visibility = GONE
            this@FloatingBall.visibility = GONE
        }
    }

    /**
     * Nulling the worker turns later timer calls through ?. into no-ops; the view tree is emptied
     * before the window is removed.
     */
    fun release() {
        if (displayWorker != null) {
            displayWorker?.cancel()
            displayWorker = null
        }
        // An open menu goes with the ball.
        menu.dismiss()

        frameLayout.removeAllViews()
        rootLinearLayout.removeAllViews()
        this@FloatingBall.removeAllViews()
        wm.removeView(this@FloatingBall)
    }

    /**
     * Sets PopupWindow's private mLayoutInScreen through reflection so the popup lays out in the
     * full screen; any failure is printed and the popup keeps its default.
     */
    private fun handleFullScreenModel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val field = PopupWindow::class.java.getDeclaredField("mLayoutInScreen")
                field.isAccessible = true
                field.set(menu, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Looks the platform status_bar_height dimension up by name and returns it in pixels.
     */
    private fun getStatusBarHeight(context: Context): Int {
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return context.resources.getDimensionPixelSize(resourceId)
    }

    /**
     * Reads an integer system property through the hidden SystemProperties.getInt with default 0;
     * true only for 1, and any reflection failure gives false.
     */
    @SuppressLint("PrivateApi")
    private fun isNotch(): Boolean {
        try {
            val cls = Class.forName("android.os.SystemProperties")
            val method = cls.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            val ret = method.invoke(null, "ro.miui.notch", 0) as Int
            return ret == 1
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * On API 28 and up, true when the decor view's root insets report a cutout; insets are null
     * before the view is attached, which gives false.
     */
    private fun isDisplayCutout(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val window = activity.window
                val decorView = window.decorView
                val windowInsets = decorView.rootWindowInsets
                val displayCutout = windowInsets?.displayCutout
                return displayCutout != null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return false
    }

    /**
     * Every event cancels the shrink timer first, so the ball never shrinks mid-gesture.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        displayWorker?.cancel()

        val x = event.rawX
        val y = event.rawY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isMove = false
                mTouchStartX = event.x
                mTouchStartY = event.y
            }
            MotionEvent.ACTION_UP -> {
                v.performClick()

                // Snaps to the nearer side using index 0 as width: with 1080, x 500 goes to 0 on
                // the left and x 600 to 1080 on the right.
                if (wlp.x <= DensityUtils.getHeightAndWidth(activity)[0] / 2) {
                    wlp.x = 0
                    isLeftLocation = true
                } else {
                    wlp.x = DensityUtils.getHeightAndWidth(activity)[0]
                    isLeftLocation = false
                }

                wm.updateViewLayout(this@FloatingBall, wlp) //刷新显示

                // A drag restarts the timer here; a tap toggles the menu, whose closing restarts
                // it.
                if (isMove) {
                    invokeDisplayTimerWork()
                } else {
                    invokeMenuShowOrDismiss()
                }

                // Runs after the toggle, so the check in invokeBallFullOrHalf sees the new
                // hasShowContent.
                invokeBallFullOrHalf(false)

                callback.onUpdateBallView(ballView, isLeftLocation, false)
            }
            MotionEvent.ACTION_MOVE -> {
                // Either axis must move more than 3px, so a purely horizontal or vertical drag
                // moves the ball too.
                val moveX = event.x
                val moveY = event.y

                // 如果移动量大于3才移动
                if (Math.abs(mTouchStartX - moveX) > 3 || Math.abs(mTouchStartY - moveY) > 3) {
                    // 更新浮动窗口位置参数
                    wlp.x = (x - mTouchStartX).toInt() // 相对于屏幕左上角的x坐标
                    wlp.y = (y - mTouchStartY).toInt() // 相对于屏幕左上角的y坐标
                    // With a grab offset of 30 and raw x 400, the window's x becomes 370.
                    wm.updateViewLayout(this@FloatingBall, wlp) //刷新显示
                    isMove = true
                    // Dismissing restarts the timer through the listener while the finger is still
                    // down; the next event cancels it again.
                    if (menu.isShowing) {
                        menu.dismiss()
                        hasShowContent = false
                    }
                    return false
                }
            }
            else -> {
            }
        }
        return true
    }

}
