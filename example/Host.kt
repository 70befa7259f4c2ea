/*
 * The start: `mvn -q test -Dtest=Host -Dcalls=FILE` plays the steps in FILE, one JSON object a line,
 * against the app on its Robolectric host (see Device.kt and README.md).
 */
package dev.mirotia.gem_vpn

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Host {
  @Test fun run() {
    val device = Device()
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      val step = JSONObject(line)
      when {
        step.has("call") -> device.call(step.getString("call"), step.optJSONObject("args")?.let(Device::plain))
        step.has("permission") -> device.permission(step.getBoolean("permission"))
        step.has("wait") -> device.wait(step.getLong("wait"))
        step.has("app") -> device.install(step.getString("app"), step.getString("label"))
        step.has("focus") -> device.focus(step.getBoolean("focus"))
        step.has("network") -> device.network(step.getString("network"))
        step.has("disconnect") -> device.disconnect()
        step.has("revoke") -> device.revoke()
        step.has("restart") -> device.restart()
        step.has("probes") -> ProbeServer.set(step.getString("probes"), step.optInt("count", Int.MAX_VALUE))
        else -> println("unknown step $line")
      }
    }
    device.close()
  }
}
