/*
 * Builds a horizontal grid menu that sits beside a floating ball, with one column per feature item
 * supplied by the callback. Construction inflates the layout and sizes the grid from the item
 * count, then loads the items and attaches an adapter that turns each feature type into an icon
 * and a caption. The host reads contentView to place the menu, calls updateLayout whenever the
 * ball changes side, and receives taps through the callback.
 */
package cn.evmevex.obbetec.core.ui.floatview

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.evmevex.obbetec.core.entity.FloatFeature
import cn.evmevex.support.DensityUtils
import cn.evmevex.support.ResUtils

/**
 * The init block runs initView before initData because initData writes to menuView, which initView
 * is the one to assign. Both steps must finish before contentView is read.
 */
class FloatingBallMenu(val context: Context, private val callback: FloatingBallMenuCallback) {

    /**
     * Starts empty and is replaced by the callback's list in initData. The adapter holds its own
     * reference to that list, so reassigning this field later would not change the grid.
     */
    private var items: List<FloatingBallMenuItem> = mutableListOf()

    lateinit var contentView: View

    private lateinit var containerLayout: LinearLayout

    private lateinit var menuView: GridView

    init {
        initView()
        initData()
    }

    private fun initView() {
        contentView = LayoutInflater.from(context)
            .inflate(ResUtils.getResId(context, "yyxx_floating_ball_menu", "layout"), null)
        containerLayout =
            contentView.findViewById(ResUtils.getResId(context, "yyxx_ll_container", "id"))
        // Right-aligned is the starting placement, the same one updateLayout picks when the ball
        // is on the left.
        containerLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT

        menuView = contentView.findViewById(ResUtils.getResId(context, "yyxx_gv_menu", "id"))
        // Each item gets 45dp of width. Four items give 4 × 45 = 180dp, converted to pixels for
        // the screen density. The width comes from this call to onInitMenuData and the column
        // count from a second call in initData, so the callback should return the same number of
        // items both times or the columns will not match the width.
        val menuWidth = DensityUtils.dip2px(context, callback.onInitMenuData().size * 45f)
        val params = LinearLayout.LayoutParams(menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The 5dp end margin keeps the grid off the edge of the container.
        params.marginEnd = DensityUtils.dip2px(context, 5f)
        menuView.layoutParams = params
    }

    private fun initData() {
        items = callback.onInitMenuData()
        // One column per item lays the whole menu out as a single row.
        menuView.numColumns = items.size
        menuView.adapter = FloatingBallMenuAdapter(context, items)
    }

    /**
     * A ball on the left pushes the menu to the right edge of the container, and a ball on the
     * right pushes it to the left edge, so the menu opens toward the rest of the screen.
     * bringToFront first moves the grid to the top of its parent's drawing order.
     */
    fun updateLayout(isLeftLocation: Boolean) {
        menuView.bringToFront()
        if (isLeftLocation) {
            containerLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        } else {
            containerLayout.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        }
    }

    /**
     * onInitMenuData supplies the entries for the grid's width, columns and adapter.
     * onMenuItemClick receives the tapped entry and its index in that list.
     */
    interface FloatingBallMenuCallback {
        fun onInitMenuData(): List<FloatingBallMenuItem>
        fun onMenuItemClick(item: FloatingBallMenuItem, pos: Int)
        fun onDismissMenu()
    }

    data class FloatingBallMenuItem(val type: FloatFeature, val iconUrl: String, val url: String)

    /**
     * Declared inner so getView can reach the outer callback when a cell is tapped. Its context
     * and items hide the outer fields of the same names.
     */
    inner class FloatingBallMenuAdapter(
        val context: Context,
        val items: List<FloatingBallMenuItem>
    ) : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        /**
         * The position doubles as the id, so ids are stable only while the list is unchanged.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Inflates a new cell on every call rather than reusing convertView. For every handled
         * type the icon is a bundled drawable named after the type, and iconUrl does not change
         * which drawable is set.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = items[position]
            val itemView = View.inflate(
                context,
                ResUtils.getResId(context, "yyxx_floating_ball_item", "layout"),
                null
            )
            val iconView = itemView.findViewById<ImageView>(
                ResUtils.getResId(
                    context,
                    "yyxx_iv_icon",
                    "id"
                )
            )
            val descView =
                itemView.findViewById<TextView>(
                    ResUtils.getResId(
                        context,
                        "yyxx_tv_desc",
                        "id"
                    )
                )
            // A type with no branch here keeps whatever icon and text the item layout sets by
            // default, but it still gets a click listener.
            when (item.type) {
                FloatFeature.FEATURE_MEMBER -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_member_img",
                                "drawable"
                            )
                        )
                    } else {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_member_img",
                                "drawable"
                            )
                        )
                    }
                    descView.text = ResUtils.getResString(context, "yyxx_tv_float_member_desc")
                }
                FloatFeature.FEATURE_GIF -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_gif_img",
                                "drawable"
                            )
                        )
                    } else {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_gif_img",
                                "drawable"
                            )
                        )
                    }
                    descView.text = ResUtils.getResString(context, "yyxx_tv_float_gif_desc")
                }
                FloatFeature.FEATURE_GM -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_gm_img",
                                "drawable"
                            )
                        )
                    } else {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_gm_img",
                                "drawable"
                            )
                        )
                    }
                    descView.text = ResUtils.getResString(context, "yyxx_tv_float_gm_desc")
                }
                FloatFeature.FEATURE_CHARGE -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_charge_img",
                                "drawable"
                            )
                        )
                    } else {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_charge_img",
                                "drawable"
                            )
                        )
                    }
                    descView.text = ResUtils.getResString(context, "yyxx_tv_float_charge_desc")
                }
                FloatFeature.FEATURE_INVITE -> {
                    if (TextUtils.isEmpty(item.iconUrl)) {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_invite_img",
                                "drawable"
                            )
                        )
                    } else {
                        iconView.setBackgroundResource(
                            ResUtils.getResId(
                                context,
                                "yyxx_float_invite_img",
                                "drawable"
                            )
                        )
                    }
                    descView.text = ResUtils.getResString(context, "yyxx_tv_float_invite_desc")
                }
                else -> {}
            }
            // The closure captures this cell's item and position, so a tap reports the entry that
            // the cell was built for.
            itemView.setOnClickListener {
                callback.onMenuItemClick(item, position)
            }
            return itemView
        }

    }
}
