package dev.mirotia.gem_vpn

import org.json.JSONArray
import org.json.JSONObject

internal object TunnelDiagnostics {
  private fun objects(items: JSONArray) = (0 until items.length()).map(items::getJSONObject)

  /** The server whose "id" is selectedId first, then the others in their listed order. */
  fun selectInitialCandidates(servers: JSONArray, selectedId: Int): List<JSONObject> =
    objects(servers).sortedBy { it.optInt("id", 0) != selectedId }

  /** The servers whose "id" has not failed yet, in their listed order. */
  fun selectBackupCandidates(servers: JSONArray, failedIds: Set<Int>): List<JSONObject> =
    objects(servers).filter { it.optInt("id", 0) !in failedIds }

  /** The "server" and "server_port" of the outbound tagged tag, or null when it has none. */
  fun extractOutboundEndpoint(singbox: JSONObject, tag: String): Pair<String, Int>? {
    val outbound = objects(singbox.optJSONArray("outbounds") ?: JSONArray())
      .firstOrNull { it.optString("tag") == tag } ?: return null
    val host = outbound.optString("server")
    val port = outbound.optInt("server_port", 0)
    return if (host.isBlank() || port <= 0) null else host to port
  }

  /**
   * The direct check's error when the entry point is unreachable, else the verification's own
   * error, else "other".
   */
  fun classifyVerificationFailure(verifyError: String?, directOk: Boolean?, directError: String?): String =
    directError?.takeIf { directOk == false } ?: verifyError ?: "other"
}
