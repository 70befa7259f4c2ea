/*
 * Checks the platform channel's methods that do not start the tunnel, each through a fresh Device
 * that builds MainActivity on Robolectric and pumps the main looper after every call. Every line
 * the Device prints is collected in shown, so tests can check what the device showed, such as
 * started activities. Results are read from Device.Answer: value on success, code on an error or
 * notImplemented. The After hook closes the Device, ending any service and taking the probe server
 * down.
 */
package dev.mirotia.gem_vpn

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.WindowManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
  private val shown = mutableListOf<String>()
  /**
   * Device's print is routed into shown instead of standard output.
   */
  private val device = Device { shown += it }

  @After fun close() = device.close()

  /**
   * Only for successful calls: a failed call leaves value null, and the cast then throws.
   */
  private fun map(answer: Device.Answer) = answer.value as Map<*, *>

  /**
   * The device id must match across two calls. The network name follows the active network's
   * capabilities, and it becomes "none" once no network is active.
   */
  @Test fun deviceContextKeepsItsIdAndNamesTheNetwork() {
    val first = map(device.call("device.context"))
    assertEquals(first["device_id"], map(device.call("device.context"))["device_id"])
    assertEquals("android", first["platform"])
    assertEquals("1.0.1", first["app_version"])
    val cm = device.app.getSystemService(ConnectivityManager::class.java)
    // The capabilities carry both cellular and Wi-Fi transports, so the expected "wifi" means
    // Wi-Fi is reported when both are present.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, Device.capabilities(NetworkCapabilities.TRANSPORT_CELLULAR).apply {
      shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    assertEquals("wifi", map(device.call("device.context"))["network"])
    // "none" matches no kind in Device.network, so the active network info is cleared.
    device.network("none")
    assertEquals("none", map(device.call("device.context"))["network"])
  }

  @Test fun appInfoReportsTheManifestVersion() {
    val info = map(device.call("app.info"))
    assertEquals("1.0.1", info["version"])
    assertEquals(1L, info["build"])
    assertEquals("dev.mirotia.gem_vpn", info["package_id"])
  }

  /**
   * There are three cases: an untouched secret is cleared, the user's own later clip is kept, and
   * the secret is still cleared while the app is in the background.
   */
  @Test fun secretIsClearedAfterAMinuteUnlessReplaced() {
    val clipboard = device.app.getSystemService(ClipboardManager::class.java)
    device.call("clipboard.secret", mapOf("value" to "s3cret"))
    assertEquals("s3cret", clipboard.primaryClip!!.getItemAt(0).text)
    assertTrue(clipboard.primaryClip!!.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
    // 61 seconds of looper time passes the one-minute deadline.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertNull(clipboard.primaryClip)

    device.call("clipboard.secret", mapOf("value" to "s3cret"))
    clipboard.setPrimaryClip(ClipData.newPlainText("note", "mine"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertEquals("mine", clipboard.primaryClip!!.getItemAt(0).text)

    // The user switches to another app before the minute is over.
    device.call("clipboard.secret", mapOf("value" to "s3cret"))
    // With focus off, ShadowFocusClipboard hides the clip from the app, but the secret must still
    // be gone once focus returns.
    device.focus(false)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    device.focus(true)
    assertNull(clipboard.primaryClip)
  }

  @Test fun onlyHttpsLinksOpen() {
    // A plain http link fails with GEM_NATIVE and starts nothing. Only the https link starts a
    // VIEW activity, which Device.show prints with its data.
    assertEquals("GEM_NATIVE", device.call("open.url", mapOf("url" to "http://example.org")).code)
    device.call("open.url", mapOf("url" to "https://example.org"))
    assertEquals(listOf("activity ${Intent.ACTION_VIEW} https://example.org"), shown.filter { it.startsWith("activity") })
  }

  @Test fun captureProtectionFollowsTheFlag() {
    val flags = { device.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE }
    device.call("privacy.capture", mapOf("protected" to true))
    assertNotEquals(0, flags())
    // With no arguments, protection is turned off, so a missing "protected" counts as false.
    device.call("privacy.capture")
    assertEquals(0, flags())
  }

  @Test fun vaultStoresReadsAndRemoves() {
    device.call("vault.write", mapOf("key" to "k", "value" to "v"))
    assertEquals("v", device.call("vault.read", mapOf("key" to "k")).value)
    // Writing a null value removes the key, and a read without a key fails with GEM_NATIVE.
    device.call("vault.write", mapOf("key" to "k", "value" to null))
    assertNull(device.call("vault.read", mapOf("key" to "k")).value)
    assertEquals("GEM_NATIVE", device.call("vault.read").code)
  }

  @Test fun appsAreOtherLaunchableOnesSortedByName() {
    // The apps are installed in reverse order, so the expected order comes from sorting by label,
    // not from the install order.
    device.install("org.example.b", "beta")
    device.install("org.example.a", "Alpha")
    val apps = device.call("vpn.apps").value as List<*>
    assertEquals(listOf("Alpha", "beta"), apps.map { (it as Map<*, *>)["name"] })
  }

  @Test fun unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", device.call("no.such.method").code)
  }
}
