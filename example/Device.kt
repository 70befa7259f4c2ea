/*
 * The start's Android and Dart parts, on Robolectric: MainActivity built and resumed, the Dart side
 * calling "gem.vpn/platform" and listening to "gem.vpn/tunnel" through the Flutter stand-in, and what
 * Android does in between (starting MiroTiaService, handing back the tunnel, telling of networks),
 * printing what the device shows as it changes. The tests drive the app through it too.
 */
package dev.mirotia.gem_vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.WindowManager
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowClipboardManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

class Device(private val print: (String) -> Unit = ::println) {
  val app = RuntimeEnvironment.getApplication()
  val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = screen.get()
  private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
  private val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
  private var underlying: NetworkInfo? = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
  var service: ServiceController<MiroTiaService>? = null
  private var startId = 0
  private var shown = emptyMap<String, String?>()
  val events = mutableListOf<Map<*, *>>()

  init {
    // A fresh app process: the tunnel state starts Disconnected.
    MiroTiaService.state.value = TunnelState()
    ShadowVpnBuilder.calls.clear()
    ShadowFocusClipboard.focused = true
    messenger.listen("gem.vpn/tunnel", null) { event -> events += event as Map<*, *>; print("event $event") }
    pump()
  }

  /** One Dart call; its answer is printed when it comes, at once or later. */
  inner class Answer(private val method: String) : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null

    private fun answer(text: String) { done = true; print("$method: $text") }
    override fun success(result: Any?) { value = result; answer("ok $result") }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
      code = errorCode; answer("error $errorCode $errorMessage")
    }
    override fun notImplemented() { code = "notImplemented"; answer("not implemented") }
  }

  fun call(method: String, args: Map<String, Any?>? = null): Answer {
    val answer = Answer(method)
    messenger.invokeMethod("gem.vpn/platform", method, args, answer)
    pump()
    if (!answer.done) print("$method: waiting for an answer")
    return answer
  }

  /** The user answers the VPN permission screen; once granted, Android asks no more. */
  fun permission(granted: Boolean) {
    val request = shadowOf(activity).nextStartedActivityForResult ?: return print("no permission screen is open")
    if (granted) ShadowVpnService.setPrepareResult(null)
    shadowOf(activity).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    pump()
  }

  /** Lets time pass for the app, real and Robolectric's, until it is over or done holds. */
  fun wait(ms: Long, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    var last = System.currentTimeMillis()
    while (last < end && !done()) {
      Thread.sleep(20)
      val now = System.currentTimeMillis()
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
      last = now
      pump()
    }
  }

  fun install(packageName: String, label: String) {
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().also {
      it.packageName = packageName
      it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
    })
    val main = ComponentName(packageName, "$packageName.Main")
    packages.addActivityIfNotPresent(main)
    packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  /** The user switches to another app (false) or back to this one (true). */
  fun focus(on: Boolean) {
    if (on) screen.start().resume() else screen.pause().stop()
    ShadowFocusClipboard.focused = on
    pump()
  }

  /** The device's active network becomes kind, and Android tells the registered callbacks. */
  fun network(kind: String) {
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val old = cm.activeNetwork
    val (type, transport) = when (kind) {
      "wifi" -> ConnectivityManager.TYPE_WIFI to NetworkCapabilities.TRANSPORT_WIFI
      "cellular" -> ConnectivityManager.TYPE_MOBILE to NetworkCapabilities.TRANSPORT_CELLULAR
      "ethernet" -> ConnectivityManager.TYPE_ETHERNET to NetworkCapabilities.TRANSPORT_ETHERNET
      else -> null to null
    }
    underlying = type?.let { activate(it, capabilities(transport!!, NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) }
    if (underlying == null) connectivity.setActiveNetworkInfo(null)
    // The network that was the default is now lost to the default-network callbacks.
    if (old != null && old != cm.activeNetwork) connectivity.setNetworkCapabilities(old, cm.getNetworkCapabilities(old))
    pump()
  }

  /** The user taps the notification's Disconnect action. */
  fun disconnect() {
    notification()?.actions?.firstOrNull { it.title == "Disconnect" }?.actionIntent?.send()
    pump()
  }

  fun revoke() { service?.get()?.onRevoke(); pump() }

  /** Android restarts the sticky service, with no intent, after killing it. */
  fun restart() {
    service?.destroy()
    service = Robolectric.buildService(MiroTiaService::class.java).create()
    print("service restarted")
    service!!.get().onStartCommand(null, 0, ++startId)
    pump()
  }

  /** Runs what is due on the main looper and does what Android does in between. */
  fun pump() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val controller = service ?: Robolectric.buildService(MiroTiaService::class.java, intent).create()
        .also { service = it; print("service started") }
      controller.withIntent(intent).startCommand(0, ++startId)
      shadowOf(Looper.getMainLooper()).idle()
    }
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
      service = null
      it.destroy()
      connectivity.setActiveNetworkInfo(underlying)
      print("service stopped")
      shadowOf(Looper.getMainLooper()).idle()
    }
    show()
  }

  private fun notification(): Notification? = service?.get()
    ?.let { shadowOf(it.getSystemService(NotificationManager::class.java)).getNotification(1) }

  private fun show() {
    while (true) {
      val started = shadowOf(app).nextStartedActivity ?: break
      print("activity ${started.action} ${started.data ?: ""}")
    }
    val clip = Shadow.extract<ShadowFocusClipboard>(app.getSystemService(ClipboardManager::class.java)).held()
    val now = mapOf(
      "clipboard" to clip?.let { "${it.description.label}: ${it.getItemAt(0).text}" },
      "secure" to (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0).toString(),
      "notification" to notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
    )
    for ((key, value) in now) if (shown[key] != value && (key in shown || value != null)) print("$key $value")
    shown = now
  }

  /** Ends the service, as a device would when the app is closed. */
  fun close() {
    service?.destroy()
    service = null
    ProbeServer.set("down")
  }

  companion object {
    /** A JSON object as the plain maps and lists that Dart's arguments arrive as. */
    @Suppress("UNCHECKED_CAST")
    fun plain(json: JSONObject) = unwrap(json) as Map<String, Any?>

    private fun unwrap(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }

    /** A connected network of this type becomes the active one, and Android tells the callbacks. */
    fun activate(type: Int, capabilities: NetworkCapabilities): NetworkInfo {
      val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
      val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true)
      val network = ShadowNetwork.newInstance(type)
      connectivity.addNetwork(network, info)
      connectivity.setActiveNetworkInfo(info)
      connectivity.setNetworkCapabilities(network, capabilities)
      return info
    }

    fun capabilities(transport: Int, vararg capability: Int): NetworkCapabilities {
      val caps = ShadowNetworkCapabilities.newInstance()
      shadowOf(caps).addTransportType(transport)
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
      for (item in capability) shadowOf(caps).addCapability(item)
      return caps
    }
  }
}

/**
 * Android's part of VpnService.Builder, which Robolectric cannot run: it records what the app asks
 * of the tunnel, and establish hands back a descriptor and makes a VPN network the active one.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @RealObject lateinit var builder: VpnService.Builder

  @Implementation fun setMtu(mtu: Int) = builder.also { calls += "mtu $mtu" }
  @Implementation fun addAddress(address: String, prefixLength: Int) = builder.also { calls += "address $address/$prefixLength" }
  @Implementation fun addRoute(address: String, prefixLength: Int) = builder.also { calls += "route $address/$prefixLength" }
  @Implementation fun addDnsServer(address: String) = builder.also { calls += "dns $address" }

  @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder {
    RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    return builder.also { calls += "disallowed $packageName" }
  }

  @Implementation fun establish(): ParcelFileDescriptor {
    Device.activate(ConnectivityManager.TYPE_VPN, Device.capabilities(NetworkCapabilities.TRANSPORT_VPN))
    calls += "established"
    return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
  }
}

/** Android 10's clipboard rule, which Robolectric leaves out: an app without focus reads no clip. */
@Implements(ClipboardManager::class)
class ShadowFocusClipboard : ShadowClipboardManager() {
  @Implementation override fun getPrimaryClip(): ClipData? = if (focused) super.getPrimaryClip() else null

  /** The clip the device holds, whoever asks. */
  fun held(): ClipData? = super.getPrimaryClip()

  companion object {
    var focused = true
  }
}
