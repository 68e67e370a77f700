/*
 * Builds one bridge object by reflection from a class name, then runs its public methods by name
 * through callback; call is callback with the result dropped. initSdkBridgeManager must run first:
 * until sdkBridge is set, every call logs an error and yields null. A failed construction leaves
 * sdkBridge null, so a later init tries again.
 */
package cn.evmevex.obbetec.base

import android.content.Context

import cn.evmevex.obbetec.base.utils.Logger

import java.lang.reflect.InvocationTargetException

/**
 * Keeps the core bridge (cn.evmevex.obbetec.core.SdkBridge) and invokes its methods by name and
 * exact parameter types, so the base layer needs no compile-time link to the core. Failures are
 * logged, never thrown at the game.
 */
object SdkBridgeManager {
    private const val BRIDGE_CLASS = "cn.evmevex.obbetec.core.SdkBridge"

    private var sdkBridge: Any? = null

    /**
     * Creates the bridge once; null when it cannot be built.
     */
    fun initSdkBridgeManager(context: Context): Any? {
        if (sdkBridge == null) {
            try {
                // getConstructor needs a public constructor taking exactly a Context; an exception
                // thrown inside that constructor arrives wrapped, and its cause is what the log
                // shows.
                sdkBridge = Class.forName(BRIDGE_CLASS).getConstructor(Context::class.java).newInstance(context)
            } catch (e: Exception) {
                Logger.e("SdkBridgeManager init error : ${e.cause ?: e}")
            }
        }
        return sdkBridge
    }

    fun call(name: String, parameterTypes: Array<out Class<*>>, args: Array<out Any?>) {
        callback(name, parameterTypes, args)
    }

    /**
     * Same as call, returning the method's result (null when it fails).
     */
    fun callback(name: String, parameterTypes: Array<out Class<*>>, args: Array<out Any?>): Any? {
        // Read once into a local so that the null check and the invoke see the same object.
        val bridge = sdkBridge
        if (bridge == null) {
            Logger.e("invoke $name error ... SdkBridge is null")
            return null
        }
        return try {
            // getMethod finds only public methods whose declared parameter types equal
            // parameterTypes exactly, so passing Activity::class.java does not match a parameter
            // declared as Context.
            bridge.javaClass.getMethod(name, *parameterTypes).invoke(bridge, *args)
        } catch (e: InvocationTargetException) {
            Logger.e("invoke $name error : ${e.targetException}")
            null
        } catch (e: Exception) {
            Logger.e("invoke $name error : $e")
            null
        }
    }
}
