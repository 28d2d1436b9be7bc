/*
 * Clears another app's user data. It first calls ActivityManager.clearApplicationUserData through
 * reflection, with an IPackageDataObserver built at runtime. If the method or the interface is
 * missing, it falls back to the pm clear shell command. A dynamic proxy answers in-process
 * observer calls, and a Binder stub answers the cross-process callback. Both complete one
 * CompletableDeferred, which is awaited with a timeout.
 */
package telletix.store.install

import android.app.ActivityManager
import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import telletix.store.core.Logger

class AndroidAppDataCleaner(
    context: Context,
    private val log: Logger,
    /** Plazo máximo esperando el onRemoveCompleted del framework. */
    private val timeoutMs: Long = 20_000,
) : AppDataCleaner {

    private val ctx = context.applicationContext

    /**
     * Runs on IO because both routes block. Other exceptions, such as a SecurityException from the
     * invocation, propagate instead of falling back.
     */
    override suspend fun clear(packageName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            viaActivityManager(packageName)
        } catch (e: NoSuchMethodException) {
            // Sin el método por reflexión: último recurso vía shell.
            log.w("clearApplicationUserData missing, trying pm clear", e)
            viaPmClear(packageName)
        } catch (e: ClassNotFoundException) {
            log.w("IPackageDataObserver missing, trying pm clear", e)
            viaPmClear(packageName)
        }
    }

    private suspend fun viaActivityManager(pkg: String): Boolean {
        // Both lookups can throw before anything is registered, and that is what sends clear to
        // the pm fallback.
        val observerInterface: Class<*> = Class.forName(OBSERVER_INTERFACE)
        val clearMethod = ActivityManager::class.java.getMethod(
            "clearApplicationUserData", String::class.java, observerInterface,
        )

        val result = CompletableDeferred<Boolean>()

        // Binder que recibe el callback del framework + proxy que implementa el observer.
        val stub = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                if (code != TRANSACTION_ON_REMOVE_COMPLETED) return super.onTransact(code, data, reply, flags)
                data.enforceInterface(OBSERVER_INTERFACE)
                // The package name is read only to reach the int success flag. complete ignores
                // later calls, so the first answer wins.
                data.readString() // packageName confirmado
                result.complete(data.readInt() != 0) // succeeded
                return true
            }
        }
        val handler = InvocationHandler { proxy, method, args ->
            when (method.name) {
                "onRemoveCompleted" -> {
                    // The second argument is the success flag. A missing or non-Boolean value
                    // counts as failure.
                    result.complete((args?.getOrNull(1) as? Boolean) ?: false)
                    null
                }
                "asBinder" -> stub
                "toString" -> "PackageDataObserver($pkg)"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.getOrNull(0)
                else -> null
            }
        }
        val observer = Proxy.newProxyInstance(observerInterface.classLoader, arrayOf(observerInterface), handler) as IInterface
        // Once the proxy is attached, queryLocalInterface returns it and asBinder returns the
        // stub, so both paths reach the same result.
        stub.attachInterface(observer, OBSERVER_INTERFACE)

        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val started = try {
            clearMethod.invoke(am, pkg, observer) as Boolean
        } catch (e: InvocationTargetException) {
            // Rethrows the real cause. A cause that is not an Exception rethrows the wrapper
            // instead.
            throw e.targetException as? Exception ?: e // SecurityException u otra
        }
        if (!started) return false

        // A timeout yields false. With the default 20_000 ms, a callback arriving later is
        // ignored.
        return withTimeoutOrNull(timeoutMs) { result.await() } ?: false
    }

    private fun viaPmClear(pkg: String): Boolean {
        // Merging stderr lets one read drain all output before waitFor.
        val p = ProcessBuilder("pm", "clear", pkg).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        log.i("pm clear $pkg: ${out.trim()}")
        // Success is judged from the output text, not the exit code.
        return out.contains("Success")
    }

    private companion object {
        const val OBSERVER_INTERFACE = "android.content.pm.IPackageDataObserver"
        const val TRANSACTION_ON_REMOVE_COMPLETED = IBinder.FIRST_CALL_TRANSACTION
    }
}
