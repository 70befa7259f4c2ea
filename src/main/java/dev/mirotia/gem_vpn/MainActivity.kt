/*
 * Bridges Flutter to Android. A MethodChannel named "gem.vpn/platform" dispatches named calls for
 * device and app details, clipboard, links, screen capture, vault storage and VPN control, and an
 * EventChannel named "gem.vpn/tunnel" streams MiroTiaService.state as maps built by status. Every
 * exception inside a method handler is reported to Dart as one generic GEM_NATIVE error. Starting
 * the VPN needs stored consent, then either starts the service at once or parks the result and
 * intent in pending until the system permission screen returns through onActivityResult. onDestroy
 * answers any parked request and cancels the stream coroutines.
 */
package dev.mirotia.gem_vpn

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.view.WindowManager
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {
  /**
   * SupervisorJob keeps one failed collector from cancelling the scope, and Dispatchers.Main keeps
   * EventSink calls on the main thread as Flutter requires.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Holds at most one waiting VPN permission request, guarded by the check in vpn.start and
   * cleared in onActivityResult and onDestroy.
   */
  private var pending: Pair<MethodChannel.Result, Intent>? = null
  private var stream: Job? = null
  private lateinit var vault: Vault

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    vault = Vault(this)
    MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "gem.vpn/platform")
      .setMethodCallHandler { call, result ->
        runCatching {
          when (call.method) {
            "device.context" -> {
              val connectivity = getSystemService(ConnectivityManager::class.java)
              val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
              // Order decides ties: a network carrying both Wi-Fi and cellular transports is
              // reported as "wifi".
              val network = when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
              }
              val info = packageManager.getPackageInfo(packageName, 0)
              result.success(
                mapOf(
                  "device_id" to vault.deviceId(),
                  "name" to "${Build.MANUFACTURER} ${Build.MODEL}",
                  "platform" to "android",
                  "os_version" to Build.VERSION.RELEASE,
                  "app_version" to (info.versionName ?: "1.0.1"),
                  "network" to network,
                ),
              )
            }
            "app.info" -> {
              val info = packageManager.getPackageInfo(packageName, 0)
              // The installer lookup has its own runCatching, so a failure there yields a null
              // installer instead of failing the whole call.
              val source = runCatching<String?> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  packageManager.getInstallSourceInfo(packageName)
                    .installingPackageName
                } else {
                  @Suppress("DEPRECATION")
                  packageManager.getInstallerPackageName(packageName)
                }
              }.getOrNull()
              result.success(
                mapOf(
                  "version" to info.versionName,
                  "build" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
                  "package_id" to packageName,
                  "installer" to source,
                  "platform" to "android",
                  "debug" to ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0),
                ),
              )
            }
            "clipboard.secret" -> {
              val value = call.argument<String>("value")
              // The "Gem account" label is how the delayed task below recognizes this clip later.
              val clip = ClipData.newPlainText("Gem account", value)
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, marking the clip sensitive keeps its text out of system
                // clipboard previews.
                clip.description.extras = PersistableBundle().apply {
                  putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
              }
              val clipboard = getSystemService(ClipboardManager::class.java)
              clipboard.setPrimaryClip(clip)
              // Clear the copied secret after a minute if it is still on the clipboard
              Handler(Looper.getMainLooper()).postDelayed({
                // From Android 10 an app in the background reads no clip, so an unreadable clip is
                // cleared too. A readable one is cleared only while the label still matches, so
                // anything the user copied with another label in the meantime is left alone.
                val current = clipboard.primaryClip
                if (current == null || current.description?.label == "Gem account") {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard.clearPrimaryClip()
                  else @Suppress("DEPRECATION") clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                }
              }, 60_000)
              result.success(null)
            }
            "open.url" -> {
              val url = call.argument<String>("url")!!
              val uri = Uri.parse(url)
              // A non-https scheme throws here, so no activity is started and the call ends in the
              // GEM_NATIVE error.
              check(uri.scheme == "https")
              startActivity(Intent(Intent.ACTION_VIEW, uri))
              result.success(null)
            }
            "privacy.capture" -> {
              // Only an explicit true sets FLAG_SECURE, which blocks screenshots and screen
              // recording; false or a missing argument clears it.
              if (call.argument<Boolean>("protected") == true) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
              } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
              }
              result.success(null)
            }
            "vault.write" -> {
              // The key is required, but a null value is passed on to vault.put as is.
              vault.put(call.argument<String>("key")!!, call.argument<String>("value"))
              result.success(null)
            }
            "vault.read" -> result.success(vault.get(call.argument<String>("key")!!))
            "vpn.consent" -> {
              val accepted = call.argument<Boolean>("accepted") == true
              vault.put("vpn_disclosure_consent", if (accepted) "1" else null)
              // Withdrawing consent also stops a tunnel that is already running.
              if (!accepted) stopVpn()
              result.success(null)
            }
            "vpn.consent.status" -> result.success(vault.get("vpn_disclosure_consent") == "1")
            "vpn.start" -> {
              // Consent counts only when the stored value is exactly "1", as written by
              // vpn.consent.
              check(vault.get("vpn_disclosure_consent") == "1") {
                "VPN disclosure consent is required"
              }
              // A second vpn.start while the permission screen is open fails rather than replacing
              // the waiting result.
              check(pending == null) { "VPN permission request already open" }
              val config = JSONObject(call.argument<String>("configuration")!!)
              val id = call.argument<Number>("serverID")!!.toInt()
              val server = call.argument<String>("server")!!
              // A rawConfiguration map is used directly; otherwise a single-server wrapper is
              // built around the configuration JSON.
              @Suppress("UNCHECKED_CAST")
              val envelope = call.argument<Map<String, Any?>>("rawConfiguration")
                ?.let(::JSONObject)
                ?: run {
                  val outbounds = config.getJSONArray("outbounds")
                  val values = (0 until outbounds.length()).map(outbounds::getJSONObject)
                  // Takes the first outbound tagged "proxy" and reads its "default"; first throws
                  // if none exists. Example: outbounds
                  // [{"tag":"direct"},{"tag":"proxy","default":"a1"}] with serverID 7 gives
                  // servers [{"id":7,"name":server,"tag":"a1"}].
                  val tag = values.first { it.optString("tag") == "proxy" }.getString("default")
                  JSONObject()
                    .put("available", true)
                    .put("singbox", config)
                    .put("servers", JSONArray().put(
                      JSONObject().put("id", id).put("name", server).put("tag", tag),
                    ))
                }
              // Stored before permission is known, so it is kept even if the user then declines.
              vault.put("vpn.last_server", id.toString())
              val intent = Intent(this, MiroTiaService::class.java)
                .putExtra("config", envelope.toString()).putExtra("server", id)
              // prepare returns null when permission is already granted, so the service can start
              // at once.
              val permission = VpnService.prepare(this)
              if (permission != null) {
                pending = result to intent
                // The Flutter result stays unanswered here; onActivityResult answers it under the
                // same request code 701.
                @Suppress("DEPRECATION") startActivityForResult(permission, 701)
              } else {
                startForegroundService(intent); result.success(null)
              }
            }
            "vpn.stop" -> { stopVpn(); result.success(null) }
            "vpn.status" -> result.success(status(MiroTiaService.state.value))
            "vpn.apps" -> result.success(
              packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter {
                  // Lists only other apps that have a launcher entry, sorted case-insensitively by
                  // label.
                  it.packageName != packageName &&
                    packageManager.getLaunchIntentForPackage(it.packageName) != null
                }
                .map { mapOf("package" to it.packageName, "name" to packageManager.getApplicationLabel(it).toString()) }
                .sortedBy { (it["name"] ?: "").lowercase() },
            )
            "diagnostics.logs" -> result.success(vault.get("diagnostics.log"))
            else -> result.notImplemented()
          }
        }.onFailure {
          result.error("GEM_NATIVE", "This device action could not be completed.", null)
        }
      }
    EventChannel(flutterEngine.dartExecutor.binaryMessenger, "gem.vpn/tunnel")
      .setStreamHandler(object : EventChannel.StreamHandler {
        override fun onListen(args: Any?, events: EventChannel.EventSink) {
          // Cancelling the earlier collector keeps a single job feeding events when Dart listens
          // again.
          stream?.cancel()
          stream = scope.launch { MiroTiaService.state.collect { events.success(status(it)) } }
        }
        override fun onCancel(args: Any?) { stream?.cancel(); stream = null }
      })
  }

  /**
   * Maps a TunnelState to the keys Dart reads: serverName as "server", latencyMs as "latency",
   * failureKind as "errorCategory", results as "attemptFailures" and seq as "eventSeq".
   */
  fun status(value: TunnelState): Map<String, Any?> = mapOf(
    "phase" to value.phase,
    "serverId" to value.serverId,
    "server" to value.serverName,
    "latency" to value.latencyMs,
    "message" to value.message,
    "errorCategory" to value.failureKind,
    "attemptFailures" to value.results,
    "eventSeq" to value.seq,
    // Converts the elapsed-realtime connect time into wall-clock millis
    "connectedAt" to value.connectedAtRealtime?.let {
      // Example: connected at elapsed 1,000,000 ms, elapsed now 1,060,000 ms and wall clock
      // 5,000,000 ms gives 4,940,000, one minute ago in wall time.
      System.currentTimeMillis() - (SystemClock.elapsedRealtime() - it)
    },
  )

  private fun stopVpn() {
    // No stop intent is sent when the tunnel already reports Disconnected.
    if (MiroTiaService.state.value.phase != "Disconnected")
      startService(Intent(this, MiroTiaService::class.java).setAction(MiroTiaService.STOP))
  }

  @Deprecated("Activity result bridge")
  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // Other request codes belong to the superclass and are ignored here.
    if (requestCode != 701) return
    val request = pending
    // Cleared before answering so a new vpn.start is allowed whatever the outcome.
    pending = null
    // A RESULT_OK with nothing pending starts no service and answers nothing.
    if (resultCode == Activity.RESULT_OK && request != null) {
      startForegroundService(request.second)
      request.first.success(null)
    } else request?.first?.error("VPN_PERMISSION", "VPN permission was declined.", null)
  }

  override fun onDestroy() {
    // A parked result is answered with CANCELLED so the Dart call does not wait forever.
    pending?.first?.error("CANCELLED", "Permission request cancelled.", null)
    pending = null; stream?.cancel(); scope.cancel(); super.onDestroy()
  }
}
