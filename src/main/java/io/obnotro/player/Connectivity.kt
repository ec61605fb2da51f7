/*
 * Reports whether the device is online, its transport type and IP address as a JSON object, and
 * pushes a fresh snapshot to subscribers whenever the system signals a network change.
 * getNetworkState reads the active network on each call, and subscribe registers a single system
 * callback whose events all go through notifyListeners.
 */
package io.obnotro.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.net.Inet4Address
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Reports the device's current network state. Backed by a
 * [ConnectivityManager.NetworkCallback] so listeners are notified on
 * network changes without polling.
 */
class Connectivity(private val context: Context) {

  private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  private val listeners = CopyOnWriteArrayList<(JSONObject) -> Unit>()
  /**
   * Flipped once by compareAndSet, so concurrent first subscribers register only one system
   * callback.
   */
  private val registered = AtomicBoolean(false)

  fun getNetworkState(): JSONObject {
    val net = cm.activeNetwork
    val caps = net?.let { cm.getNetworkCapabilities(it) }
    val props: LinkProperties? = net?.let { cm.getLinkProperties(it) }

    // Needs both INTERNET and VALIDATED, so a network with internet capability that is not yet
    // validated reports false.
    val online = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Checks run in order, so a network with both Wi-Fi and cellular transports reports "wifi".
    val type = when {
      caps == null -> "none"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
      else -> "other"
    }
    // When null, JSONObject.put drops the "ip" key, which extractIp in the repository treats as
    // null through isNull.
    val ipAddr = extractIp(props)
    return JSONObject()
      .put("online", online)
      .put("type", type)
      .put("ip", ipAddr)
  }

  /** First non-loopback IPv4 address, else the first non-loopback address of any family. */
  private fun extractIp(props: LinkProperties?): String? {
    val addrs = props?.linkAddresses ?: return null
    val v4 = addrs.firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
    v4?.address?.hostAddress?.let { return it }
    val anyV = addrs.firstOrNull { !it.address.isLoopbackAddress }
    return anyV?.address?.hostAddress
  }

  /**
   * Subscribe to network state changes; lazily registers the underlying callback
   * on first call.
   */
  fun subscribe(callback: (JSONObject) -> Unit) {
    listeners.add(callback)
    if (registered.compareAndSet(false, true)) {
      val req = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
      // Events for any matching network trigger a re-read of the active network, so listeners can
      // receive identical snapshots.
      cm.registerNetworkCallback(req, object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { notifyListeners() }
        override fun onLost(network: Network) { notifyListeners() }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) { notifyListeners() }
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) { notifyListeners() }
      })
    }
  }

  private fun notifyListeners() {
    val state = getNetworkState()
    // Iterates a snapshot of the list, so a listener added during notification is first called on
    // the next event.
    listeners.forEach { it(state) }
  }
}
