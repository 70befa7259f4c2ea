/*
 * Implements the platform callbacks that the libbox core calls on Android, on behalf of a
 * VpnService subclass. start prepares libbox directories, validates the configuration document,
 * creates a BoxService with this object as its platform and starts it. The core then calls openTun
 * to build the tunnel and startDefaultInterfaceMonitor to follow the underlying network. The core
 * service, the tunnel descriptor and the network callback are shared state that close releases.
 * getInterfaces and bestNetwork both skip VPN networks, so the core only sees physical ones.
 */
package dev.mirotia.gem_vpn

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.ParcelFileDescriptor
import android.system.OsConstants

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.security.KeyStore
import java.util.Base64
import java.util.Collections

/**
 * excludedApps holds package names kept out of the tunnel; the app's own package is skipped when
 * they are applied.
 */
internal class NativeCore(
 private val vpn: MiroTiaService,
 private val excludedApps: Set<String> = emptySet()
) : PlatformInterface, AutoCloseable {
 private val cm = vpn.getSystemService(ConnectivityManager::class.java)
 private var box: BoxService? = null
 private var callback: ConnectivityManager.NetworkCallback? = null
 /**
  * Kept so close can release the descriptor whose raw fd number was handed to the core.
  */
 private var tun: ParcelFileDescriptor? = null

 /**
  * Each iterator has its own cursor and yields items in list order; len always reports the full
  * size, whatever the position.
  */
 private fun strings(values: List<String>) = object : StringIterator {
  private var index = 0; override fun hasNext() = index < values.size; override fun next() = values[index++]; override fun len() = values.size
 }

 /**
  * A null iterator is treated as empty; consume receives each prefix's address and prefix length.
  */
 private fun prefixes(items: RoutePrefixIterator?, consume: (String,Int) -> Unit) {
  while (items != null && items.hasNext()) { val prefix: RoutePrefix = items.next(); consume(prefix.address(), prefix.prefix()) }
 }

 override fun openTun(options: TunOptions): Int {
  // The MTU is clamped, so 9000 becomes 1420 and 1000 becomes 1280.
  val builder = vpn.Builder().setSession("Gem VPN").setMtu(options.mtu.coerceIn(1280, 1420)).setBlocking(false)
  prefixes(options.inet4Address) { a, p -> builder.addAddress(a, p) }
  prefixes(options.inet6Address) { a, p -> builder.addAddress(a, p) }
  // The counters let the default routes below apply per address family only when that family got
  // no routes.
  var v4 = 0; prefixes(options.inet4RouteRange) { a, p -> builder.addRoute(a, p); v4++ }
  var v6 = 0; prefixes(options.inet6RouteRange) { a, p -> builder.addRoute(a, p); v6++ }
  // Route everything through the tunnel when no explicit routes were given
  if (v4 == 0) builder.addRoute("0.0.0.0", 0)
  if (v6 == 0) builder.addRoute("::", 0)
  builder.addDnsServer(options.dnsServerAddress.value)
  // runCatching drops each failing package, such as one not installed, so a single bad name does
  // not stop the tunnel from being built.
  for (item in excludedApps) if (item != vpn.packageName) runCatching { builder.addDisallowedApplication(item) }
  // establish returns null when the app is no longer prepared, which turns into an
  // IllegalStateException here.
  val descriptor = checkNotNull(builder.establish()) { "VPN permission was revoked" }
  tun = descriptor
  return descriptor.fd
 }

 override fun getInterfaces(): NetworkInterfaceIterator {
  val items = mutableListOf<NetworkInterface>()
  // Networks without capabilities, link properties, an interface name or a Java interface are
  // skipped, as are VPNs, so the core never binds to the tunnel itself.
  for (network in cm.allNetworks) {
   val caps = cm.getNetworkCapabilities(network) ?: continue
   if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
   val link = cm.getLinkProperties(network) ?: continue
   val name = link.interfaceName ?: continue
   val java = java.net.NetworkInterface.getByName(name) ?: continue
   items += NetworkInterface().apply {
    setName(name)
    setIndex(java.index)
    setMTU(java.mtu)
    setAddresses(strings(link.linkAddresses.map { it.toString() }))
    setDNSServer(strings(link.dnsServers.mapNotNull { it.hostAddress }))
    // The flags are fixed values and are not read from the interface.
    setFlags(OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_MULTICAST)
    // Interface type: 0 = Wi-Fi, 1 = cellular, 3 = other
    setType(
     when {
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
      caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
      else -> 3
     }
    )
    setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
   }
  }
  return object : NetworkInterfaceIterator { var index = 0; override fun hasNext() = index < items.size; override fun next() = items[index++] }
 }

 /**
  * A null network passes a null array, which lets the system use its default network for
  * attribution.
  */
 private fun updateDefaultInterface(listener: InterfaceUpdateListener, network: Network?) {
  vpn.setUnderlyingNetworks(network?.let { arrayOf(it) })
  val link = network?.let { cm.getLinkProperties(it) }
  val name = link?.interfaceName ?: ""
  val caps = network?.let { cm.getNetworkCapabilitiesSafe(it) }
  // With no network the listener gets an empty name, index -1 and unmetered. Metered is true only
  // when capabilities are known and lack NOT_METERED.
  listener.updateDefaultInterface(name, if (name.isEmpty()) -1 else java.net.NetworkInterface.getByName(name)?.index ?: -1, caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED), false)
 }

 // Prefers validated networks, then Wi-Fi
 private fun bestNetwork() = cm.allNetworks.filter { network ->
  cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true
 }.maxByOrNull { network ->
  // A network lost since the filter has no capabilities any more and ranks last.
  val caps = cm.getNetworkCapabilities(network) ?: return@maxByOrNull -1
  (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 10 else 0) + (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2 else 0)
 }

 /**
  * Every event re-ranks all networks instead of using the event's network, so losing a non-best
  * network also triggers a recheck.
  */
 override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
  callback = object : ConnectivityManager.NetworkCallback() {
   override fun onAvailable(network: Network) = updateDefaultInterface(listener, bestNetwork())
   override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) = updateDefaultInterface(listener, bestNetwork())
   override fun onLost(network: Network) = updateDefaultInterface(listener, bestNetwork())
  }
  cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), callback!!)
  // The immediate call gives the listener a default before any callback fires.
  updateDefaultInterface(listener, bestNetwork())
 }

 override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) { callback?.let(cm::unregisterNetworkCallback); callback = null }
 /**
  * Protecting the socket keeps it outside the tunnel; if that fails, the exception reaches the
  * core.
  */
 override fun autoDetectInterfaceControl(fd: Int) { check(vpn.protect(fd)) { "Unable to protect VPN socket" } }
 override fun usePlatformAutoDetectInterfaceControl() = true
 override fun clearDNSCache() = Unit
 override fun includeAllNetworks() = false
 override fun localDNSTransport(): LocalDNSTransport? = null
 override fun readWIFIState(): WIFIState? = null
 override fun sendNotification(notification: Notification) = Unit
 override fun underNetworkExtension() = false
 override fun useProcFS() = false
 override fun writeLog(message: String) = Unit

 /**
  * Only aliases from the system part of the CA store are returned, each as PEM with 64-character
  * Base64 lines.
  */
 override fun systemCertificates(): StringIterator {
  val store = KeyStore.getInstance("AndroidCAStore"); store.load(null)
  val values = Collections.list(store.aliases()).filter { it.startsWith("system:") }.mapNotNull { alias ->
   store.getCertificate(alias)?.encoded?.let {
    "-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte())).encodeToString(it)}\n-----END CERTIFICATE-----\n"
   }
  }
  return strings(values)
 }

 /**
  * The core gets an exception from any owner or package lookup.
  */
 override fun findConnectionOwner(protocol: Int, source: String, sourcePort: Int, destination: String, destinationPort: Int): Int = throw UnsupportedOperationException("Per-app routing is not enabled")
 override fun packageNameByUid(uid: Int): String = throw UnsupportedOperationException("Per-app routing is not enabled")
 override fun uidByPackageName(name: String): Int = throw UnsupportedOperationException("Per-app routing is not enabled")

 fun start(document: String) {
  // A different build string throws before any setup happens.
  check(Libbox.pawVPNBuild() == "PawVPN/libbox-minimal-v1")
  val directory = File(vpn.noBackupFilesDir, "core").apply { mkdirs() }
  val options = SetupOptions().apply {
   setBasePath(directory.absolutePath); setWorkingPath(directory.absolutePath); setTempPath(vpn.cacheDir.absolutePath); setFixAndroidStack(true)
  }
  Libbox.setup(options)
  // Validating first means a bad document throws before a service exists.
  Libbox.checkConfig(document)
  val service = Libbox.newService(document, this)
  // box is set before start so close can release the service even if start throws.
  box = service
  service.start()
 }

 override fun close() {
  // The finally block releases the callback and the tunnel even when the service's close throws.
  // Unregistering is wrapped because the monitor may already have removed the callback.
  try { box?.close() } finally { box = null; callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }; callback = null; tun?.close(); tun = null }
 }
}

/**
 * Any exception from the lookup becomes null, which updateDefaultInterface treats as unmetered.
 */
internal fun ConnectivityManager.getNetworkCapabilitiesSafe(network: Network): NetworkCapabilities? =
 runCatching { getNetworkCapabilities(network) }.getOrNull()
