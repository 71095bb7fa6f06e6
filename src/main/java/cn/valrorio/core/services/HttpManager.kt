/*
 * Sends HTTP GET and POST calls through one shared OkHttp client, turning relative paths into full
 * URLs, adding default headers and a timestamp token, and AES-encrypting the payload before
 * form-encoding it unless the URL matches an exclusion list. Each response must be HTTP 200. Its
 * body is decrypted unless excluded, parsed from JSON into a mutable map, and gets a "code" entry
 * copied from "status" when one is missing. GET calls go through a short-lived result cache keyed
 * by method, URL and serialized params (or a caller-supplied key), so a repeat inside the guard
 * window returns the earlier result without touching the network. A failed connection setup is
 * retried once after a short pause.
 */
package cn.valrorio.core.services

import cn.valrorio.core.utils.Logger

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.Dispatcher
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Singleton with a private constructor: callers get the shared instance from getInstance, so the
 * client, dispatcher and guard cache are shared by the whole process.
 */
class HttpManager private constructor() {

    val logger = Logger("HttpManager")
    private val connectionRetryDelayMs = 300L
    private val connectionMaxRetryCount = 1

    companion object {
        @Volatile
        private var instance: HttpManager? = null

        fun getInstance(): HttpManager {
            return instance ?: synchronized(this) {
                instance ?: HttpManager().also { instance = it }
            }
        }
    }

    /**
     * The content-type here decides whether serializeData form-encodes map payloads. Each request
     * copies these into its own HashMap, so the per-request token header never changes this shared
     * map.
     */
    val defaultHeaders = mapOf(
        "content-type" to "application/x-www-form-urlencoded",
        "version" to "1.0.0"
    )

    /**
     * The timestamp is taken when the network call finishes, not when it starts, so the guard
     * window counts from the response.
     */
    private data class HttpRequestGuardCacheItem(
        val timestamp: Long,
        val value: Any
    )

    /**
     * Used whenever the caller's guardMs is null or not positive, e.g. guardMs = 0 gives a 500 ms
     * window.
     */
    private val requestGuardDefaultMs = 500L
    /**
     * Entries older than this are purged after each guarded network call, whatever window the
     * caller asked for.
     */
    private val requestGuardCacheExpireMs = 3000L
    private val requestInFlightMap = ConcurrentHashMap<String, Any>()
    private val requestGuardResultMap = ConcurrentHashMap<String, HttpRequestGuardCacheItem>()

    private val okHttpDispatcher = Dispatcher().apply {
        maxRequests = 128
        maxRequestsPerHost = 32
    }

    /**
     * Timeouts come from ConfigService in milliseconds. Each retry creates a new Call, so
     * callTimeout limits a single attempt, not all retries together.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .dispatcher(okHttpDispatcher)
        .connectTimeout(ConfigService.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(ConfigService.READ_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(ConfigService.WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
        .callTimeout(ConfigService.CALL_TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    suspend fun <T> get(
        url: String,
        params: Any? = null,
        guardOptions: HttpRequestGuardOptions = HttpRequestGuardOptions()
    ): T {
        // Missing params become an empty map, which the guard key renders as "{}". The result is
        // an unchecked cast of the map built by handleAfterResponse.
        return requestWithGuard("GET", url, params ?: emptyMap<String, Any>(), guardOptions) as T
    }

    suspend fun <T> post(
        url: String,
        data: Any? = null,
        guardOptions: HttpRequestGuardOptions = HttpRequestGuardOptions()
    ): T {
        // POST requests always bypass the request guard
        return requestWithGuard("POST", url, data ?: emptyMap<String, Any>(), guardOptions.copy(skipGuard = true)) as T
    }

    private fun normalizeRequestGuardMs(value: Long?): Long {
        if (value == null || value <= 0) {
            return requestGuardDefaultMs
        }
        return value
    }

    /**
     * Strings are used as they are and maps become JSON text. Any other type makes the cast throw,
     * which yields empty text, so the key then holds only method and URL.
     */
    private fun requestGuardDataText(data: Any?): String {
        if (data is String) {
            return data
        }

        return try {
            JSONObject(data as Map<*, *>).toString()
        } catch (error: Exception) {
            ""
        }
    }

    /**
     * A trimmed custom key replaces the derived one, and a key of only spaces falls back to it.
     * The derived key uses the raw url before buildUrl, e.g. GET|user/info|{"id":1}.
     */
    private fun buildRequestGuardKey(method: String, url: String, data: Any?, guardKey: String): String {
        val customKey = guardKey.trim()
        if (customKey.isNotEmpty()) {
            return customKey
        }

        return "$method|$url|${requestGuardDataText(data)}"
    }

    /**
     * Removing through the iterator is allowed on ConcurrentHashMap while other threads write. The
     * comparison is strict, so an entry exactly 3000 ms old survives one more pass.
     */
    private fun cleanupRequestGuardCache(nowTime: Long) {
        val keyIterator = requestGuardResultMap.entries.iterator()
        while (keyIterator.hasNext()) {
            val item = keyIterator.next().value
            if (nowTime - item.timestamp > requestGuardCacheExpireMs) {
                keyIterator.remove()
            }
        }
    }

    private suspend fun requestWithGuard(
        method: String,
        url: String,
        data: Any?,
        guardOptions: HttpRequestGuardOptions
    ): Any {
        if (guardOptions.skipGuard) {
            return request(method, url, data)
        }

        val guardMs = normalizeRequestGuardMs(guardOptions.guardMs)
        val guardCacheKey = buildRequestGuardKey(method, url, data, guardOptions.guardKey ?: "")

        requestInFlightMap[guardCacheKey]?.let {
            return it
        }

        val nowTime = System.currentTimeMillis()
        val cacheItem = requestGuardResultMap[guardCacheKey]
        // The window check is strict. With guardMs 500 and an entry stored at 1000, a call at 1400
        // gets the cached value, and one at 1500 goes to the network.
        if (cacheItem != null && nowTime - cacheItem.timestamp < guardMs) {
            return cacheItem.value
        }

        // Only successful results are stored, so a failure is retried on the next call. The
        // finally block still runs cleanup when the request throws.
        return try {
            val result = request(method, url, data)
            requestGuardResultMap[guardCacheKey] = HttpRequestGuardCacheItem(System.currentTimeMillis(), result)
            result
        } finally {
            requestInFlightMap.remove(guardCacheKey)
            cleanupRequestGuardCache(System.currentTimeMillis())
        }
    }
    /**
     * Runs on the IO dispatcher because OkHttp's execute() blocks the calling thread.
     */
    private suspend fun request(method: String, url: String, data: Any? = emptyMap<String, Any>()): Any = withContext(Dispatchers.IO) {
        val normalizedUrl = url.trim()

        var fullUrl = buildUrl(normalizedUrl)
        val headers = HashMap(defaultHeaders)

        try {
            logger.info("[HttpManager] Request Start: $method $fullUrl $data")

            // 1. Before Request Interceptor (Encryption)
            val processedData = handleBeforeRequest(fullUrl, data, headers)

            // 2. Execute
            val requestBuilder = Request.Builder().url(fullUrl)
            headers.forEach { (k, v) -> requestBuilder.addHeader(k, v) }

            // Body Construction
            when (method.uppercase()) {
                "POST" -> {
                    // The POST body uses the content-type header. A payload that isn't a String
                    // becomes an empty body.
                    val mediaType = headers["content-type"]?.toMediaTypeOrNull()
                    val jsonBody = processedData as? String ?: ""
                    val body = jsonBody.toRequestBody(mediaType)
                    requestBuilder.post(body)
                }
                "GET" -> {
                    // A GET has no body, so the serialized params go in the query string.
                    val query = processedData as? String ?: ""
                    // Adds the serialized params with "&" when the URL already has a query,
                    // otherwise with "?".
                    if (query.isNotEmpty()) requestBuilder.url(fullUrl + (if ('?' in fullUrl) "&" else "?") + query)
                    requestBuilder.get()
                }
            }

            val response = executeWithConnectionRetry(requestBuilder.build(), fullUrl)

            val responseBody = response.body?.string() ?: ""

            handleAfterResponse<Any>(fullUrl, response.code, responseBody)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error("[HttpManager] Request Failed: $fullUrl")
            logger.error("[HttpManager] Error Details", e.message ?: "unknown")
            // Every other failure, including the non-200 error from handleAfterResponse and cast
            // errors from payload handling, reaches callers as a RuntimeException holding only the
            // message.
            throw RuntimeException(e.message ?: "Network error")
        }
    }

    /**
     * With connectionMaxRetryCount = 1 there are at most two attempts. Only the exception types
     * from isRetryableConnectionException are retried, and anything else, such as a read timeout,
     * fails at once. delay suspends instead of blocking the IO thread.
     */
    private suspend fun executeWithConnectionRetry(request: Request, fullUrl: String): Response {
        var attempt = 0

        while (true) {
            try {
                return okHttpClient.newCall(request).execute()
            } catch (e: Exception) {
                if (!isRetryableConnectionException(e)) {
                    throw e
                }
                if (attempt >= connectionMaxRetryCount) {
                    throw e
                }
                attempt += 1
                logger.warn("[HttpManager] Connection setup failed, retrying request: $fullUrl, error=${e.javaClass.simpleName}, retry=$attempt")
                delay(connectionRetryDelayMs)
            }
        }
    }

    private fun isRetryableConnectionException(error: Exception): Boolean {
        return error is UnknownHostException || error is NoRouteToHostException || error is ConnectException
    }

    /**
     * Mutates the per-request headers map. The result is what request() uses as the GET query or
     * POST body.
     */
    private fun handleBeforeRequest(url: String, data: Any?, headers: MutableMap<String, String>): Any? {
        // Add Token
        headers["token"] = System.currentTimeMillis().toString()

        if (isEncryptionExcluded(url)) {
            return serializeData(data, headers)
        }

        // AES Encrypt
        // SecurityService expects String data. 
        // If data is Map, convert to JSON String first.
        val jsonStr = if (data is String) data else JSONObject(data as Map<*, *>).toString()
        // The ciphertext is wrapped as {"data": ciphertext} and, with the default content-type,
        // sent as data=<url-encoded ciphertext>.
        val encryptedData = SecurityService.aesEncrypt(jsonStr)

        // The encrypted payload is sent as the "data" field
        return serializeData(mapOf("data" to encryptedData), headers)
    }

    private fun <T> handleAfterResponse(url: String, responseCode: Int, responseBody: String): T {
        // Any status other than 200 is an error, including other 2xx codes such as 204.
        if (responseCode != 200) {
            throw RuntimeException("HTTP Error: $responseCode")
        }

        var finalData: Any
        // An empty body skips decryption. A failed decrypt logs a warning and keeps the raw body.
        if (!isDecryptionExcluded(url) && responseBody.isNotEmpty()) {
            try {
                finalData = SecurityService.aesDecrypt(responseBody)
            } catch (e: Exception) {
                logger.warn("[HttpManager] Decrypt failed, using raw data. URL: $url", e.message)
                finalData = responseBody
            }
        } else {
            finalData = responseBody
        }

        var resultMap = mutableMapOf<Any?, Any?>()

        // A Map result is copied. A String is parsed as a JSON object whose top-level values stay
        // as org.json types (nested JSONObject or JSONArray). Text that isn't a JSON object leaves
        // the map empty.
        if (finalData is Map<*, *>) {
            resultMap = (finalData as Map<Any?, Any?>).toMutableMap()
        } else if (finalData is String) {
            try {
                val jsonObject = JSONObject(finalData)
                val map = mutableMapOf<Any?, Any?>()
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    map[key] = jsonObject.get(key)
                }
                resultMap = map
            } catch (e: Exception) {
                // Not a JSON object, fall back to an empty map
            }
        }

        // For example {"status":0,"msg":"ok"} also gets code = 0. An existing "code" is never
        // overwritten.
        if (resultMap.containsKey("status") && !resultMap.containsKey("code")) {
            resultMap["code"] = resultMap["status"]
        }

        return resultMap as T
    }

    // --- Helpers ---

    private fun serializeData(data: Any?, headers: Map<String, String>): Any? {
        val contentType = headers["content-type"] ?: ""
        // Data is returned unchanged unless it is a Map and the content-type is form-urlencoded.
        if (!contentType.contains("application/x-www-form-urlencoded") || data !is Map<*, *>) {
            return data
        }

        val pairs = mutableListOf<String>()
        for ((key, value) in data) {
            // Top-level keys are cast to String, so a map with other key types makes this throw.
            appendFormPairs(key as String, value, pairs)
        }
        return pairs.joinToString("&")
    }

    /**
     * Flattens nested values into bracket names. {"a":{"b":[1,2]}} gives
     * a%5Bb%5D%5B0%5D=1&a%5Bb%5D%5B1%5D=2. A null, empty list or empty map gives "name=", and an
     * empty name drops the entry.
     */
    private fun appendFormPairs(prefix: String, value: Any?, pairs: MutableList<String>) {
        if (prefix.isEmpty()) return

        if (value == null) {
            pairs.add("${encode(prefix)}=")
            return
        }

        when (value) {
            is String, is Number, is Boolean -> {
                pairs.add("${encode(prefix)}=${encode(value.toString())}")
            }
            is List<*> -> {
                if (value.isEmpty()) {
                    pairs.add("${encode(prefix)}=")
                    return
                }
                for (i in value.indices) {
                    appendFormPairs("$prefix[${i}]", value[i], pairs)
                }
            }
            is Map<*, *> -> {
                if (value.isEmpty()) {
                    pairs.add("${encode(prefix)}=")
                    return
                }
                for ((childKey, childValue) in value) {
                    appendFormPairs("$prefix[$childKey]", childValue, pairs)
                }
            }
            else -> {
                pairs.add("${encode(prefix)}=${encode(value.toString())}")
            }
        }
    }

    private fun encode(value: String): String {
        // Form encoding: a space becomes "+" and brackets become %5B and %5D.
        return java.net.URLEncoder.encode(value, "UTF-8")
    }
    /**
     * Absolute http/https URLs pass through. Paths under push/v3/ join PUSH_BASE_URL, and all
     * others join API_BASE_URL, with exactly one slash between: base "B/" and "/user/info" give
     * "B/user/info".
     */
    private fun buildUrl(url: String): String {
        var finalUrl = url.trim()
        if (finalUrl.startsWith("http://", ignoreCase = true) || finalUrl.startsWith("https://", ignoreCase = true)) {
            return finalUrl
        }

        if (finalUrl.startsWith("push/v3/") || finalUrl.startsWith("/push/v3/")) {
            val baseLocal = ConfigService.PUSH_BASE_URL.trimEnd('/')
            if (finalUrl.startsWith("/")) finalUrl = finalUrl.substring(1)
            return "$baseLocal/$finalUrl"
        }

        val base = ConfigService.API_BASE_URL.trimEnd('/')
        if (finalUrl.startsWith("/")) finalUrl = finalUrl.substring(1)
        return "$base/$finalUrl"
    }

    private fun isEncryptionExcluded(url: String): Boolean {
        return checkWhiteList(url, listOf(
            "finance/", "v2/msg/", "v2/stat/", "v2/shop/", "v2/prize/", "preFapiao", "getDeviceStatus"
        ))
    }

    private fun isDecryptionExcluded(url: String): Boolean {
        // Same list as encryption plus "noenc", so a URL containing "noenc" is encrypted on send
        // but its response is read without decryption.
        return checkWhiteList(url, listOf(
            "finance/", "v2/msg/", "v2/stat/", "v2/shop/", "v2/prize/", "noenc", "preFapiao", "getDeviceStatus"
        ))
    }

    /**
     * Substring match on the whole resolved URL, so an entry matches in the host, path or query.
     */
    private fun checkWhiteList(url: String, list: List<String>): Boolean {
        if (list.isEmpty()) return false
        for (item in list) {
            if (url.contains(item)) return true
        }
        return false
    }
}
