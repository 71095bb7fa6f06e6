/*
 * Keeps one websocket open for the logged-in user and turns its frames into delegate calls. init
 * starts a coroutine loop that calls tick every TICK_MS. tick either sends a heartbeat over the
 * live socket or calls connect. The app.foreground event and onAppHide flip the hidden flag that
 * gates the loop. Every socket shares the single listener, whose callbacks compare their socket
 * with the webSocket field, so a replaced socket's frames and closes are ignored. Until
 * setMessageDelegate has been called, incoming frames and the unread polls are skipped.
 */
package cn.valrorio.common.services

import android.content.Context
import android.os.Build

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.ConfigService
import cn.valrorio.core.services.SecurityService
import cn.valrorio.core.utils.Logger

import com.alibaba.fastjson.JSON

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** 接收消息 socket 的各类推送。 */
interface SocketServiceMessageDelegate {
    /**
     * All of these run on the service's IO coroutine scope, not on the main thread. onAppShow runs
     * after the foreground tick has run.
     */
    suspend fun onAppShow()
    suspend fun onSocketOnline(payload: Map<String, Any?>)
    suspend fun onSocketUpdate(payload: Map<String, Any?>)
    suspend fun onSocketBusiness(payload: Map<String, Any?>)
    /**
     * Built from a "heartbeat" frame: a missing or non-numeric status or code becomes 0, and a
     * missing msg becomes an empty string.
     */
    suspend fun onHeartBeatResponse(response: SocketApiResponse<AppHeartBeatResponseData>)
    suspend fun onNoReadPoll()
    suspend fun onImportancePoll()
}

/**
 * 消息 websocket（ConfigService.SOCKET_BASE_URL + userId）
 * - Frames are JSON text (sealed like the api's replies, or plain) with an "event" field: "heartbeat" (the reply
 *   to ours: status/code/msg/data), "online", "update"; any other frame is a business message.
 * - Every 15 s while the app is shown and a user is logged in: a heartbeat when connected, otherwise a reconnect
 *   and a poll of the unread messages in its place.
 */
class SocketService private constructor() {

    companion object {
        /**
         * Volatile together with the second null check inside synchronized means only one instance
         * is ever created, even when threads race on the first call.
         */
        @Volatile
        private var instance: SocketService? = null
        private const val TICK_MS = 15_000L

        fun getInstance(): SocketService {
            return instance ?: synchronized(this) {
                instance ?: SocketService().also { instance = it }
            }
        }
    }

    private val logger = Logger("SocketService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OkHttp sends a ping frame every 20 s on each socket, on top of the 15 s application
     * heartbeat, and gives up connecting after 10 s.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private var appContext: Context? = null
    private var delegate: SocketServiceMessageDelegate? = null
    private var loopJob: Job? = null
    @Volatile
    private var webSocket: WebSocket? = null
    @Volatile
    private var connected = false
    /**
     * The user the current socket was opened for. tick reconnects when the logged-in user differs
     * from it, and 0 means no socket.
     */
    @Volatile
    private var socketUserId = 0L
    /**
     * Set by onAppHide and cleared on the foreground event. While it is true, tick does nothing.
     */
    @Volatile
    private var hidden = false

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // A callback from a socket that connect has already replaced must not mark the new one
            // as connected.
            if (webSocket !== this@SocketService.webSocket) return
            connected = true
            logger.info("[SocketService] open", socketUserId)
            // Sends a heartbeat at once on open instead of waiting up to 15 s for the next tick.
            sendHeartBeat(socketUserId)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Launched on the scope so the suspend delegate methods can run without blocking
            // OkHttp's reader thread.
            if (webSocket === this@SocketService.webSocket) scope.launch { handleMessage(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal close (1000) so the handshake completes,
            // then forgets the socket.
            webSocket.close(1000, null)
            drop(webSocket, "closing $code $reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            drop(webSocket, t.message ?: "failure")
        }
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        // A second init call only refreshes appContext, so the foreground handler and the loop are
        // registered once.
        if (loopJob?.isActive == true) return
        EventUtil.on("app.foreground") { onAppShow() }
        loopJob = scope.launch {
            while (isActive) {
                tick()
                delay(TICK_MS)
            }
        }
    }

    fun setMessageDelegate(delegate: SocketServiceMessageDelegate) {
        this.delegate = delegate
    }

    fun onAppHide() {
        hidden = true
        // Also closes the socket. The loop cannot reopen it until the foreground event clears
        // hidden.
        stop()
    }

    /** Closes the current connection; the loop opens a new one once a user is logged in again. */
    fun stop() {
        // Nothing to do when no socket exists. The fields are cleared before close, so the
        // listener's drop for this socket finds it stale and returns.
        val socket = webSocket ?: return
        webSocket = null
        connected = false
        socketUserId = 0L
        socket.close(1000, "stop")
    }

    /** 退出电脑端登录 */
    fun logoutPcSession(userId: Long) {
        // send returns false when OkHttp refuses the frame, and the safe call gives null without a
        // socket. Both cases are only logged.
        val sent = webSocket?.send(JSON.toJSONString(mapOf("event" to "logoutPc", "data" to mapOf("userId" to userId))))
        if (sent != true) logger.warn("[SocketService] logoutPcSession not sent", userId)
    }

    private fun onAppShow() {
        hidden = false
        // Runs a tick right away so a returning app reconnects or heartbeats without waiting for
        // the loop.
        scope.launch {
            tick()
            runCatching { delegate?.onAppShow() }.onFailure { logger.warn("[SocketService] onAppShow failed", it.message) }
        }
    }

    private suspend fun tick() {
        val userId = authService.getUserId()
        if (hidden || userId <= 0L) return
        // A connected socket opened for another user falls through to connect, which replaces it.
        if (connected && socketUserId == userId) {
            sendHeartBeat(userId)
            return
        }
        // Reached whenever the socket is not yet connected. That includes a socket still opening,
        // which connect then cancels and opens anew.
        connect(userId)
        val delegate = delegate ?: return
        // Both polls share one runCatching, so an exception from onNoReadPoll also skips
        // onImportancePoll.
        runCatching {
            delegate.onNoReadPoll()
            delegate.onImportancePoll()
        }.onFailure { logger.warn("[SocketService] poll failed", it.message) }
    }

    /**
     * The loop and the foreground handler can both call tick at the same time. Synchronized keeps
     * them from opening two sockets at once.
     */
    @Synchronized
    private fun connect(userId: Long) {
        // Cancels the previous socket. From here on its late callbacks fail the identity checks.
        webSocket?.cancel()
        connected = false
        socketUserId = userId
        val url = "${ConfigService.SOCKET_BASE_URL}$userId"
        logger.info("[SocketService] connect", url)
        webSocket = okHttpClient.newWebSocket(Request.Builder().url(url).build(), listener)
    }

    private fun drop(socket: WebSocket, reason: String) {
        // Leaves socketUserId as it is. The next tick therefore sees the socket as not connected
        // and reconnects the same user.
        if (socket !== webSocket) return
        logger.warn("[SocketService] closed", reason)
        webSocket = null
        connected = false
    }

    private fun sendHeartBeat(userId: Long) {
        // Before init no context exists, so no heartbeat is sent.
        val context = appContext ?: return
        @Suppress("DEPRECATION")
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        val request = AppHeartBeatRequest(
            userId = userId,
            version = version.orEmpty(),
            platform = "android",
            brand = Build.BRAND.orEmpty(),
            location = locationService.getCachedLocationOrDefault().address,
        )
        webSocket?.send(JSON.toJSONString(mapOf("event" to "heartbeat", "data" to request)))
    }

    private suspend fun handleMessage(text: String) {
        val delegate = delegate ?: return
        // Text that does not start with "{" is taken as sealed and passed through
        // SecurityService.aesDecrypt before parsing.
        val raw = if (text.trimStart().startsWith("{")) text else SecurityService.aesDecrypt(text).toString()
        // A frame that fastjson cannot parse is dropped without any delegate call.
        val payload: Map<String, Any?> = runCatching { JSON.parseObject(raw) }.getOrNull() ?: return
        runCatching {
            when (payload["event"]) {
                "heartbeat" -> {
                    val data = payload["data"] as? Map<*, *>
                    delegate.onHeartBeatResponse(
                        SocketApiResponse(
                            status = (payload["status"] as? Number)?.toInt() ?: 0,
                            code = (payload["code"] as? Number)?.toInt() ?: 0,
                            msg = payload["msg"]?.toString().orEmpty(),
                            data = data?.let {
                                // The eight fields go across positionally as the raw parsed
                                // values, with no type conversion.
                                AppHeartBeatResponseData(
                                    it["update"], it["version"], it["content"], it["url"],
                                    it["type"], it["force"], it["market"], it["marketId"]
                                )
                            }
                        )
                    )
                }
                "online" -> delegate.onSocketOnline(payload)
                "update" -> delegate.onSocketUpdate(payload)
                else -> delegate.onSocketBusiness(payload)
            }
        }.onFailure { logger.warn("[SocketService] handle message failed", it.message) }
    }
}

/**
 * Top-level shortcut to the singleton. getSocketService below exposes it to Java under the JVM
 * name getSocketServiceCall.
 */
val socketService: SocketService = SocketService.getInstance()
@JvmName("getSocketServiceCall") fun getSocketService() = socketService
