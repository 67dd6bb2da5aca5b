/*
 * Runs a loopback HTTP or HTTPS server for tests that download files: a test fills files by path,
 * reads back requests, and may set gate to hold every answer. For HTTPS, one lazily built
 * SSLContext in the companion serves the server and becomes the process-wide default for
 * HttpsURLConnection until close puts the previous factory back. A server should therefore be
 * closed before another HTTPS one is opened.
 */
package com.obtarix

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * This machine's own HTTP(S) server for a test: serves [files] by path, answers `Range: bytes=N-`
 * with 206, and records each request as "path range". An HTTPS server's certificate is made here
 * and trusted only until [close].
 */
class LocalServer(https: Boolean = false) : AutoCloseable {
  val files = ConcurrentHashMap<String, ByteArray>()
  val requests = CopyOnWriteArrayList<String>()
  /** When set, each request waits for it before answering. */
  @Volatile var gate: CountDownLatch? = null

  /**
   * Port 0 lets the OS pick a free port, which base then reads back from the bound address.
   */
  private val server: HttpServer = if (https) HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    .apply { httpsConfigurator = HttpsConfigurator(tls) } else HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  /**
   * This is captured before init swaps in the test factory, so close can restore the factory that
   * was in place.
   */
  private val oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
  val base = "${if (https) "https" else "http"}://127.0.0.1:${server.address.port}"

  init {
    if (https) HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    server.createContext("/") { ex ->
      val range = ex.requestHeaders.getFirst("Range")
      // With no Range header the trailing space is trimmed away, so a plain request is logged as
      // just its path.
      requests += "${ex.requestURI.path} ${range ?: ""}".trim()
      // This waits after the request is recorded, so a test can see a request arrive while its
      // answer is still held back.
      gate?.await()
      val body = files[ex.requestURI.path]
      // Only the open-ended form is parsed. For a 10-byte file, "bytes=4-" gives from 4 and a 206
      // with the last 6 bytes; no header or "bytes=0-" gives 0 and a full 200.
      val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toIntOrNull() ?: 0
      when {
        body == null -> ex.sendResponseHeaders(404, -1)
        from > 0 -> ex.sendResponseHeaders(206, (body.size - from).toLong()).also { ex.responseBody.write(body, from, body.size - from) }
        else -> ex.sendResponseHeaders(200, body.size.toLong()).also { ex.responseBody.write(body) }
      }
      ex.close()
    }
    server.start()
  }

  override fun close() {
    server.stop(0)
    HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory)
  }

  companion object {
    /** A self-signed certificate for 127.0.0.1 and models.myqcloud.com, made by the JDK's keytool. */
    private val tls: SSLContext by lazy {
      // Only the unique temporary name is kept; the file is removed so keytool writes a new PKCS12
      // keystore at that path.
      val file = File.createTempFile("local-server", ".p12").apply { delete(); deleteOnExit() }
      val keytool = File(System.getProperty("java.home"), "bin/keytool").path
      ProcessBuilder(keytool, "-genkeypair", "-alias", "local", "-keyalg", "EC", "-validity", "2",
        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:models.myqcloud.com",
        "-storetype", "PKCS12", "-keystore", file.path, "-storepass", "changeit").inheritIO().start().waitFor()
      val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
      SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(store, "changeit".toCharArray()) }.keyManagers,
          TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
      }
    }
  }
}
