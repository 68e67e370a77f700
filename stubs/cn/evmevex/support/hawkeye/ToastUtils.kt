package cn.evmevex.support.hawkeye

import android.content.Context
import android.widget.Toast

/**
 * Stand-in for the support library's ToastUtils.
 */
object ToastUtils {
    fun toastInfo(context: Context, text: CharSequence?) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
