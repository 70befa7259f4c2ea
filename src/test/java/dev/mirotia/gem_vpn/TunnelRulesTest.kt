/*
 * Plain JVM tests, with no Robolectric runner, of how TunnelDiagnostics orders servers, finds an
 * outbound's endpoint and names a failure, and of ConfigPatcher patching a copy. The servers and
 * singbox fixtures are built anew for each test instance.
 */
package dev.mirotia.gem_vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TunnelRulesTest {
  private val servers = JSONArray("""[{"id":1,"name":"A"},{"id":2,"name":"B"},{"id":3,"name":"C"}]""")
  private val singbox = JSONObject(
    """{"outbounds":[{"type":"selector","tag":"proxy","default":"a"},{"tag":"a","server":"a.example","server_port":443},{"tag":"direct"}]}""",
  )

  @Test fun candidatesPutTheSelectedServerFirstAndSkipFailedOnes() {
    // sortedBy is stable, so only B moves ahead and A and C keep their order. No server has id 9,
    // so the second list is unchanged.
    assertEquals(listOf("B", "A", "C"), TunnelDiagnostics.selectInitialCandidates(servers, 2).map { it.getString("name") })
    assertEquals(listOf("A", "B", "C"), TunnelDiagnostics.selectInitialCandidates(servers, 9).map { it.getString("name") })
    assertEquals(listOf("A", "C"), TunnelDiagnostics.selectBackupCandidates(servers, setOf(2)).map { it.getString("name") })
  }

  @Test fun endpointIsTheTaggedOutboundsServer() {
    assertEquals("a.example" to 443, TunnelDiagnostics.extractOutboundEndpoint(singbox, "a"))
    // "direct" has no server or port, and "missing" has no outbound at all, so both give null.
    assertNull(TunnelDiagnostics.extractOutboundEndpoint(singbox, "direct"))
    assertNull(TunnelDiagnostics.extractOutboundEndpoint(singbox, "missing"))
  }

  @Test fun failureIsTheDirectErrorOnlyWhenTheEntryIsUnreachable() {
    // Cases: directOk false gives the direct error "dns"; a reachable entry gives the verify
    // error; a null directOk falls back to the verify error; with nothing known, the result is
    // "other".
    assertEquals("dns", TunnelDiagnostics.classifyVerificationFailure("timeout", false, "dns"))
    assertEquals("timeout", TunnelDiagnostics.classifyVerificationFailure("timeout", true, null))
    assertEquals("tls", TunnelDiagnostics.classifyVerificationFailure("tls", null, null))
    assertEquals("other", TunnelDiagnostics.classifyVerificationFailure(null, null, null))
  }

  @Test fun patchedDocumentSelectsTheTagAndLeavesTheTemplateAlone() {
    // The snapshot is compared afterwards to show that prepare changed only its copy.
    val before = singbox.toString()
    val patched = JSONObject(ConfigPatcher.prepare(singbox, "direct"))
    assertEquals("direct", patched.getJSONArray("outbounds").getJSONObject(0).getString("default"))
    assertEquals(before, singbox.toString())
  }
}
