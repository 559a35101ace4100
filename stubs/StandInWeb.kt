// Stand-in for the Weibo, t.cn and miaopai web servers, which can't be reached from this machine.
// An HTTP proxy on loopback that answers every host, plain or through a CONNECT tunnel in TLS,
// from the file site/<host><path>, plus ?<query> when the link has one.
package stubs

import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class StandInWeb(private val site: File) {
    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("StandInWeb CA").build()
    private val contexts = ConcurrentHashMap<String, SSLContext>()
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    // Points this JVM's proxies and trust store at the stand-in
    fun point() {
        val store = File.createTempFile("stand-in-ca", ".p12").apply { deleteOnExit() }
        val password = "stand-in"
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ca", ca.certificate)
            store.outputStream().use { store(it, password.toCharArray()) }
        }
        for (scheme in listOf("http", "https")) {
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", server.localPort.toString())
        }
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", password)
    }

    private fun serve(socket: Socket) {
        val (method, target) = readRequest(socket.getInputStream())
        if (method != "CONNECT") return answer(socket.getOutputStream(), target.substringAfter("://"))

        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val host = target.substringBefore(":")
        val context = contexts.computeIfAbsent(host) {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName(host).signedBy(ca).build()
            HandshakeCertificates.Builder().heldCertificate(certificate, ca.certificate).build().sslContext()
        }
        (context.socketFactory.createSocket(socket, host, socket.port, true) as SSLSocket).use {
            it.useClientMode = false
            answer(it.outputStream, host + readRequest(it.inputStream.buffered())[1])
        }
    }

    // The request line's method and target, its headers read past
    private fun readRequest(input: InputStream): List<String> {
        val request = input.readLine().split(" ")
        while (input.readLine().isNotEmpty()) continue
        return request
    }

    private fun InputStream.readLine(): String {
        val line = StringBuilder()
        while (true) {
            val c = read()
            if (c == -1 || c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun answer(output: OutputStream, hostAndPath: String) {
        val file = File(site, hostAndPath)
        val body = if (file.isFile) file.readBytes() else null
        val location = body?.let { String(it).lineSequence().first() }?.takeIf { it.startsWith("Location: ") }
        val (head, content) = when {
            body == null -> "404 Not Found\r\n" to ByteArray(0)
            location != null -> "302 Found\r\n$location\r\n" to ByteArray(0)
            else -> "200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" to body
        }
        // Every request gets one answer and then the connection is closed, where HTTP/1.1 servers
        // keep connections open by default; the method is never looked at, so even HEAD gets a
        // body.
        output.write("HTTP/1.1 ${head}Content-Length: ${content.size}\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(content)
        output.flush()
    }
}
