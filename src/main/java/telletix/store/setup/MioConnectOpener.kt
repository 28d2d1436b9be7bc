/*
 * Opens MioConnect only while MioStore is still in front, so it is never pulled over another app.
 * The result tells whether `start` succeeded.
 */
package telletix.store.setup

import telletix.store.core.Logger

class MioConnectOpener(
    private val storeInFront: () -> Boolean,
    private val start: () -> Boolean,
    private val log: Logger = Logger.NONE,
) {
    fun openIfStoreInFront(): Boolean {
        if (!storeInFront()) {
            log.i("setup: MioStore is no longer in front, MioConnect is not pulled over the driver's app")
            return false
        }
        val opened = start()
        if (opened) log.i("setup: opened MioConnect")
        return opened
    }
}
