/*
 * Tests httpManager against a LocalServer that points the valrorio.server property at itself. The
 * tests cover reading an AES-encrypted reply, a plain reply, and the encrypted form that a post
 * sends, the short window in which a repeated get is answered from cache, and how HTTP errors
 * differ from refused connections.
 */
package cn.valrorio.core

import cn.valrorio.core.services.SecurityService
import cn.valrorio.core.services.httpManager
import java.net.ServerSocket
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// core sits below the app's Entry, so it runs under a plain Application
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HttpManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own server. tearDown stops
     * it and clears the property.
     */
    private val server = LocalServer()

    @After
    fun tearDown() = server.close()

    @Test
    fun getDecryptsReplyAndCopiesStatusToCode() = runBlocking {
        server.replies["/app/user/info"] = 200 to SecurityService.aesEncrypt("""{"status":200,"data":{"name":"Li"}}""")
        // The reply is decrypted and its "status" is copied to "code". "data" stays a JSONObject.
        val result: Map<String, Any?> = httpManager.get("app/user/info")
        assertEquals(200, result["code"])
        assertEquals("Li", (result["data"] as JSONObject).getString("name"))
    }

    @Test
    fun postSendsEncryptedFormAndReadsPlainReply() = runBlocking {
        server.replies["/app/bill/save"] = 200 to """{"code":200,"msg":"ok"}"""
        val result: Map<String, Any?> = httpManager.post("app/bill/save", mapOf("id" to 7))
        assertEquals("ok", result["msg"])
        val sent = server.bodies.getValue("/app/bill/save")
        assertTrue(sent.startsWith("data="))
        // The body is "data=" followed by the URL-encoded AES ciphertext of the map as JSON:
        // {"id":7}.
        assertEquals("""{"id":7}""", SecurityService.aesDecrypt(URLDecoder.decode(sent.removePrefix("data="), "UTF-8")))
    }

    @Test
    fun getWithinGuardWindowIsAnsweredFromCacheButPostAlwaysGoesOut() = runBlocking {
        server.replies["/v2/shop/guard"] = 200 to """{"code":200}"""
        val first: Any = httpManager.get("v2/shop/guard")
        // Within the guard window, the same object comes back and the server sees one hit.
        assertSame(first, httpManager.get<Any>("v2/shop/guard"))
        assertEquals(1, server.hits("/v2/shop/guard"))
        // After 600 ms the window has passed, so the next get reaches the server.
        Thread.sleep(600)
        httpManager.get<Any>("v2/shop/guard")
        assertEquals(2, server.hits("/v2/shop/guard"))
        httpManager.post<Any>("v2/shop/guard")
        httpManager.post<Any>("v2/shop/guard")
        // Posts skip the cache, so the two posts add two hits, for a total of 4.
        assertEquals(4, server.hits("/v2/shop/guard"))
    }

    @Test
    fun httpErrorFailsAtOnceButConnectionFailureIsRetriedAfterDelay() {
        server.replies["/app/fail"] = 500 to ""
        // A 500 reply throws after a single hit, with no retry.
        assertThrows(RuntimeException::class.java) { runBlocking { httpManager.get<Any>("app/fail") } }
        assertEquals(1, server.hits("/app/fail"))

        // Binding port 0 and closing the socket at once gives a port that nothing listens on, so
        // the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("valrorio.server", "http://127.0.0.1:$closedPort/")
        val start = System.nanoTime()
        assertThrows(RuntimeException::class.java) { runBlocking { httpManager.get<Any>("app/closed") } }
        // At least 300 ms passes before the failure, which shows the delay taken before a
        // connection failure is given up.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 300)
    }
}
