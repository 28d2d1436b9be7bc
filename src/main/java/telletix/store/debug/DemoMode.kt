/*
 * Development hook that returns the given StoreUi unchanged and ignores the intent.
 */
package telletix.store.debug

import android.content.Intent
import telletix.store.ui.StoreUi

object DemoMode {

    /** Interruptor de desarrollo; desactivado. */
    const val active: Boolean = false

    fun create(intent: Intent?, real: StoreUi): StoreUi = real
}
