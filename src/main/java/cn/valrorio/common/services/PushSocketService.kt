/*
 * Keeps a server-sent-events stream to the push server open for the signed-in user and turns its
 * events into notifications and app-wide events. init stores the application context and starts a
 * keep-alive coroutine that checks credentials every 5 s and starts, restarts or stops the stream;
 * ensureStarted and forceBindForDebug take the same route on demand. Each attempt registers the
 * device over HTTP, opens the stream with an encrypted query, parses events line by line and then
 * retries after a growing delay. startConnection and stop change the shared state under the
 * instance lock, and every online/offline change is persisted and broadcast.
 */
package cn.valrorio.common.services

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.ConfigService
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.services.SecurityService
import cn.valrorio.core.utils.Logger

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/**
 * SSE 在线接收通道
 * - 登录用户可直接连接
 * - 收到 push 后复用统一通知展示
 */
class PushSocketService private constructor() {

    companion object {
        /**
         * Volatile together with the synchronized block in getInstance gives double-checked
         * locking, so only one instance is built even when several threads call at once.
         */
        @Volatile
        private var instance: PushSocketService? = null
        /**
         * Reconnect delay bounds: 2000 ms after a connection that streamed, then doubling per
         * failed attempt up to 5000 ms.
         */
        private const val RECONNECT_MIN_MS = 2000L
        private const val RECONNECT_MAX_MS = 5000L
        private const val KEEP_ALIVE_INTERVAL_MS = 5000L
        /**
         * A connection counts as stale once 22 s pass with no server event; this equals the OkHttp
         * read timeout, so a silent socket also fails its blocking read at about the same time.
         */
        private const val STALE_TIMEOUT_MS = 22_000L
        private const val KEY_PUSH_TOKEN = "pushToken"
        private const val KEY_PUSH_SOCKET_ONLINE = "pushSocketOnline"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val EVENT_PUSH_SOCKET_ONLINE = "push-socket.online"
        private const val EVENT_PUSH_SOCKET_MESSAGE = "push-socket.message"
        private const val DEFAULT_VERSION = "1.0.0"

        fun getInstance(): PushSocketService {
            return instance ?: synchronized(this) {
                instance ?: PushSocketService().also { instance = it }
            }
        }
    }

    val logger = Logger("PushSocketService")
    /**
     * SupervisorJob keeps one failed child (a pong, the keep-alive loop or a connect loop) from
     * cancelling the others; IO suits the blocking HTTP calls made by connectOnce.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(22, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private var appContext: Context? = null
    private var running = false
    private var connected = false
    private var currentUserId = 0L
    private var currentToken = ""
    private var connectJob: Job? = null
    private var keepAliveJob: Job? = null
    /**
     * Volatile because stop may cancel this call from another thread while the IO thread is
     * blocked in execute or readLine on it.
     */
    @Volatile
    private var currentCall: Call? = null
    @Volatile
    private var lastServerEventAt = 0L

    fun init(context: Context) {
        appContext = context.applicationContext
        logger.info("[PushSocketService] init")
        startKeepAlive()
    }

    fun ensureStarted() {
        val context = appContext ?: return
        // A positive id from authService wins; otherwise the id stored on the device is used.
        val userId = authService.getUserId().takeIf { it > 0L }
            ?: StorageUtil.getInstance(context).getUserIdSync()
        val token = resolveConnectionToken(context)
        if (userId <= 0L || token.isBlank()) {
            logger.warn(
                "[PushSocketService] skip ensureStarted",
                "userId=$userId tokenBlank=${token.isBlank()} base=${resolvePushEndpoint("/push/v3/online")}"
            )
            stop()
            return
        }
        // Returns without reconnecting only when the live connection already belongs to this user
        // and token; any other state forces a full restart.
        if (running && connected && currentUserId == userId && currentToken == token && connectJob?.isActive == true) return
        startConnection(userId, token, "ensure")
    }

    fun forceBindForDebug(userId: Long, token: String, vendor: String = "huawei") {
        val context = appContext ?: return
        val normalizedToken = token.trim()
        if (userId <= 0L || normalizedToken.isBlank()) return
        // The token and vendor are persisted so later resolveConnectionToken calls return this
        // token, which keeps the keep-alive loop from seeing a token change and restarting.
        StorageUtil.getInstance(context).put(KEY_PUSH_TOKEN, normalizedToken)
        StorageUtil.getInstance(context).put("pushVendor", vendor)
        logger.warn(
            "[PushSocketService] forceBindForDebug",
            "userId=$userId tokenLen=${normalizedToken.length} vendor=$vendor"
        )
        startConnection(userId, normalizedToken, "debug")
    }

    @Synchronized
    private fun startConnection(userId: Long, token: String, reason: String) {
        // Cancels any previous loop and call first, so at most one connect loop is held in
        // connectJob.
        stop()
        running = true
        currentUserId = userId
        currentToken = token
        logger.info(
            "[PushSocketService] start",
            "reason=$reason userId=$userId tokenLen=${token.length} base=${resolvePushEndpoint("/push/v3/online")}"
        )
        connectJob = scope.launch { connectLoop(userId, token) }
    }

    @Synchronized
    fun stop() {
        running = false
        currentUserId = 0L
        currentToken = ""
        // Cancelling the job does not interrupt the blocking OkHttp read in connectOnce;
        // cancelling currentCall below makes that read throw so connectOnce returns.
        connectJob?.cancel()
        connectJob = null
        currentCall?.cancel()
        currentCall = null
        updateOnline(false)
    }

    private fun startKeepAlive() {
        // Makes repeated init calls harmless: a second keep-alive loop is not started while one is
        // active.
        if (keepAliveJob?.isActive == true) return
        keepAliveJob = scope.launch {
            while (isActive) {
                delay(KEEP_ALIVE_INTERVAL_MS)
                // Before init has stored a context there is nothing to check, so the loop just
                // waits for the next tick.
                val context = appContext ?: continue
                val userId = authService.getUserId().takeIf { it > 0L }
                    ?: StorageUtil.getInstance(context).getUserIdSync()
                val token = resolveConnectionToken(context)
                if (userId <= 0L || token.isBlank()) {
                    // Tears down a running or connected stream once the user id or token is gone.
                    if (running || connected) {
                        stop()
                    }
                    continue
                }
                // Staleness only counts while connected, since lastServerEventAt keeps its old
                // value after a disconnect.
                val stale = connected && isServerStale()
                // Restarts when the loop is not running, its job ended, the server went silent, or
                // the user or token differs from the ones the stream was opened with.
                if (!running || connectJob?.isActive != true || stale || currentUserId != userId || currentToken != token) {
                    logger.warn(
                        "[PushSocketService] keep alive restart",
                        "connected=$connected running=$running stale=${isServerStale()} jobActive=${connectJob?.isActive == true} userId=$userId tokenChanged=${currentToken != token}"
                    )
                    startConnection(userId, token, "keepAlive")
                }
            }
        }
    }

    fun isOnline(): Boolean = connected

    private suspend fun connectLoop(userId: Long, token: String) {
        var retryDelay = RECONNECT_MIN_MS
        var lastToken = token
        // Ends once stop clears running or the scope is cancelled; delay also throws when
        // connectJob is cancelled, leaving the loop.
        while (running && scope.isActive) {
            val url = buildOnlineUrl(userId, lastToken)
            // A blank URL means no usable push base; waiting the maximum delay avoids a tight
            // loop.
            if (url.isBlank()) {
                logger.warn("[PushSocketService] skip connect: url blank")
                updateOnline(false)
                delay(RECONNECT_MAX_MS)
                continue
            }
            // Binding runs before every attempt; its failures are only logged, so a failed bind
            // never blocks the stream.
            bindDeviceToPushServer(userId, lastToken)
            val connectedOnce = connectOnce(url)
            updateOnline(false)
            // Example: failures give 2000 → 4000 → 8000 capped to 5000 ms, and a connection that
            // reached the stream resets it to 2000.
            retryDelay = if (connectedOnce) RECONNECT_MIN_MS else (retryDelay * 2).coerceAtMost(RECONNECT_MAX_MS)
            delay(retryDelay)
        }
    }

    /**
     * Returns true only when the server answered with a 2xx status and the stream was read, even
     * if reading later stopped; errors, cancellation and non-2xx return false.
     */
    private fun connectOnce(url: String): Boolean {
        logger.info("[PushSocketService] connect", url)
        val request = Request.Builder()
            .url(url)
            .header("Accept", "text/event-stream")
            .header("Cache-Control", "no-cache")
            .build()
        var call: Call? = null
        var response: Response? = null
        return try {
            call = okHttpClient.newCall(request)
            currentCall = call
            response = call.execute()
            if (!response.isSuccessful) {
                logger.warn("[PushSocketService] connect failed", "code=${response.code}")
                return false
            }
            logger.info("[PushSocketService] connect success", url)
            updateOnline(true)
            // Starts the stale clock at connect time so a stream that never sends an event still
            // counts as stale after 22 s.
            markServerActive()
            readEventStream(response)
            true
        } catch (e: Exception) {
            if (running) {
                logger.warn("[PushSocketService] connect error", e.message ?: "")
            }
            false
        } finally {
            updateOnline(false)
            // A newer connection may already have stored its own call here, so only this attempt's
            // call is cleared.
            if (currentCall === call) {
                currentCall = null
            }
            response?.close()
        }
    }

    /**
     * Follows the SSE framing: event and data lines build up one event, a blank line delivers it,
     * and other lines such as comments or id fields are ignored.
     */
    private fun readEventStream(response: Response) {
        val body = response.body ?: return
        BufferedReader(InputStreamReader(body.byteStream())).use { reader ->
            var eventName = ""
            val dataBuilder = StringBuilder()
            while (running && !Thread.currentThread().isInterrupted) {
                // Checked only between lines; a read that blocks on a silent socket is ended by
                // the OkHttp read timeout.
                if (isServerStale()) {
                    logger.warn("[PushSocketService] server stale, reconnect")
                    break
                }
                // End of stream returns to connectLoop, which schedules a reconnect.
                val line = reader.readLine() ?: break
                when {
                    line.startsWith("event:") -> {
                        eventName = line.substringAfter("event:").trim()
                    }

                    line.startsWith("data:") -> {
                        // Multi-line data joins with newlines: "data: a" then "data: b" becomes
                        // "a\nb".
                        if (dataBuilder.isNotEmpty()) {
                            dataBuilder.append('\n')
                        }
                        dataBuilder.append(line.substringAfter("data:").trim())
                    }

                    // Blank lines with no data, such as keep-alive gaps, are skipped and only
                    // reset the buffers.
                    line.isBlank() -> {
                        val rawData = dataBuilder.toString()
                        if (rawData.isNotBlank()) {
                            handleSseEvent(eventName, rawData)
                        }
                        eventName = ""
                        dataBuilder.clear()
                    }
                }
            }
        }
    }

    private fun handleSseEvent(eventName: String, data: String) {
        // Any complete event counts as server activity, including names the when below ignores.
        markServerActive()
        val payload = decryptSseData(data)
        // Without an event: line, the name comes from the decrypted JSON's "event" field; unknown
        // names do nothing.
        when (eventName.ifBlank { parseEventFromData(payload) }) {
            "ready" -> updateOnline(true)
            "push" -> handlePushMessage(payload)
            "ping" -> {
                updateOnline(true)
                sendPong()
            }
        }
    }

    private fun handlePushMessage(data: String) {
        val accessNode = runCatching { JSONObject(data) }.getOrNull() ?: return
        // Accepts both a payload wrapped in a "message" object and a flat one.
        val node = accessNode.optJSONObject("message") ?: accessNode
        // An empty or missing title falls back to a fixed default title.
        val title = node.optString("title").trim().ifBlank { "示例应用" }
        val content = node.optString("content").trim()
        val payload = node.toString()
        logger.warn(
            "[PushSocketService] receive push",
            "title=$title contentLen=${content.length} payload=$payload"
        )
        EventUtil.fire(EVENT_PUSH_SOCKET_MESSAGE, payload)
        pushService.handleVendorMessage(PushVendor.UNKNOWN, title, content, payload)
    }

    private fun parseEventFromData(data: String): String {
        return runCatching { JSONObject(data).optString("event") }.getOrDefault("")
    }

    private fun decryptSseData(data: String): String {
        // Data that fails to decrypt is passed on as received, so plain JSON events still work.
        return runCatching { SecurityService.aesDecrypt(data).toString() }.getOrDefault(data)
    }

    private fun updateOnline(value: Boolean) {
        // Fires and persists only on real changes, so the many updateOnline(false) calls on
        // teardown cause one event at most.
        if (connected == value) return
        connected = value
        appContext?.let {
            StorageUtil.getInstance(it).put(KEY_PUSH_SOCKET_ONLINE, value)
        }
        EventUtil.fire(EVENT_PUSH_SOCKET_ONLINE, value)
    }

    private fun markServerActive() {
        lastServerEventAt = System.currentTimeMillis()
    }

    private fun isServerStale(): Boolean {
        val lastActiveAt = lastServerEventAt
        // Example: last event at 100000 ms and now 122001 ms gives a gap of 22001 > 22000, so
        // stale.
        return lastActiveAt > 0L && System.currentTimeMillis() - lastActiveAt > STALE_TIMEOUT_MS
    }

    private fun sendPong() {
        // Copies the fields before launching so a concurrent stop cannot change what the pong
        // sends.
        val userId = currentUserId
        val token = currentToken
        if (userId <= 0L || token.isBlank()) return
        scope.launch {
            runCatching {
                httpManager.post<Any?>(
                    "push/v3/online/pong",
                    mapOf(
                        "userId" to userId,
                        "token" to token,
                        "time" to System.currentTimeMillis()
                    )
                )
            }.onFailure {
                logger.warn("[PushSocketService] pong failed", it.message ?: "")
            }
        }
    }

    private fun resolveToken(context: Context): String {
        val storage = StorageUtil.getInstance(context)
        return (storage.getSync(KEY_PUSH_TOKEN, "") as? String ?: "").trim()
    }

    /**
     * A stored push token wins; otherwise the token is "online_android_" plus the device id, which
     * is never blank because resolveDeviceUuid always returns a non-empty id.
     */
    private fun resolveConnectionToken(context: Context): String {
        val storedToken = resolveToken(context)
        if (storedToken.isNotBlank()) return storedToken
        return buildOnlineToken(resolveDeviceUuid(context))
    }

    private fun buildOnlineToken(deviceUuid: String): String {
        val safeUuid = deviceUuid.trim()
        if (safeUuid.isBlank()) return ""
        return "online_android_$safeUuid"
    }

    private fun resolveDeviceUuid(context: Context): String {
        val storage = StorageUtil.getInstance(context)
        val cached = (storage.getSync(KEY_DEVICE_UUID, "") as? String ?: "").trim()
        if (cached.isNotEmpty()) {
            return cached
        }

        // The id joins the current millis in base 36 with the first 8 hex digits of a random UUID,
        // e.g. 1000 ms becomes "rs", giving "android_rs_" plus eight hex digits; it is stored and
        // reused afterwards.
        val timePart = System.currentTimeMillis().toString(36)
        val randomPart = UUID.randomUUID().toString().replace("-", "").take(8)
        val deviceUuid = "android_${timePart}_${randomPart}"
        storage.put(KEY_DEVICE_UUID, deviceUuid)
        return deviceUuid
    }

    private fun resolveAppVersion(context: Context): String {
        return try {
            // API 33 added the PackageInfoFlags overload; older releases need the int-flags form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // A missing or blank versionName falls back to DEFAULT_VERSION, as does any lookup
            // error.
            packageInfo.versionName?.trim().takeUnless { it.isNullOrEmpty() } ?: DEFAULT_VERSION
        } catch (e: Exception) {
            logger.warn("[PushSocketService] resolveAppVersion failed", e.message)
            DEFAULT_VERSION
        }
    }

    private fun buildOnlineUrl(userId: Long, token: String): String {
        val base = resolvePushEndpoint("/push/v3/online")
        return appendOnlineQuery(base, userId, token)
    }

    private suspend fun bindDeviceToPushServer(userId: Long, token: String) {
        val context = appContext ?: return
        runCatching {
            val storage = StorageUtil.getInstance(context)
            val hasPushToken = resolveToken(context).isNotBlank()
            // The vendor is the stored one ("unknown" if empty) when a push token exists,
            // otherwise "online" for the device-id token.
            val vendor = if (hasPushToken) {
                (storage.getSync("pushVendor", "") as? String)
                    .orEmpty()
                    .ifBlank { "unknown" }
            } else {
                "online"
            }
            val deviceId = resolveDeviceUuid(context)
            val appVersion = resolveAppVersion(context)
            val payload = mapOf(
                "userId" to userId,
                "token" to token,
                "vendor" to vendor,
                "platform" to "android",
                "deviceId" to deviceId,
                "appVersion" to appVersion
            )
            logger.info(
                "[PushSocketService] bind device",
                "userId=$userId tokenLen=${token.length} vendor=$vendor url=${resolvePushEndpoint("/push/v3/bind")}"
            )
            val result = httpManager.post<Map<String, Any?>>("push/v3/bind", payload)
            logger.info("[PushSocketService] bind device success", result.toString())
        }.onFailure {
            // runCatching would also catch coroutine cancellation; rethrowing it lets stop end the
            // connect loop.
            if (it is CancellationException) throw it
            logger.warn("[PushSocketService] bind push device failed", it.message ?: "")
        }
    }

    private fun resolvePushEndpoint(path: String): String {
        // Removing trailing slashes keeps exactly one slash before paths that start with "/".
        val base = normalizeHttpBase(ConfigService.PUSH_BASE_URL).trimEnd('/')
        return "$base$path"
    }

    private fun appendOnlineQuery(url: String, userId: Long, token: String): String {
        val base = url.trim()
        if (base.isBlank()) return ""
        // Uses "&" when the base already has a query string.
        val separator = if (base.contains("?")) "&" else "?"
        val rawJson = JSONObject()
            .put("userId", userId)
            .put("token", token)
            .put("platform", "android")
            .toString()
        // userId, token and platform travel only as one encrypted, URL-encoded data parameter.
        val encrypted = SecurityService.aesEncrypt(rawJson)
        val encoded = encode(encrypted)
        return "$base${separator}data=$encoded"
    }

    private fun normalizeHttpBase(value: String): String {
        val raw = value.trim()
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) {
            return raw
        }
        if (raw.startsWith("ws://", ignoreCase = true)) {
            return "http://${raw.substringAfter("ws://")}"
        }
        if (raw.startsWith("wss://", ignoreCase = true)) {
            return "https://${raw.substringAfter("wss://")}"
        }
        return when (runCatching { Uri.parse(raw) }.getOrNull()?.scheme?.lowercase(Locale.US)) {
            "http", "https" -> raw
            else -> "http://$raw"
        }
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }
}

/**
 * Top-level shortcut that returns the single shared instance.
 */
val pushSocketService: PushSocketService = PushSocketService.getInstance()
