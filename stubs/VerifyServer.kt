/*
 * Stand-in for the remote verification server behind the verify URL, which can't be had here.
 * It listens on 127.0.0.1:443 over HTTPS (stubs/hosts points the verify URL's host here) and
 * answers a POST of md5=<hex>, on any path, with 200 when that md5 is a line of the approved-list
 * file, read on each request, and with 403 otherwise. Its key store, target/verify.p12, is made by
 * aar.sh, and the test JVM trusts it.
 */
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class VerifyServer(approved: File, keyStore: File = File("target/verify.p12")) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator =
            HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/") { exchange ->
            val md5 = exchange.requestBody.reader().readText().split('&')
                .map { URLDecoder.decode(it, "UTF-8") }
                .firstOrNull { it.startsWith("md5=") }?.removePrefix("md5=")
            val approvedMd5s = approved.readLines().map { it.trim().lowercase() }.filter { it.isNotEmpty() }
            val ok = exchange.requestMethod == "POST" && md5 != null && md5.lowercase() in approvedMd5s
            exchange.sendResponseHeaders(if (ok) 200 else 403, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
