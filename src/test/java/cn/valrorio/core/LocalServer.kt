package cn.valrorio.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test helper: a JDK HttpServer on 127.0.0.1 that answers each path with the status and body a
 * test sets, counts hits and keeps the last request body. It points the app at itself through the
 * valrorio.server setting while open.
 */
class LocalServer : AutoCloseable {
    val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    val bodies = ConcurrentHashMap<String, String>()
    private val hitCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The body is kept before the hit is counted, so a test that waits for the hit reads this body.
            bodies[path] = exchange.requestBody.readBytes().decodeToString()
            hitCounts.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val (code, text) = replies[path] ?: (404 to "")
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        System.setProperty("valrorio.server", "http://127.0.0.1:${server.address.port}/")
    }

    fun hits(path: String): Int = hitCounts[path]?.get() ?: 0

    override fun close() {
        server.stop(0)
        System.clearProperty("valrorio.server")
    }
}
