/*
 * Handles backend calls made for the logged-in user: page visit and leave tracking, behavior and
 * contract logs, app show and hide reports, the system notice and the server status check. It also
 * handles a third-party wake-up URI. Most calls resolve the runtime user id first and return a
 * neutral value (0, false or nothing) when that id is not positive or the HTTP call throws,
 * instead of passing errors up. A bids token moves from handleRuntimeUri, which parses it and
 * caches it in memory and storage, to consumePendingBidsRoute, which fires a main.navigate event
 * once a listener exists and then clears both copies. Instance flags stop server checks from
 * overlapping and maintenance dialogs from stacking.
 */
package cn.valrorio.common.services

import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getConfigService
import cn.valrorio.core.services.getHttpManager

import java.net.URLDecoder

import org.json.JSONObject

/**
 * 系统服务
 */
class SystemService private constructor() {

    /**
     * Double-checked locking: the volatile read outside the lock skips synchronization after the
     * first creation, and the second null check inside the lock stops two threads from each
     * building an instance.
     */
    companion object {
        @Volatile
        private var instance: SystemService? = null

        fun getInstance(): SystemService {
            return instance ?: synchronized(this) {
                instance ?: SystemService().also { instance = it }
            }
        }
    }

    private val logger = Logger("SystemService")
    /**
     * Set while a status request is in flight, so an overlapping call reuses the last known
     * serverMaintaining value instead of sending another request.
     */
    private var checkingServerStatus = false
    private var serverMaintaining = false
    /**
     * Stops a second maintenance modal from opening while one is already showing.
     */
    private var showingServerStatusDialog = false
    /**
     * Fallback modal text, used when the configured notice message is empty.
     */
    private val defaultServerNoticeMsg =
        "\u65b0\u7248\u672c\u7cfb\u7edf\u6b63\u5728\u5347\u7ea7\u4e2d\uff0c\u672c\u6b21\u5347\u7ea7\u9884\u8ba1\u9700\u898130\u5206\u949f\u5de6\u53f3\uff0c\u8bf7\u60a8\u7a0d\u540e\u518d\u8bd5\uff0c\u656c\u8bf7\u671f\u5f85\uff01"
    private val appShowApiPath = "activity/app/show"
    private val appHideApiPath = "activity/app/hide"
    /**
     * A wake-up URI must start with exactly this prefix; everything after it is treated as
     * URL-encoded JSON.
     */
    private val thirdPartyArgsPrefix = "valrorio://valrorio.cn?args="
    /**
     * The persisted copy lets readPendingBidsToken recover the token whenever the in-memory field
     * is empty.
     */
    private val pendingBidsTokenStorageKey = "pendingBidsToken"
    private val pendingBidsRouteName = "pages/book/customer/apply_cars/apply_cars"
    /**
     * Volatile so that a token written by handleRuntimeUri on one thread is visible to
     * consumePendingBidsRoute on another.
     */
    @Volatile
    private var pendingBidsToken = ""

    private fun resolveUserId(): Long {
        return getUserService().runtimeUserId
    }

    /**
     * 记录页面访问
     * @param pageId 页面ID
     * @return 访问记录ID
     */
    suspend fun visitPage(pageId: Int): Int {
        // Returns the server's visit id only when code is 200 and data is numeric. Every other
        // outcome gives 0, which leavePage reads as no visit to close.
        return try {
            val userId = resolveUserId()
            if (userId <= 0) {
                0
            } else {
                val manager = getHttpManager()
                val data = mapOf("userId" to userId, "pageId" to pageId)

                val res = manager.post<Map<String, Any?>>("app/visitPage", data) as Map<String, Any?>
                // A missing or non-numeric code becomes 0 and falls into the failure branch.
                val code = (res["code"] as? Number)?.toInt() ?: 0

                if (code == 200) {
                    (res["data"] as? Number)?.toInt() ?: 0
                } else {
                    0
                }
            }
        } catch (e: Exception) {
            logger.error("[SystemService] visitPage error", e.message)
            0
        }
    }

    /**
     * 记录页面离开
     * @param visitId 访问记录ID
     */
    suspend fun leavePage(visitId: Int) {
        // 0 is visitPage's no-record result, so nothing is sent.
        if (visitId == 0) return

        try {
            val userId = resolveUserId()
            if (userId <= 0) return

            val manager = getHttpManager()
            val data = mapOf("userId" to userId, "visitId" to visitId)

            manager.post("app/leavePage", data)
        } catch (e: Exception) {
            logger.error("[SystemService] leavePage error", e.message)
        }
    }

    /**
     * 上报操作日志
     * @param type 事件描述
     * @param content 行为描述
     */
    suspend fun reportBehaviorLog(type: String, content: String) {
        try {
            val userId = resolveUserId()
            if (userId <= 0) return

            val manager = getHttpManager()
            val data = mapOf("userId" to userId, "type" to type, "content" to content)
            manager.post<Any?>("user-log/reportBehaviorLog", data)
            logger.info("[SystemService] Report behavior log success")
        } catch (e: Exception) {
            logger.error("[SystemService] reportBehaviorLog error", e.message)
        }
    }

    /**
     * 上报合同日志
     * @param content 合同日志内容
     * @param bookId 合同ID
     */
    suspend fun reportContractLog(content: String, bookId: Int = 0) {
        try {
            val userId = resolveUserId()
            if (userId <= 0) return

            val manager = getHttpManager()
            val data = mapOf("userId" to userId, "bookId" to bookId, "content" to content)
            manager.post<Any?>("user-log/reportContractLog", data)
            logger.info("[SystemService] Report contract log success")
        } catch (e: Exception) {
            logger.error("[SystemService] reportContractLog error", e.message)
        }
    }

    /**
     * 上报应用上线状态
     * @param userId 用户ID(可空,传 0 或负数时取运行期登录态)
     */
    suspend fun onAppShow(userId: Long = 0) {
        // A positive argument takes priority. For example, onAppShow(0) with runtime id 42 reports
        // 42, while a runtime id of 0 sends nothing.
        val finalUserId = if (userId > 0) userId else resolveUserId()
        if (finalUserId <= 0) return
        reportAppOnlineStatus(appShowApiPath, finalUserId, "show")
    }

    /**
     * 上报应用下线状态
     * @param userId 用户ID(可空,传 0 或负数时取运行期登录态)
     */
    suspend fun onAppHide(userId: Long = 0) {
        val finalUserId = if (userId > 0) userId else resolveUserId()
        if (finalUserId <= 0) return
        reportAppOnlineStatus(appHideApiPath, finalUserId, "hide")
    }

    /**
     * 第三方唤醒 URI 预处理（缓存 bids token）
     * @param uri 第三方唤醒原始 URI
     */
    fun handleRuntimeUri(uri: String) {
        // A URI that does not match or cannot be parsed gives an empty token, and any token cached
        // earlier is kept.
        val token = extractBidsTokenFromUri(uri)
        if (token.isEmpty()) return
        pendingBidsToken = token
        // A storage failure is only logged; the in-memory copy still lets consumePendingBidsRoute
        // work in this process.
        runCatching {
            StorageUtil.getInstance().put(pendingBidsTokenStorageKey, token)
        }.onFailure {
            logger.warn("[SystemService] persist pending bids token failed", it.message)
        }
        logger.info("[SystemService] cache pending bids token")
    }

    /**
     * 自动消费第三方唤醒 bids token 并跳转目标页
     * @return 是否成功消费并触发跳转事件
     */
    fun consumePendingBidsRoute(): Boolean {
        val token = readPendingBidsToken()
        if (token.isEmpty()) return false
        // Returning early keeps the token for a later call, rather than clearing it after firing
        // an event that no one receives.
        if (!EventUtil.hasListeners("main.navigate")) {
            logger.info("[SystemService] defer pending bids route until navigator is ready")
            return false
        }

        return try {
            EventUtil.fire("main.navigate", mapOf(
                "routeName" to pendingBidsRouteName,
                "params" to mapOf("token" to token),
                "fromHome" to false,
            ))
            // The token is cleared only after fire returns normally, so an exception from fire
            // leaves it in place for another attempt.
            clearPendingBidsToken()
            logger.info("[SystemService] consume pending bids route success")
            true
        } catch (e: Exception) {
            logger.warn("[SystemService] consume pending bids route failed", e.message)
            false
        }
    }

    /**
     * 系统通知
     * @param userId 用户ID(可空,传 0 或负数时取运行期登录态)
     */
    suspend fun getSysNotice(userId: Long = 0): Boolean {
        return try {
            val finalUserId = if (userId > 0) userId else resolveUserId()
            if (finalUserId <= 0) return false

            val manager = getHttpManager()
            val data = mapOf("userId" to finalUserId)

            val res = manager.post<Map<String, Any?>>("app/get/notice", data) as Map<String, Any?>
            // The status may sit under code or status. For example, {status: 200} passes, and a
            // response with neither key counts as 0 and returns false.
            val code = (res["code"] as? Number)?.toInt() ?: (res["status"] as? Number)?.toInt() ?: 0
            if (code != 200) return false

            // The modal still appears when data is missing, with an empty title and empty content.
            val payload = res["data"] as? Map<String, Any>
            val title = (payload?.get("title") as? String ?: "").trim()
            val content = (payload?.get("content") as? String ?: "").trim()
            Uni.showModal(
                title = title,
                content = content,
                showCancel = false,
                confirmText = "\u786e\u5b9a"
            )
            logger.info("[SystemService] show system notice success")
            true
        } catch (e: Exception) {
            logger.warn("[SystemService] getSysNotice error", e.message)
            false
        }
    }

    /**
     * 检查服务器状态
     * @param showDialog 是否在维护时自动弹窗
     * @return true=可用, false=维护中
     */
    suspend fun checkServerStatus(showDialog: Boolean = true): Boolean {
        if (checkingServerStatus) {
            return !serverMaintaining
        }
        checkingServerStatus = true
        return try {
            val manager = getHttpManager()
            val res = manager.post<Map<String, Any?>>("app/check/status") as Map<String, Any?>
            val code = (res["code"] as? Number)?.toInt() ?: (res["status"] as? Number)?.toInt() ?: 0
            // A non-200 response counts as available, as do an exception and a missing or
            // non-boolean data field, so only an explicit data=false marks maintenance.
            if (code != 200) return true

            val available = res["data"] as? Boolean ?: true
            serverMaintaining = !available
            if (!available) {
                // With showDialog=false the maintenance state is still recorded, and the caller
                // decides what to show.
                if (showDialog) showServerStatusDialog()
                false
            } else {
                true
            }
        } catch (e: Exception) {
            logger.error("[SystemService] checkServerStatus error", e.message)
            true
        } finally {
            // Runs on every exit, including the early return, so the next call sends a fresh
            // request.
            checkingServerStatus = false
        }
    }

    /**
     * Failures are logged as warnings and swallowed, so a failed report does not reach onAppShow
     * or onAppHide.
     */
    private suspend fun reportAppOnlineStatus(apiPath: String, userId: Long, action: String) {
        try {
            val manager = getHttpManager()
            val data = mapOf("userId" to userId)
            manager.post<Any?>(apiPath, data)
            logger.info("[SystemService] app $action report success")
        } catch (e: Exception) {
            logger.warn("[SystemService] app $action report failed", e.message)
        }
    }

    /**
     * Example: the prefix followed by %7B%22type%22%3A%22BIDS%22%2C%22token%22%3A%22abc%22%7D
     * decodes to {"type":"BIDS","token":"abc"}. The type lowercases to bids, so abc is returned.
     */
    private fun extractBidsTokenFromUri(uri: String): String {
        val raw = uri.trim()
        if (raw.isEmpty()) return ""
        if (!raw.startsWith(thirdPartyArgsPrefix)) return ""
        val argsText = raw.substring(thirdPartyArgsPrefix.length).trim()
        if (argsText.isEmpty()) return ""
        // If decoding throws, for example on a malformed % sequence, the undecoded text is parsed
        // as JSON as it is.
        val decoded = try {
            URLDecoder.decode(argsText, "UTF-8")
        } catch (_: Exception) {
            argsText
        }
        val json = try {
            JSONObject(decoded)
        } catch (_: Exception) {
            return ""
        }
        // The type match ignores case, and any type other than bids gives an empty token.
        val type = json.optString("type", "").lowercase()
        if (type != "bids") return ""
        return resolveBidsTokenFromJson(json)
    }

    private fun readPendingBidsToken(): String {
        val cached = pendingBidsToken.trim()
        // The in-memory token takes priority; storage is read only when it is blank, and a read
        // failure gives an empty string.
        if (cached.isNotEmpty()) return cached
        return runCatching {
            (StorageUtil.getInstance().getSync(pendingBidsTokenStorageKey, "") as? String ?: "").trim()
        }.getOrDefault("")
    }

    private fun clearPendingBidsToken() {
        pendingBidsToken = ""
        runCatching {
            StorageUtil.getInstance().delete(pendingBidsTokenStorageKey)
        }.onFailure {
            logger.warn("[SystemService] clear pending bids token failed", it.message)
        }
    }

    // 先查当前层的 token 字段，找不到再递归查嵌套对象
    private fun resolveBidsTokenFromJson(json: JSONObject): String {
        // Keys are tried in this order at the current level, and blank values are skipped. For
        // example, {token: "", id: "7", data: {token: "x"}} gives 7.
        val tokenKeys = arrayOf("token", "bidsToken", "bidToken", "bids", "id")
        for (key in tokenKeys) {
            val value = json.optString(key, "").trim()
            if (value.isNotEmpty()) return value
        }
        // Nested objects are searched depth-first in this key order, and the first non-empty
        // result wins.
        val nestedKeys = arrayOf("data", "payload", "args")
        for (key in nestedKeys) {
            val nested = json.optJSONObject(key) ?: continue
            val nestedToken = resolveBidsTokenFromJson(nested)
            if (nestedToken.isNotEmpty()) return nestedToken
        }
        return ""
    }

    private suspend fun showServerStatusDialog() {
        // The flag is cleared in finally, so a failure to load the config or show the modal does
        // not block later dialogs.
        if (showingServerStatusDialog) return
        showingServerStatusDialog = true
        try {
            val noticeMsg = getConfigService().getConfig().noticeMsg
            val content = if (noticeMsg.isEmpty()) defaultServerNoticeMsg else noticeMsg
            Uni.showModal(content = content, showCancel = false, confirmText = "\u786e\u5b9a")
        } catch (e: Exception) {
            logger.warn("[SystemService] showServerStatusDialog error", e.message)
        } finally {
            showingServerStatusDialog = false
        }
    }
}

/**
 * Created eagerly when this file's top-level declarations are first loaded, and shared as the
 * single instance.
 */
val systemService: SystemService = SystemService.getInstance()
/**
 * The JvmName keeps this function from clashing with the JVM getter getSystemService that the
 * systemService property produces.
 */
@JvmName("getSystemServiceCall") fun getSystemService() = systemService
