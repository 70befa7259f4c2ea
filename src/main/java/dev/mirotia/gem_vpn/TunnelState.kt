package dev.mirotia.gem_vpn

/**
 * One published tunnel status. The default is the Disconnected state; seq orders the states, and
 * results lists the servers that failed on the way, as maps of "server_id" and "error".
 */
data class TunnelState(
  val phase: String = "Disconnected",
  val serverName: String? = null,
  val latencyMs: Int? = null,
  val message: String? = null,
  val connectedAtRealtime: Long? = null,
  val failureKind: String? = null,
  val serverId: Int? = null,
  val results: List<Map<String, Any>>? = null,
  val seq: Int = 0,
)
