/*
 * Runs the socket service end to end against StandInServer. setUp points the app at the server
 * through the valrorio.server system property and logs in with the code the server issued. The
 * test then connects the socket, and chat posted over HTTP must come back as a business frame.
 * Delegate callbacks complete two deferreds, which the test awaits with timeouts. tearDown stops
 * the socket before the server, then clears the property and the runtime user.
 */
package cn.valrorio.common.services

import android.app.Application
import cn.valrorio.common.constants.Events
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.server.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocketServiceTest {
    private lateinit var server: StandInServer
    /**
     * Completed by the delegate from the socket's callbacks. A second complete is ignored, so only
     * the first heartbeat and the first business frame count.
     */
    private val heartBeat = CompletableDeferred<SocketApiResponse<AppHeartBeatResponseData>>()
    private val business = CompletableDeferred<Map<String, Any?>>()

    @Before
    fun setUp() {
        server = StandInServer.start(0)
        System.setProperty("valrorio.server", server.baseUrl())
        val app: Application = RuntimeEnvironment.getApplication()
        authService.init(app)
        dbManager.init(app)
        runBlocking {
            authService.sendCode(PHONE)
            authService.login(PHONE, server.codeFor(PHONE)!!)
        }
        // Stopped once login is done, so the session monitor does not run during the test.
        authService.stopSessionMonitor()
    }

    @After
    fun tearDown() {
        socketService.stop()
        server.stop()
        System.clearProperty("valrorio.server")
        userService.setRuntimeUser(null)
    }

    @Test
    fun chatSentToTheUserArrivesAsABusinessFrame() = runBlocking {
        val userId = authService.getUserId()
        socketService.setMessageDelegate(object : SocketServiceMessageDelegate {
            override suspend fun onAppShow() {}
            override suspend fun onSocketOnline(payload: Map<String, Any?>) {}
            override suspend fun onSocketUpdate(payload: Map<String, Any?>) {}
            override suspend fun onSocketBusiness(payload: Map<String, Any?>) { business.complete(payload) }
            override suspend fun onHeartBeatResponse(response: SocketApiResponse<AppHeartBeatResponseData>) { heartBeat.complete(response) }
            override suspend fun onNoReadPoll() {}
            override suspend fun onImportancePoll() {}
        })
        // The service is the process's: an earlier class's activity, paused, left it in the background (onAppHide) with
        // its loop running, which init does not start again. The app comes back to the foreground as MainActivity
        // brings it (a fresh process has no loop yet, and no listener: init then starts it).
        EventUtil.fire(Events.APP_FOREGROUND, mapOf("token" to System.currentTimeMillis()))
        socketService.init(RuntimeEnvironment.getApplication())
        // The heartbeat sent on connecting is answered as a success that offers no update.
        val beat = withTimeout(10_000) { heartBeat.await() }
        assertEquals(200, beat.code)
        assertNotEquals(true, beat.data?.update)

        val message = mapOf("type" to "user", "msg" to mapOf("type" to "text", "content" to mapOf("text" to "还在吗"),
            "userinfo" to mapOf("uid" to 9001L, "username" to "车商")))
        // Sent from user 9001 to the logged-in user, so the server pushes it down this user's
        // socket.
        httpManager.post<Any?>("v2/msg/send/chat", mapOf("userId" to 9001L, "targetId" to userId, "msg" to message))

        val frame = withTimeout(10_000) { business.await() }
        // The frame names the chat event and carries the posted message under data.msg.
        assertEquals("chat", frame["event"])
        val msg = (frame["data"] as Map<*, *>)["msg"] as Map<*, *>
        assertEquals("还在吗", (msg["content"] as Map<*, *>)["text"])
        // Compared through toString so the id matches whether the frame decoded it as Int or Long.
        assertEquals("9001", (msg["userinfo"] as Map<*, *>)["uid"].toString())
    }

    private companion object {
        const val PHONE = "13800000021"
    }
}
