/*
 * All probe tasks share one CompletableDeferred, winner. A probe whose status and marker match
 * completes it with its latency. A launched watcher waits for every task and, if none passed,
 * completes it with a failure reason. The caller suspends on winner, then cancels the probes still
 * pending.
 */
package dev.mirotia.gem_vpn

import android.os.SystemClock
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

// Runs all probes in parallel; the first successful probe wins.
// Returns (latencyMs, errorReason) — errorReason null on success.
internal suspend fun CoroutineScope.verifyProbes(client: OkHttpClient): Pair<Int?, String?> {
    val winner = CompletableDeferred<Pair<Int?, String?>>()
    val tasks = MiroTiaService.PROBES.map { (url, expectedStatus, marker) ->
        async(Dispatchers.IO) {
            val t0 = SystemClock.elapsedRealtime()
            // The more specific IOException subclasses are caught before IOException itself, so
            // each keeps its own reason.
            try {
                client.newCall(
                    Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .build(),
                ).execute().use { resp ->
                    val bodyOk = marker == null || resp.body?.string()?.contains(marker) == true
                    if (resp.code == expectedStatus && bodyOk) {
                        // The value is clamped so that a response under a millisecond reports 1,
                        // never 0.
                        val ms = (SystemClock.elapsedRealtime() - t0)
                            .toInt().coerceAtLeast(1)
                        // Only the first complete call takes effect, so later successes leave the
                        // first latency in place.
                        winner.complete(ms to null)
                        ms to null
                    } else {
                        // Unexpected HTTP status or body is reported as no_internet.
                        null to "no_internet"
                    }
                }
            } catch (_: SocketTimeoutException) { null to "timeout" }
              catch (_: UnknownHostException) { null to "dns" }
              catch (_: SSLException) { null to "tls" }
              catch (_: ConnectException) { null to "refused" }
              catch (e: IOException) {
                // Other IO errors are matched case-insensitively, so a message such as "Connection
                // reset by peer" gives "reset".
                null to (if (e.message?.contains("reset", true) == true) "reset" else "other")
            } catch (_: Exception) { null to "other" }
        }
    }
    launch {
        val results = tasks.awaitAll()
        if (!winner.isCompleted) {
            // Pick the most informative error: prefer no_internet,
            // else first non-null reason, else timeout.
            val reasons = results.mapNotNull { it.second }
            // For example, [timeout, no_internet] gives no_internet and [dns, tls] gives dns. An
            // empty PROBES list gives timeout.
            val reason = reasons.firstOrNull { it == "no_internet" }
                ?: reasons.firstOrNull()
                ?: "timeout"
            winner.complete(null to reason)
        }
    }
    val result = winner.await()
    tasks.forEach { it.cancel() }
    return result
}
