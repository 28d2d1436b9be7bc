/*
 * Decides whether a caller uid may drive auto-updates: one of the uid's packages must be CALLER,
 * and CALLER's signature must match this package's.
 */
package telletix.store.update

import android.content.Context
import android.content.pm.PackageManager

/** Who may drive the background service: a uid that owns [CALLER], where [CALLER] is signed with
 *  the same key as this package. */
internal object AutoUpdateAuth {

  const val CALLER = "telletix.home"

  fun allowed(uidPackages: Array<String>?, signatureCheck: Int): Boolean =
    uidPackages?.contains(CALLER) == true && signatureCheck == PackageManager.SIGNATURE_MATCH

  /**
   * Any exception from PackageManager counts as refused.
   */
  fun allowed(context: Context, callerUid: Int): Boolean = runCatching {
    val pm = context.packageManager
    allowed(pm.getPackagesForUid(callerUid), pm.checkSignatures(CALLER, context.packageName))
  }.getOrDefault(false)
}
