package dev.mirotia.gem_vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** A two-server envelope: A's tag is firstTag, B's is "b"; the entry points refuse connections. */
fun twoServers(firstTag: String = "a") = JSONObject(
  """{"available":true,"servers":[{"id":1,"name":"A","tag":"$firstTag"},{"id":2,"name":"B","tag":"b"}],
  "singbox":{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"mtu":9000}],"outbounds":[
  {"type":"selector","tag":"proxy","default":"a"},{"tag":"a","server":"127.0.0.1","server_port":9},
  {"tag":"b","server":"127.0.0.1","server_port":9}]}}""",
)

/**
 * Gives consent, starts server 1 with the envelope as rawConfiguration, grants permission, then
 * waits up to 20 s of real time for Connected or Failed. It returns the vpn.start answer.
 */
fun Device.connect(envelope: JSONObject = twoServers()): Device.Answer {
  call("vpn.consent", mapOf("accepted" to true))
  val answer = call(
    "vpn.start",
    mapOf("configuration" to "{}", "serverID" to 1, "server" to "A", "rawConfiguration" to Device.plain(envelope)),
  )
  permission(true)
  wait(20_000) { state().phase in setOf("Connected", "Failed") }
  return answer
}

/**
 * The latest TunnelState published by MiroTiaService, shared by the whole process.
 */
fun state() = MiroTiaService.state.value

@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
  /**
   * Printed lines are dropped in these tests.
   */
  private val device = Device {}

  @After fun close() = device.close()

  /**
   * Reads notification 1 of the running service; it throws when no service is running.
   */
  private fun notificationText() = shadowOf(device.service!!.get().getSystemService(NotificationManager::class.java))
    .getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString()

  /**
   * Without consent, vpn.start fails and no service starts. Even a service started directly with a
   * config stops itself, and the state stays Disconnected.
   */
  @Test fun consentGuardsTheTunnel() {
    assertEquals(false, device.call("vpn.consent.status").value)
    assertEquals("GEM_NATIVE", device.call("vpn.start", mapOf("configuration" to "{}", "serverID" to 1, "server" to "A")).code)
    assertNull(device.service)
    device.app.startService(Intent(device.app, MiroTiaService::class.java).putExtra("config", twoServers().toString()))
    device.wait(5_000) { device.service == null }
    assertNull(device.service)
    assertEquals("Disconnected", state().phase)
    device.call("vpn.consent", mapOf("accepted" to true))
    assertEquals(true, device.call("vpn.consent.status").value)
  }

  @Test fun startWaitsForThePermissionScreen() {
    ProbeServer.set("ok")
    device.call("vpn.consent", mapOf("accepted" to true))
    val proxy = """{"inbounds":[{"type":"tun","address":"172.19.0.1/30"}],"outbounds":[{"tag":"proxy","default":"de"},{"tag":"de"}]}"""
    val args = mapOf("configuration" to proxy, "serverID" to 7, "server" to "Frankfurt")
    // The first start waits on the permission screen, and a second start while the screen is open
    // fails at once. Declining answers the first start with VPN_PERMISSION.
    val declined = device.call("vpn.start", args)
    assertEquals("GEM_NATIVE", device.call("vpn.start", args).code)
    device.permission(false)
    assertEquals("VPN_PERMISSION", declined.code)
    assertNull(device.service)

    val granted = device.call("vpn.start", args)
    // The answer is held back until the permission is granted.
    assertFalse(granted.done)
    device.permission(true)
    assertTrue(granted.done)
    device.wait(20_000) { state().phase == "Connected" }
    assertEquals(7, state().serverId)
    assertEquals("Frankfurt", state().serverName)
    // The vault keeps the last server id as the string "7".
    assertEquals("7", device.call("vault.read", mapOf("key" to "vpn.last_server")).value)

    device.call("vpn.stop")
    device.wait(5_000) { device.service == null }
    // The user took the VPN permission back, so the screen opens again.
    ShadowVpnService.setPrepareResult(Intent())
    // Destroying the activity while the permission screen is open answers the pending start with
    // CANCELLED.
    val cancelled = device.call("vpn.start", args)
    device.screen.destroy()
    assertEquals("CANCELLED", cancelled.code)
  }

  @Test fun connectFailsOverToTheNextServer() {
    ProbeServer.set("ok")
    device.install("org.example.maps", "Maps")
    // Of the two excluded packages, only the installed one must reach the builder.
    device.call("vault.write", mapOf("key" to "vpn.excluded_apps", "value" to """["org.example.maps","not.installed"]"""))
    val old = (1..800).joinToString("\n") { "old line $it" }
    device.call("vault.write", mapOf("key" to "diagnostics.log", "value" to old))
    // A's tag "missing" makes server 1 fail with the default kind "other", and B then connects.
    // The successful start answers with null.
    assertNull(device.connect(twoServers(firstTag = "missing")).value)

    assertEquals("Connected", state().phase)
    assertEquals(2, state().serverId)
    assertEquals(listOf(mapOf("server_id" to 1, "error" to "other")), state().results)
    assertEquals("Connected · B", notificationText())
    val tun = ShadowVpnBuilder.calls
    // The builder gets mtu 1420 although the envelope's tun inbound says 9000, plus default routes
    // for both IPv4 and IPv6.
    assertTrue(tun.containsAll(listOf("mtu 1420", "route 0.0.0.0/0", "route ::/0", "disallowed org.example.maps")))
    assertFalse("disallowed not.installed" in tun)

    val status = device.call("vpn.status").value as Map<*, *>
    // vpn.status must equal the last tunnel event except connectedAt, which must be a wall-clock
    // time within a minute of now.
    assertEquals(device.events.last() - "connectedAt", status - "connectedAt")
    assertTrue(Math.abs(System.currentTimeMillis() - status["connectedAt"] as Long) < 60_000)

    val log = device.call("diagnostics.logs").value as String
    assertTrue(log.length < 8192 && !log.contains("old line 1\n") && log.startsWith("old line"))
    assertTrue(log.contains("Starting tunnel for server #1") && log.contains("on server #2"))

    // Withdrawing consent stops a running tunnel.
    device.call("vpn.consent", mapOf("accepted" to false))
    device.wait(5_000) { device.service == null }
    assertEquals("Disconnected", state().phase)
  }

  @Test fun everyServerFailingEndsFailed() {
    // No probe server runs here, so both servers fail in order. The expected kind is "refused",
    // and the service then stops itself.
    device.connect()
    assertEquals("Failed", state().phase)
    assertEquals("The tunnel started, but internet verification failed.", state().message)
    assertEquals("refused", state().failureKind)
    assertEquals(listOf(1, 2), state().results!!.map { it["server_id"] })
    device.wait(5_000) { device.service == null }
    assertNull(device.service)
    assertTrue((device.call("diagnostics.logs").value as String).contains("Verification failed (refused) on server #2"))
  }

  @Test fun inactiveOrExpiredSubscriptionsDoNotConnect() {
    // Both an unavailable subscription and expired_at 1, long past in epoch seconds, must fail
    // before any builder call. The calls list is cleared only when the Device is created, so it
    // must still be empty on the second iteration.
    for (envelope in listOf(twoServers().put("available", false), twoServers().put("expired_at", 1))) {
      device.connect(envelope)
      assertEquals("Failed", state().phase)
      assertEquals("Connection settings could not be loaded. Refresh and try again.", state().message)
      assertTrue(ShadowVpnBuilder.calls.isEmpty())
      device.wait(5_000) { device.service == null }
    }
  }

  @Test fun restartTakesTheStoredConfiguration() {
    ProbeServer.set("ok")
    device.call("vpn.consent", mapOf("accepted" to true))
    // expired_at is in epoch seconds: an hour from now has not expired.
    val envelope = twoServers().put("expired_at", System.currentTimeMillis() / 1000 + 3600)
    // The stored configuration wraps the envelope under "raw". Together with vpn.last_server "2",
    // a restart with no intent must connect to B.
    device.call("vault.write", mapOf("key" to "configuration", "value" to JSONObject().put("raw", envelope).toString()))
    device.call("vault.write", mapOf("key" to "vpn.last_server", "value" to "2"))
    device.restart()
    device.wait(20_000) { state().phase == "Connected" }
    assertEquals("B", state().serverName)
  }

  @Test fun stopDisconnectAndRevokeEndTheTunnel() {
    ProbeServer.set("ok")
    // The same Device is reused across the three iterations: connect, end the tunnel by vpn.stop,
    // the notification's Disconnect action or onRevoke, then wait for the service to go and expect
    // Disconnected.
    for (end in listOf({ device.call("vpn.stop") }, device::disconnect, device::revoke)) {
      device.connect()
      assertEquals("Connected", state().phase)
      end()
      device.wait(5_000) { device.service == null }
      assertNull(device.service)
      assertEquals("Disconnected", state().phase)
    }
  }
}
