/*
 * The local HTTPS server that plays the three probe hosts: example/probe-hosts points their names at
 * this machine and the test JVM trusts the key made in target/probe.p12 (see pom.xml). It listens on
 * 127.0.0.1:443, so it needs root.
 */
package dev.mirotia.gem_vpn

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object ProbeServer {
  private var server: HttpsServer? = null
  private var wrongLeft = 0

  /**
   * "ok": answers as the probe hosts do; "wrong": answers the next count requests as a captive
   * portal would, then as "ok"; "down": listens no more.
   */
  @Synchronized fun set(mode: String, count: Int = Int.MAX_VALUE) {
    wrongLeft = if (mode == "wrong") count else 0
    if (mode == "down") { server?.stop(0); server = null } else if (server == null) server = start()
  }

  @Synchronized private fun wrong() = wrongLeft > 0 && wrongLeft-- > 0

  private fun start(): HttpsServer {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12")
    FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
    val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
    val tls = SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(tls)
      executor = Executors.newCachedThreadPool()
      createContext("/") { exchange ->
        val body = when {
          wrong() -> "<html>Sign in to this network</html>"
          exchange.requestURI.path == "/generate_204" -> null
          else -> "<HTML><BODY>Success</BODY></HTML>"
        }?.toByteArray()
        exchange.sendResponseHeaders(if (body == null) 204 else 200, body?.size?.toLong() ?: -1)
        body?.let(exchange.responseBody::write)
        exchange.close()
      }
      start()
    }
  }
}
