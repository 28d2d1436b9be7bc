/*
 * Tracks whether the default network provides internet over Wi-Fi or Ethernet and publishes the
 * result as a StateFlow. The value is computed once at construction. After that, each
 * default-network callback event or a manual recheck call reruns the same check and overwrites the
 * value.
 */
package telletix.store.setup

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Exposes whether the default network is Wi-Fi or Ethernet with internet
 * capability, updated from the default-network callback.
 */
class WifiMonitor(context: Context) {

    private val cm =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The initial value comes from check(), which reads cm, so cm must be declared above this
     * line.
     */
    private val _connected = MutableStateFlow(check())
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    init {
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = recheck()
                override fun onLost(network: Network) = recheck()
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) = recheck()
            })
        } catch (_: SecurityException) {
            // Without the callback the value only changes through recheck().
        }
    }

    fun recheck() {
        _connected.value = check()
    }

    /** A Wi-Fi or Ethernet network with internet capability. */
    private fun check(): Boolean {
        // A missing active network or missing capabilities yields false. A cellular network with
        // internet also yields false, because only the Wi-Fi and Ethernet transports count.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }
}
