package cn.evmevex.obbetec.base

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex

/**
 * Application
 *
 */
open class ObbeTecApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex goes in before ObbeTec is touched so classes in secondary dex files can load.
        MultiDex.install(base)
        ObbeTec.getInstance().attachBaseContext(this, base)
    }

    override fun onCreate() {
        super.onCreate()
        // Runs after attachBaseContext, so the process name is already cached.
        ObbeTec.getInstance().initApplication(this)

    }

}
