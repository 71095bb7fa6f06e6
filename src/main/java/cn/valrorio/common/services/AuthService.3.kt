package cn.valrorio.common.services

import android.content.Context
import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AuthService {

    private var context: Context? = null
    private val logger = Logger("AuthService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var sessionInvalidHandling = false

    suspend fun resetPassword(phone: String, code: String): AuthResult {
        return try {
            val http = getHttpManager()
            val data = mapOf("phone" to phone, "code" to code)

            val raw = http.post("user/login/reset/pwd", data)
            val res = raw as Map<*, *>?
            val code = responseCode(res)
            val resData = mapValue(res, "data")

            if (code == 200 && resData != null) {
                // Accepts the user either nested under "user" or as the data map itself.
                val userData = mapValue(resData, "user") ?: resData
                val user = UserInfo(userData)
                clearSafetyVerifyConfig(user.getUserId())
                AuthResult(success = true, msg = "重置成功", user = user)
            } else {
                AuthResult(success = false, msg = message(res, "重置失败"))
            }
        } catch (e: Exception) {
            logger.error("[AuthService] resetPassword error", e.message)
            AuthResult(success = false, msg = "网络异常，请稍后再试")
        }
    }

    suspend fun logout(): Boolean {
        return try {
            val userId = resolveUserId()
            if (userId > 0) {
                // Remote cleanup runs detached on the IO scope, so logout does not wait for it and
                // its failures do not reach this method.
                scope.launch {
                    logoutCleanup(userId)
                }
            }
            // Local teardown runs on both paths, so logout always reports true.
            getSocketService().stop()
            clearLocalUserData()
            true
        } catch (e: Exception) {
            logger.error("[AuthService] logout error", e.message)
            getSocketService().stop()
            clearLocalUserData()
            true // 无论如何都算成功
        }
    }

    suspend fun reopenLoginPage(params: Map<String, Any?> = emptyMap()) {
        clearLocalUserData()
        EventUtil.fire("auth.reopen.login", params)
    }

    /**
     * 查询当前用户 sessionId 是否仍然有效。
     *
     * 网络异常时 isNetworkError 为 true，以区别于服务器明确拒绝。无本地用户时视为无效。
     */
    suspend fun checkSession(): SessionCheckResult {
        return try {
            val userId = resolveUserId()
            if (userId <= 0) {
                // 本地无用户，无需校验
                return SessionCheckResult(valid = false)
            }
            val cachedSessionId = readCachedSessionId(userId)
            val http = getHttpManager()
            val raw = http.post("user/check/sessionId", mapOf(
                "userId" to userId,
                "uSessionId" to cachedSessionId,
            ))
            val res = raw as Map<*, *>?
            val code = responseCode(res)
            val data = mapValue(res, "data")

            // A non-200 code or missing data is treated as valid, so a server fault never logs the
            // user out; only an explicit false "status" does.
            if (code != 200 || data == null) {
                // 服务器异常，跳过检查
                return SessionCheckResult(valid = true)
            }

            val serverSessionId = asString(data["sessionId"]).trim()
            // A blank server sessionId keeps the old cache entry, yet the result still carries the
            // blank value.
            if (serverSessionId.isNotEmpty()) {
                saveCachedSessionId(userId, serverSessionId)
            }
            // A missing or unreadable status defaults to true (valid).
            val valid = asBoolean(data["status"], true)
            if (!valid) {
                clearCachedSessionId(userId)
            }
            SessionCheckResult(valid = valid, cachedSessionId = serverSessionId)
        } catch (e: Exception) {
            logger.error("[AuthService] checkSession error", e.message)
            // 网络异常区分于"服务器明确拒绝"
            SessionCheckResult(valid = true, isNetworkError = true)
        }
    }

    // 弹窗提示账号已在别处登录，确认后停止长连接并重新打开登录页；处理中重复触发直接返回 false
    private suspend fun handleSessionInvalid(): Boolean {
        // Re-entry guard: a second session-invalid trigger while the modal or logout is in
        // progress returns false at once instead of stacking another dialog. The check and set are
        // two separate steps, so it is not atomic across threads.
        if (sessionInvalidHandling) return false
        sessionInvalidHandling = true
        val confirmed = try {
            suspendCancellableCoroutine<Boolean> { continuation ->
                Uni.showModal(
                    content = "您的账号已在其他地方登录，如非本人操作，请再次重新登录或联系车商记客服",
                    showCancel = false,
                    editable = false,
                    confirmText = "确定",
                    cancelable = false,
                    forceShow = true,
                ) { res ->
                    if (continuation.isActive) continuation.resume(res.confirm == true)
                }
            }
        } catch (e: Exception) {
            logger.warn("[AuthService] session invalid showModal failed", e.message)
            false
        }
        // A dismissed or failed modal clears the flag so a later trigger can show the dialog
        // again.
        if (!confirmed) {
            sessionInvalidHandling = false
            return false
        }
        return try {
            // NonCancellable so that once the user has confirmed, the socket stop and the jump to
            // the login page both finish even if the calling coroutine is cancelled.
            withContext(NonCancellable) {
                getSocketService().stop()
                reopenLoginPage(mapOf("exit" to true))
            }
            sessionInvalidHandling = false
            true
        } catch (e: Exception) {
            logger.error("[AuthService] session invalid local logout error", e.message)
            sessionInvalidHandling = false
            false
        }
    }
}
