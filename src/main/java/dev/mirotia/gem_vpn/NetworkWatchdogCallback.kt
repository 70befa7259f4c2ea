/*
 * Sends a signal on the trigger channel whenever a non-VPN network becomes available, for whatever
 * reads that channel.
 */
package dev.mirotia.gem_vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.Channel

internal class NetworkWatchdogCallback(
    private val cm: ConnectivityManager,
    private val trigger: Channel<Unit>,
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // Null capabilities fail the VPN check below, so such a network still sends the signal.
        val caps = cm.getNetworkCapabilities(network)
        // Ignore VPN networks, including our own tunnel.
        if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return
        trigger.trySend(Unit)
    }
}
