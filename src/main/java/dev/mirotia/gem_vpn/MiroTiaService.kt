/*
 * Runs the VPN as a foreground service that turns a subscription config into a running native
 * tunnel and keeps it checked. onStartCommand bumps the generation counter, checks consent and
 * config, and posts the notification. It then launches a connect coroutine that tries each
 * candidate server in turn: patch the template, start NativeCore, wait for the VPN transport and
 * verify internet through probes. A failed candidate is classified with a direct TCP check;
 * success hands off to a WatchdogLoop fed by network events. Each outcome is published to the
 * shared state flow, and the connect coroutine quits once the generation changes.
 */
package dev.mirotia.gem_vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground VPN service: owns the connection state, the native core lifetime, the
 * runtime watchdog and the status notification. The UI observes [Companion.state].
 */
class MiroTiaService : VpnService() {

  /**
   * Coroutines run on the IO dispatcher because they make blocking socket and HTTP calls; the
   * SupervisorJob keeps one failed child from cancelling the others, and onDestroy cancels the
   * whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * The running native engine, at most one at a time; each path that replaces or abandons it
   * closes it and sets this to null.
   */
  internal var core: NativeCore? = null

  /** Bumped on every start/stop; stale coroutines compare and bail out. */
  internal val generation = AtomicInteger()

  /**
   * Held so that a new start, a stop or onDestroy can cancel the connect attempt in flight.
   */
  private var connectJob: Job? = null
  private var watchdogJob: Job? = null
  /**
   * Set only after registration succeeds, so cancelWatchdog unregisters only a callback that was
   * actually registered.
   */
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  /** Appends a UTC-timestamped line to the diagnostics log, keeping it bounded. */
  internal fun recordDiagnostic(vault: Vault, line: String) {
    // A new formatter on each call, because SimpleDateFormat instances are not thread-safe and
    // this is called from several coroutines.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    val entry = format.format(Date()) + " " + line
    // Errors while writing the log are swallowed so that diagnostics never break a connection
    // attempt.
    runCatching {
      vault.edit("diagnostics.log") { previous ->
        val combined = if (previous.isNullOrBlank()) entry else previous + "\n" + entry
        // Once the log passes 8192 chars it is cut to its last 4096, then everything up to the
        // first newline is dropped so no partial line remains; if that tail has no newline, all
        // 4096 chars are kept.
        if (combined.length > 8192) {
          combined.takeLast(4096).substringAfter('\n', combined.takeLast(4096))
        } else {
          combined
        }
      }
    }
  }

  /** Direct TCP reachability check of the server entry point, outside the tunnel. */
  internal fun checkDirectEntryTcp(host: String, port: Int, timeoutMs: Int = 2500): Pair<Boolean, String?> {
    // Returns success with no reason, or failure with a short reason for TunnelDiagnostics to
    // classify; `use` closes the socket on every path.
    return try {
      Socket().use { socket ->
        socket.connect(InetSocketAddress(host, port), timeoutMs)
        Pair(true, null)
      }
    } catch (e: ConnectException) {
      // Catch order matters: ConnectException, UnknownHostException and SocketTimeoutException are
      // all IOExceptions, so they must precede the generic IOException branch, which also reports
      // "timeout".
      Pair(false, "refused")
    } catch (e: UnknownHostException) {
      Pair(false, "dns")
    } catch (e: SocketTimeoutException) {
      Pair(false, "timeout")
    } catch (e: IOException) {
      Pair(false, "timeout")
    } catch (e: Exception) {
      // Non-IO errors, such as an invalid port, give failure with a null reason.
      Pair(false, null)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Every start, including a STOP request, gets a new generation, so a running connect coroutine
    // sees the mismatch and stops publishing state.
    val gen = generation.incrementAndGet()
    cancelWatchdog()
    // Cancellation is cooperative; the generation checks inside the loop cover work done between
    // suspension points.
    connectJob?.cancel()

    if (intent?.action == STOP) {
      scope.launch { stop() }
      return START_NOT_STICKY
    }

    val vault = Vault(this)
    // Re-check the persisted disclosure consent before any network traffic
    if (vault.get("vpn_disclosure_consent") != "1") {
      scope.launch { stop() }
      return START_NOT_STICKY
    }

    // An intent config wins; otherwise the "raw" object of the stored configuration is used, which
    // is the path taken when the system restarts this sticky service with a null intent.
    val configStr = intent?.getStringExtra("config")
      ?: vault.get("configuration")?.let {
        runCatching { JSONObject(it).optJSONObject("raw")?.toString() }.getOrNull()
      }
    // With neither an intent config nor a stored "raw" config, the service stops here.
    if (configStr == null) {
      scope.launch { stop() }
      return START_NOT_STICKY
    }
    // Negative or missing extras fall through to the last stored server, then to index 0; for
    // example, an extra of -1 with a stored "3" selects 3.
    val selected = intent?.getIntExtra("server", -1)
      ?.takeIf { it >= 0 }
      ?: vault.get("vpn.last_server")?.toIntOrNull()
      ?: 0

    // Foreground notification with a Disconnect action
    val channel = NotificationChannel("vpn", "VPN connection", NotificationManager.IMPORTANCE_LOW)
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    val openPending = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val stopPending = PendingIntent.getService(
      this, 0, Intent(this, MiroTiaService::class.java).setAction(STOP),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val notification = Notification.Builder(this, "vpn")
      .setSmallIcon(R.drawable.gem_icon)
      .setContentTitle("Gem VPN")
      .setContentText("Connecting to VPN")
      .setContentIntent(openPending)
      .setOngoing(true)
      .addAction(Notification.Action.Builder(null, "Disconnect", stopPending).build())
    // Called before the long-running connect work, since a started foreground service has to call
    // startForeground promptly.
    startForeground(1, notification.build())

    state.value = TunnelState(phase = "Preparing", seq = nextSeq())

    connectJob = scope.launch {
      // stage, pinned and failureKind outlive each candidate iteration so the catch block can
      // report where, and on which server, the last attempt failed.
      var stage = "configuration"
      var pinned: Int? = null
      var pinnedName: String? = null
      var failureKind: String? = null
      val results = mutableListOf<Map<String, Any>>()
      try {
        // Any engine left from an earlier attempt is closed before a new one is built.
        core?.close()
        core = null
        val envelope = JSONObject(configStr)
        if (!envelope.optBoolean("available")) throw IllegalStateException("Subscription is inactive")
        val expiredAt = envelope.optLong("expired_at", 0)
        // expired_at is in seconds; 0 or absent means no expiry, and a value equal to the current
        // second already counts as expired.
        if (expiredAt > 0 && expiredAt <= System.currentTimeMillis() / 1000) {
          throw IllegalStateException("Subscription expired")
        }
        val servers = envelope.getJSONArray("servers")
        val candidates = TunnelDiagnostics.selectInitialCandidates(servers, selected)
        if (candidates.isEmpty()) throw IllegalStateException("No available servers")
        val template = envelope.getJSONObject("singbox")
        // The stored exclusion list is a JSON array of strings; blank entries are dropped and an
        // unparseable value yields an empty set.
        val excluded = vault.get("vpn.excluded_apps")?.let {
          runCatching {
            val arr = JSONArray(it)
            (0 until arr.length()).mapNotNull { i -> arr.optString(i).ifBlank { null } }.toSet()
          }.getOrNull()
        } ?: setOf()

        for ((index, candidate) in candidates.withIndex()) {
          // A newer start, a stop or a revoke has bumped the counter, so this attempt quits
          // without publishing anything.
          if (gen != generation.get()) return@launch
          val name = candidate.getString("name")
          val sid = candidate.optInt("id", 0)
          val tag = candidate.optString("tag").ifBlank { name }
          // Ids of 0 or less count as unknown: they are published as a null serverId and left out
          // of results.
          val serverId = sid.takeIf { it > 0 }
          pinned = serverId
          pinnedName = name
          recordDiagnostic(vault, "Starting tunnel for server #$sid")
          state.value = TunnelState(phase = "Connecting", serverName = name, serverId = serverId, seq = nextSeq())

          val patched = ConfigPatcher.prepare(template, tag)
          // Assigned to core before start, so stop or onDestroy can close it even while it is
          // starting.
          val c = NativeCore(this@MiroTiaService, excluded)
          core = c
          stage = "engine"
          try {
            c.start(patched)
          } catch (e: Exception) {
            runCatching { c.close() }
            core = null
            if (sid > 0) results.add(mapOf("server_id" to sid, "error" to "other"))
            failureKind = "other"
            // An engine failure on a non-last candidate moves on to the next one; on the last
            // candidate the error is rethrown with stage still "engine".
            if (index == candidates.lastIndex) throw e
            continue
          }

          stage = "verification"
          state.value = TunnelState(phase = "Verifying", serverName = name, serverId = serverId, seq = nextSeq())
          val cm = getSystemService(ConnectivityManager::class.java)
          // Give the system up to 12 × 200 ms to report the VPN transport
          repeat(12) {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Returning from the lambda ends only this iteration; later iterations see the
            // transport again and skip the delay, so the wait ends once it appears and lasts at
            // most about 2.4 s.
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@repeat
            delay(200)
          }
          // Checked after each suspension; the engine this coroutine started is closed before it
          // bails out.
          if (gen != generation.get()) {
            runCatching { c.close() }
            return@launch
          }
          val vpnActive = cm.getNetworkCapabilities(cm.activeNetwork)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
          // Without the VPN transport the probes are skipped and the attempt counts as an "other"
          // failure.
          val verified = if (vpnActive) verify() else Pair(null, "other")
          if (gen != generation.get()) {
            runCatching { c.close() }
            return@launch
          }

          if (verified.first != null) {
            recordDiagnostic(vault, "Tunnel verified (${verified.first}ms) on server #$sid")
            state.value = TunnelState(
              phase = "Connected",
              serverName = name,
              latencyMs = verified.first,
              connectedAtRealtime = SystemClock.elapsedRealtime(),
              serverId = serverId,
              results = results.toList(),
              seq = nextSeq(),
            )
            getSystemService(NotificationManager::class.java)
              .notify(1, notification.setContentText("Connected · $name").build())
            // The connect coroutine ends here; runtime monitoring continues in the watchdog under
            // the same generation.
            startRuntimeWatchdog(gen, envelope, vault, sid, name, excluded, notification)
            return@launch
          }

          // The failed tunnel is torn down, followed by a 150 ms pause, before the direct check,
          // so the TCP probe goes over the underlying network.
          c.close()
          core = null
          delay(150)
          // Check whether the server entry point is reachable directly to classify the failure
          val endpoint = TunnelDiagnostics.extractOutboundEndpoint(template, tag)
          val direct = endpoint?.let { checkDirectEntryTcp(it.first, it.second) }
          // Combines the in-tunnel failure reason with direct reachability into the kind recorded
          // for this server and kept for the final report.
          val kind = TunnelDiagnostics.classifyVerificationFailure(verified.second, direct?.first, direct?.second)
          failureKind = kind
          if (sid > 0) results.add(mapOf("server_id" to sid, "error" to kind))
          recordDiagnostic(vault, "Verification failed ($kind) on server #$sid")
          if (index == candidates.lastIndex) {
            throw IllegalStateException("The tunnel started, but internet verification failed")
          }
          // Continue to next candidate
        }
      } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled attempt ends silently instead of being
        // reported as Failed.
        throw e
      } catch (e: Exception) {
        // A failure from a superseded attempt is dropped without touching state.
        if (gen != generation.get()) return@launch
        // Fail-closed teardown
        core?.runCatching { close() }
        core = null
        val rootDesc = "Connection failed at $stage (${e.javaClass.simpleName})"
        Log.w("MiroTia", rootDesc)
        recordDiagnostic(vault, rootDesc)

        // A kind recorded by a candidate wins; otherwise an exception during verification maps to
        // "no_internet" and any other stage to "other".
        val resolvedKind = failureKind ?: if (stage == "verification") "no_internet" else "other"
        val failedId = pinned
        // Ensures the pinned server appears in results when no per-candidate entry was recorded.
        if (results.isEmpty() && failedId != null && failedId > 0) {
          results.add(mapOf("server_id" to failedId, "error" to resolvedKind))
        }

        // The message depends on the stage; for example, a malformed envelope or an expired
        // subscription leaves stage at "configuration" and gets the settings message.
        val userResult = when (stage) {
          "engine" -> "The VPN engine could not start. Refresh settings and try again."
          "verification" -> "The tunnel started, but internet verification failed."
          else -> "Connection settings could not be loaded. Refresh and try again."
        }
        state.value = TunnelState(
          phase = "Failed",
          serverName = pinnedName,
          message = userResult,
          failureKind = resolvedKind,
          serverId = failedId,
          results = results.toList(),
          seq = nextSeq(),
        )
        // The service leaves the foreground and stops, and the Failed state stays published
        // because onDestroy does not overwrite it.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
      }
    }
    // Sticky, so the system may restart the service; on restart the intent is null and the stored
    // config is used.
    return START_STICKY
  }

  private fun startRuntimeWatchdog(
    gen: Int,
    root: JSONObject,
    vault: Vault,
    initialServerId: Int,
    initialName: String,
    excludedApps: Set<String>,
    notification: Notification.Builder,
  ) {
    // Only one watchdog runs at a time; any previous loop and callback are removed first.
    cancelWatchdog()
    // Conflated, so a burst of network changes collapses into a single pending signal for the
    // loop.
    val networkEvents = Channel<Unit>(Channel.CONFLATED)
    val cm = getSystemService(ConnectivityManager::class.java)
    val cb = NetworkWatchdogCallback(cm, networkEvents)
    runCatching {
      // A registration failure is ignored; the watchdog then runs without network events.
      cm.registerDefaultNetworkCallback(cb)
      networkCallback = cb
    }

    watchdogJob = scope.launch {
      // Runs in the service scope, so both cancelWatchdog and onDestroy end it.
      WatchdogLoop(
        initialServerId, initialName, gen, this@MiroTiaService, vault, root, excludedApps, notification,
        networkEvents,
      ).run(this)
    }
  }

  /** Cancel the watchdog loop: unregister callback, null refs. */
  internal fun cancelWatchdog() {
    watchdogJob?.cancel()
    watchdogJob = null
    val cb = networkCallback
    if (cb != null) {
      runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) }
    }
    networkCallback = null
  }

  /** Quick probe against the first two probe URLs. */
  internal fun quickProbe(): Boolean {
    // A short-lived client with 5 s timeouts; redirects are not followed, so a redirected response
    // fails the exact status match.
    val client = OkHttpClient.Builder()
      .connectTimeout(5, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.SECONDS)
      .followRedirects(false)
      .build()
    return try {
      // `any` stops at the first probe that returns its expected code, and exceptions count as a
      // miss; the body marker is not checked here.
      PROBES.take(2).any { (url, expected, _) ->
        runCatching {
          client.newCall(Request.Builder().url(url).header("Cache-Control", "no-cache").build())
            .execute().use { it.code == expected }
        }.getOrDefault(false)
      }
    } finally {
      // Shutting down the executor and evicting connections keeps this client's threads and
      // sockets from outliving the call.
      client.dispatcher.executorService.shutdown()
      client.connectionPool.evictAll()
    }
  }

  /**
   * Internet verification through the tunnel: up to two attempts, each running all probe URLs in
   * parallel through verifyProbes with exact status-code (+marker body) validation, redirects
   * rejected. Returns the latency in ms on success, otherwise the last failure kind.
   */
  internal suspend fun verify(): Pair<Int?, String?> {
    val client = OkHttpClient.Builder()
      .connectTimeout(7, TimeUnit.SECONDS)
      .readTimeout(7, TimeUnit.SECONDS)
      .followRedirects(false)
      .build()
    return try {
      // Stays "timeout" when no attempt reports a failure kind.
      var lastError = "timeout"
      for (attempt in 0 until 2) {
        if (attempt > 0) delay(250)
        // supervisorScope keeps a failing child launched inside verifyProbes from cancelling this
        // caller.
        val result = supervisorScope { verifyProbes(client) }
        if (result.first != null) return result
        result.second?.let { lastError = it }
      }
      Pair(null, lastError)
    } finally {
      // Same cleanup as quickProbe; it also runs if verify is cancelled during the delay or the
      // probes.
      client.dispatcher.executorService.shutdown()
      client.connectionPool.evictAll()
    }
  }

  /**
   * Order: stop monitoring and pending connects, close the engine, publish the default state, then
   * leave the foreground.
   */
  private fun stop() {
    cancelWatchdog()
    connectJob?.cancel()
    connectJob = null
    core?.runCatching { close() }
    core = null
    state.value = TunnelState(seq = nextSeq())
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onRevoke() {
    // Invalidates in-flight coroutines at once, since stop itself runs asynchronously.
    generation.incrementAndGet()
    scope.launch { stop() }
    super.onRevoke()
  }

  override fun onDestroy() {
    generation.incrementAndGet()
    cancelWatchdog()
    connectJob?.cancel()
    connectJob = null
    core?.runCatching { close() }
    core = null
    // Cancels every remaining coroutine, including a stop that is still queued.
    scope.cancel()
    // A Failed state is kept so the UI can still read its message after the service is gone; any
    // other state is reset.
    if (state.value.phase != "Failed") {
      state.value = TunnelState(seq = nextSeq()) // Disconnected
    }
    super.onDestroy()
  }

  companion object {
    const val STOP = "stop"

    /**
     * Process-wide flow read by the UI; it outlives individual service instances.
     */
    val state = MutableStateFlow(TunnelState())

    private val seqCounter = AtomicInteger(0)

    /** Probe URLs with the expected status code and an optional body marker. */
    internal val PROBES = listOf(
      Triple("https://www.gstatic.com/generate_204", 204, null),
      Triple("https://cp.cloudflare.com/generate_204", 204, null),
      Triple("https://captive.apple.com/hotspot-detect.html", 200, "Success"),
    )

    /**
     * A thread-safe counter whose first returned value is 1, giving each published state an
     * increasing seq.
     */
    fun nextSeq(): Int = seqCounter.incrementAndGet()
  }
}
