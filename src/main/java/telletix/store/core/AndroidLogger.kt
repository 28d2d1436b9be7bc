/*
 * Forwards info and warning messages to android.util.Log under one tag, "CarStore" by default.
 */
package telletix.store.core

import android.util.Log

/** Logger sobre android.util.Log. */
class AndroidLogger(private val tag: String = "CarStore") : Logger {
    override fun i(msg: String) { Log.i(tag, msg) }
    override fun w(msg: String, t: Throwable?) { Log.w(tag, msg, t) }
}
