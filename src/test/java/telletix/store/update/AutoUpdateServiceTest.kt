/*
 * Exercises the auto-update service as a bound Messenger would reach it: each request carries a
 * caller uid set on the Binder shadow and a replyTo Messenger whose main-looper handler records
 * every answer. bindAsHome serves the catalog, signs the store and telletix.home 240 with the same
 * key, and maps two uids to packages before the service is created and its binder wrapped. ask
 * clears the recorded answers, sends, and polls until enough have arrived, so each test reads only
 * the last answer. Whether the service answers depends on the caller's package, that package's
 * signer and a setup preference.
 */
package telletix.store.update

import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import telletix.store.StoreTest
import telletix.store.app
import telletix.store.awaitUntil
import telletix.store.settle
import telletix.store.update.AutoUpdateService.Companion.K_BUSY
import telletix.store.update.AutoUpdateService.Companion.K_FROM
import telletix.store.update.AutoUpdateService.Companion.K_PENDING
import telletix.store.update.AutoUpdateService.Companion.K_STAGED
import telletix.store.update.AutoUpdateService.Companion.K_STARTED
import telletix.store.update.AutoUpdateService.Companion.K_WHY
import telletix.store.update.AutoUpdateService.Companion.WHAT_CHECK
import telletix.store.update.AutoUpdateService.Companion.WHAT_CHECKED
import telletix.store.update.AutoUpdateService.Companion.WHAT_INSTALL
import telletix.store.update.AutoUpdateService.Companion.WHAT_INSTALLING
import telletix.store.update.AutoUpdateService.Companion.WHAT_REFUSED

/** Job 11 as telletix.home drives it: bound over a Messenger, answered through the store's graph. */
class AutoUpdateServiceTest : StoreTest() {

    /**
     * Each answer's data is copied into a new Bundle, because the Message is recycled once
     * handleMessage returns.
     */
    private val answers = mutableListOf<Pair<Int, Bundle>>()
    private val reply = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) { answers += msg.what to Bundle(msg.data) }
    })
    private lateinit var service: Messenger

    @Before fun bindAsHome() {
        serveHomeUpdate()
        signPackage(app.packageName, STORE_KEY)
        installHome(240, STORE_KEY)
        // With these mappings, the uid set in send resolves to telletix.home for HOME_UID and to a
        // package that is never installed for OTHER_UID.
        shadowOf(app.packageManager).setPackagesForUid(HOME_UID, HOME)
        shadowOf(app.packageManager).setPackagesForUid(OTHER_UID, "org.other.app")
        service = Messenger(Robolectric.buildService(AutoUpdateService::class.java).create().get().onBind(Intent()))
    }

    private fun send(uid: Int, what: Int, data: Bundle = Bundle()) {
        // The calling uid is set before send, because the service reads it while it handles the
        // message.
        ShadowBinder.setCallingUid(uid)
        service.send(Message.obtain(null, what).also { it.data = data; it.replyTo = reply })
        settle()
    }

    /** Sends [what] and waits for [count] answers; returns the last. */
    private fun ask(uid: Int, what: Int, data: Bundle = Bundle(), count: Int = 1): Pair<Int, Bundle> {
        answers.clear()
        send(uid, what, data)
        awaitUntil(what = "$count answer(s) to $what") { answers.size >= count }
        return answers.last()
    }

    @Test
    fun sameSignedHomeIsServed() {
        // A check refreshes the catalog and finds home 241; staging goes through the licence,
        // whose stand-in refuses, so the update stays pending and nothing is ready to install.
        val checked = ask(HOME_UID, WHAT_CHECK, Bundle().apply { putLong(K_FROM, System.currentTimeMillis()) }, count = 2)
        assertEquals(WHAT_CHECKED, checked.first)
        // The values 0 staged and 1 pending follow from the catalog's 241 being newer than the
        // installed 240.
        assertEquals(0 to 1, checked.second.getInt(K_STAGED) to checked.second.getInt(K_PENDING))
        assertFalse(checked.second.getBoolean(K_BUSY))
        val install = ask(HOME_UID, WHAT_INSTALL)
        assertEquals(WHAT_INSTALLING, install.first)
        assertFalse(install.second.getBoolean(K_STARTED))
        assertEquals("nothing staged", install.second.getString(K_WHY))

        // An optimize still owed by setup makes the service busy: both requests are turned down.
        app.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putBoolean("opt_pending", true).commit()
        assertTrue(ask(HOME_UID, WHAT_CHECK).second.getBoolean(K_BUSY))
        assertEquals("busy", ask(HOME_UID, WHAT_INSTALL).second.getString(K_WHY))
    }

    @Test
    fun otherCallersAreRefused() {
        // A uid without telletix.home.
        assertEquals(WHAT_REFUSED, ask(OTHER_UID, WHAT_CHECK).first)
        assertEquals(WHAT_REFUSED, ask(OTHER_UID, WHAT_INSTALL).first)
        // telletix.home signed with another key than the store.
        installHome(240, Signature("0badc0de"))
        assertEquals(WHAT_REFUSED, ask(HOME_UID, WHAT_CHECK).first)
    }

    private companion object {
        /**
         * These two values are only distinct uids; bindAsHome gives them their packages.
         */
        const val HOME_UID = 10_123
        const val OTHER_UID = 10_456
    }
}
