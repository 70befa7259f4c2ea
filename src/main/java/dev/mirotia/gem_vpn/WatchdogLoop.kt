package dev.mirotia.gem_vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject

/**
 * Watches a running tunnel and, when it loses internet, tries backup servers from the "servers"
 * array of root using the "singbox" config. It keeps the current server's id and name between
 * passes.
 */
internal class WatchdogLoop(
    private val initialServerId: Int,
    private val initialName: String,
    private val gen: Int,
    private val service: MiroTiaService,
    private val vault: Vault,
    private val root: JSONObject,
    private val excludedApps: Set<String>,
    private val notification: Notification.Builder,
    private val trigger: Channel<Unit>,
) {
    /**
     * Loops while the scope is active and gen still equals the service generation. Each pass
     * waits, probes, and only fails over after both the quick probe and the full verify fail. It
     * returns when the generation changes or when no backup recovers.
     */
    suspend fun run(scope: CoroutineScope) {
        var currentId = initialServerId
        var currentName = initialName
        // Rebuilt at each blackhole episode, so published failovers describe only the latest
        // episode.
        var failovers = mutableListOf<Map<String, Any>>()

        while (scope.isActive && gen == service.generation.get()) {
            // Wake immediately on network change, or re-probe periodically
            withTimeoutOrNull(45_000) { WokeByNet(trigger).await() }?.also { delay(2000) }
            // Rechecked after every suspension, because the generation may have moved on while
            // waiting.
            if (!scope.isActive || gen != service.generation.get()) return

            if (service.quickProbe()) continue

            // A failed quick probe is confirmed by a delayed full verify before any failover
            // starts.
            delay(3000)
            if (!scope.isActive || gen != service.generation.get()) return
            val final = service.verify()
            // A non-null first value is the latency in ms, which counts as healthy.
            if (final.first != null) continue

            service.recordDiagnostic(vault, "Runtime blackhole detected on server #$currentId; attempting failover")
            failovers = mutableListOf()
            // Only positive ids are reported, since optInt's default of 0 marks a server without
            // an id.
            if (currentId > 0) {
                failovers.add(
                    mapOf(
                        "server_id" to currentId,
                        "error" to "no_internet",
                    ),
                )
            }
            // Seeded with the current server so candidate selection can leave it out.
            val failed = mutableSetOf(currentId)
            val ordered = TunnelDiagnostics.selectBackupCandidates(
                root.getJSONArray("servers"),
                failed,
            )
            val singboxCfg = root.getJSONObject("singbox")
            // The failing core is shut down before backups start, and any close error is ignored.
            runCatching { service.core?.close() }
            service.core = null

            var recovered = false
            for (backup in ordered) {
                if (gen != service.generation.get()) return
                val bid = backup.optInt("id", 0)
                val backupName = backup.getString("name")
                // A blank or missing tag falls back to the name: tag "" with name "Tokyo" uses
                // "Tokyo" as the outbound tag.
                val tag = backup.optString("tag").ifBlank { backupName }
                failed.add(bid)
                MiroTiaService.state.value = TunnelState(
                    "Verifying",
                    backupName,
                    null,
                    null,
                    null,
                    null,
                    if (bid > 0) bid else null,
                    null,
                    MiroTiaService.nextSeq(),
                )
                val c = NativeCore(service, excludedApps)
                service.core = c
                // Any exception from patching or starting the config counts as a start failure and
                // is recorded as "other".
                val started = runCatching { c.start(ConfigPatcher.prepare(singboxCfg, tag)) }.isSuccess
                if (!started) {
                    runCatching { c.close() }
                    service.core = null
                    if (bid > 0) {
                        failovers.add(mapOf("server_id" to bid, "error" to "other"))
                    }
                    continue
                }
                // Gives the new core a moment before verifying it.
                delay(400)
                val v = service.verify()
                // If a newer session began during verify, this core is closed and state is left
                // alone.
                if (gen != service.generation.get()) {
                    runCatching { c.close() }
                    return
                }
                if (v.first != null) {
                    service.recordDiagnostic(vault, "Failover succeeded on server #$bid (${v.first}ms)")
                    // The failovers list is copied, so later edits don't reach the published
                    // state.
                    MiroTiaService.state.value = TunnelState(
                        "Connected", backupName, v.first, null,
                        SystemClock.elapsedRealtime(), null,
                        if (bid > 0) bid else null,
                        failovers.toList(), MiroTiaService.nextSeq(),
                    )
                    service.getSystemService(NotificationManager::class.java)
                        .notify(1, notification.setContentText("Connected · $backupName").build())
                    // The new server becomes current, so a later blackhole excludes and reports
                    // it.
                    currentId = bid
                    currentName = backupName
                    recovered = true
                    break
                }
                runCatching { c.close() }
                service.core = null
                // A failed verify is classified using verify's second value and a direct TCP check
                // to the outbound's host and port. Both values are null when no endpoint is found.
                val endpoint = TunnelDiagnostics.extractOutboundEndpoint(singboxCfg, tag)
                val entry = endpoint?.let { (host, port) -> service.checkDirectEntryTcp(host, port) }
                val classification = TunnelDiagnostics.classifyVerificationFailure(
                    v.second,
                    entry?.first,
                    entry?.second,
                )
                if (bid > 0) {
                    failovers.add(mapOf("server_id" to bid, "error" to classification))
                }
            }
            // Resumes monitoring on the recovered server.
            if (recovered) continue

            if (gen != service.generation.get()) return
            // Every candidate failed, or there were none. Failed state names the last working
            // server, not the backups tried.
            service.cancelWatchdog()
            MiroTiaService.state.value = TunnelState(
                "Failed",
                currentName,
                null,
                "Connection lost internet access. Please select another location.",
                null,
                "no_internet",
                if (currentId > 0) currentId else null,
                failovers.toList(),
                MiroTiaService.nextSeq(),
            )
            // Removes the notification along with foreground status, then stops the service.
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
            service.stopSelf()
            return
        }
    }
}
