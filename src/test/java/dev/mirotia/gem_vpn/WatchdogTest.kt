/*
 * Checks, under Robolectric, how a connection to server "A" that has lost internet reacts to a
 * network change: with a working backup it reconnects through "B", and with none it ends Failed
 * with no service. Each test starts connected to "A" and closes the device afterwards.
 */
package dev.mirotia.gem_vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
  private val device = Device {}

  @Before fun connect() {
    ProbeServer.set("ok")
    device.connect()
    assertEquals("A", state().serverName)
  }

  @After fun close() = device.close()

  @Test fun deadTunnelFailsOverToABackup() {
    // The quick probe (2 requests) and the full verify (2 x 3) fail; the backup's verify passes.
    ProbeServer.set("wrong", 8)
    device.network("wifi")
    device.wait(20_000) { state().serverName == "B" && state().phase == "Connected" }
    assertEquals("Connected", state().phase)
    // Exactly one failure is recorded: server 1 with no_internet. The backup adds no entry.
    assertEquals(listOf(mapOf("server_id" to 1, "error" to "no_internet")), state().results)
    assertTrue(device.events.any { it["phase"] == "Verifying" && it["server"] == "B" })
  }

  @Test fun noWorkingBackupEndsFailed() {
    ProbeServer.set("down")
    device.network("wifi")
    // Ends once no service remains, after which the phase and message it left are checked.
    device.wait(20_000) { device.service == null }
    assertEquals("Failed", state().phase)
    assertEquals("Connection lost internet access. Please select another location.", state().message)
    assertNull(device.service)
  }
}
