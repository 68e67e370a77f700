/*
 * Lets a user pick a server environment: two buttons carry tag 2 or 3, and a click passes that tag
 * to HostModelUtils.setHostModel and shows a toast saying the change applies after restart.
 */
package com.obbetec.demo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import cn.evmevex.support.HostModelUtils
import cn.evmevex.support.hawkeye.ToastUtils

class EnvActivity : Activity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val button = Button(this)
        button.text = "00 测试环境"
        // These tag values are what setHostModel receives, because onClick casts the tag to Int.
        button.tag = 2 // 测试环境
        button.setOnClickListener(this)
        layout.addView(button)
        val button2 = Button(this)
        button2.text = "01 线上环境"
        button2.tag = 3 // 线上环境
        button2.setOnClickListener(this)
        layout.addView(button2)
        setContentView(layout)
    }

    override fun onClick(v: View?) {
        v?.let {
            HostModelUtils.setHostModel(this, it.tag as Int)
            ToastUtils.toastInfo(this, "接口环境切换成功，重启应用后生效")
        }
    }

    companion object {
        /**
         * Opened from DemoActivity's button 0; FLAG_ACTIVITY_NEW_TASK is added to the intent
         * before it is started.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, EnvActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        }
    }
}
