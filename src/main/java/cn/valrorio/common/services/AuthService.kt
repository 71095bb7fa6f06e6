package cn.valrorio.common.services

import android.content.Context
import android.content.SharedPreferences

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

class AuthService private constructor() {
    
    companion object {
        @Volatile
        private var instance: AuthService? = null
        
        fun getInstance(): AuthService {
            // Double-checked locking: the volatile field lets the fast path skip the lock once an
            // instance exists, and the second check inside the lock stops two threads each
            // creating one.
            return instance ?: synchronized(this) {
                instance ?: AuthService().also { instance = it }
            }
        }

        private const val PREF_NAME = "security_prefs"
        private const val KEY_COMMAND_PWD = "command_password"
        private const val KEY_COMMAND_PWD_USER_ID = "command_password_user_id"
        private const val KEY_COMMAND_PWD_USER_PREFIX = "command_password-"
        private const val SESSION_STORAGE_PREFIX = "sessionId-"
        private const val SAFETY_STORAGE_KEY_PREFIX = "safety-"
        private const val SAFETY_VERIFY_TIME_KEY_PREFIX = "safetyVerifyTime-"
        /**
         * 5 * 60 * 1000 = 300000 ms, that is five minutes.
         */
        private const val APP_FOREGROUND_SAFETY_VERIFY_INTERVAL_MS = 5 * 60 * 1000L
        private const val SAFETY_COMMAND_CANCEL_FLAG_KEY = "safetyCommandCanceledByUser"
        private const val BIOMETRIC_PROMPT_SUBTITLE = "请完成系统生物认证"
        private const val SESSION_CHECK_SUCCESS_DELAY_MS = 7000L
        private const val SESSION_CHECK_FAIL_DELAY_MS = 30000L
        private const val SESSION_CHECK_INVALID_RETRY_DELAY_MS = 1200L
        private const val ONE_CLICK_PREFETCH_DEFAULT_TIMEOUT_MS = 5000L

        suspend fun getCheckCode(phone: String): Map<String, Any> {
            return httpManager.post("code/get", mapOf("phone" to phone))
        }
    }

    private val logger = Logger("AuthService")
    /**
     * SupervisorJob keeps one failed background task from cancelling the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var oneClickAnonymousPhone: String = ""

    private var context: Context? = null
    private var pref: SharedPreferences? = null
    private var runtimeUser: UserInfo? = null
    private var currentUserId: Long = 0L
    @Volatile
    private var sessionChecking = false
    @Volatile
    private var sessionInvalidHandling = false
    @Volatile
    private var sessionMonitorEnabled =false
    private var sessionMonitorJob: Job? = null

    @Volatile
    private var appForegroundSafetyVerifyRunning = false

    private val safetyTracePrefix = "[SafetyTrace/auth]"

    private val routeRequests = mutableListOf<AuthRouteRequest>()

    private val biometricAuthenticators = 255

    private var pendingLoginCommit: PendingLoginCommit? = null

    private var navigate: ((String, Map<String, Any>?) -> Unit)? = null

    fun init(context: Context) {
        // The application context is kept instead of the caller's, so a long-lived singleton does
        // not hold on to an Activity.
        this.context = context.applicationContext
        this.pref = this.context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        StorageUtil.getInstance(this.context!!)
    }

    private fun requireStorage(): StorageUtil {
        return StorageUtil.getInstance(context)
    }

    private fun initPreferences() {
        if (pref == null && context != null) {
            pref = context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    fun setCurrentUserId(userId: Long) {
        // Negative ids are stored as 0, so every check can use "> 0" to mean a user is present.
        currentUserId = if (userId > 0) userId else 0L
    }

    fun bindNavigator(onNavigate: (String, Map<String, Any>?) -> Unit) {
        navigate = onNavigate
    }

    /**
     * Returns a snapshot and empties the queue, so each request is handed out only once.
     */
    fun consumeRouteRequests(): List<AuthRouteRequest> {
        val result = routeRequests.toList()
        routeRequests.clear()
        return result
    }

    suspend fun getCheckCode(phone: String): Map<String, Any> {
        return Companion.getCheckCode(phone)
    }

    fun hydrateRuntimeUser(user: UserInfo?) {
        updateRuntimeUser(user)
    }

    private fun updateRuntimeUser(user: UserInfo?) {
        // A missing user or a non-positive id counts as logged out: the cached user and id are
        // cleared and session monitoring stops.
        if (user == null || user.userId <= 0L) {
            runtimeUser = null
            userService.setRuntimeUser(null)
            setCurrentUserId(0L)
            stopSessionMonitor()
            return
        }
        // A copy is kept here so later changes to the caller's object do not alter the cached
        // user, while userService gets the instance as passed.
        runtimeUser = user.copy()
        userService.setRuntimeUser(user)
        setCurrentUserId(user.userId)
        startSessionMonitor()
    }

    fun getUserId(): Long {
        // Lookup order is the cached id, then the runtime user, then persisted storage; the first
        // positive value wins and is cached in currentUserId, and 0 means no user.
        currentUserId.takeIf { it > 0L }?.let { return it }
        runtimeUser?.userId?.takeIf { it > 0L }?.let {
            currentUserId = it
            return it
        }
        return runCatching { requireStorage().userId }.getOrDefault(0L).also {
            if (it > 0L) currentUserId = it
        }
    }

    /**
     * Falls back to reading storage directly when getUserId gives nothing, and returns 0 when both
     * are empty.
     */
    private fun resolveUserId(): Long {
        val resolved = getUserId()
        if (resolved > 0L) return resolved
        val stored = runCatching { requireStorage().userId }.getOrDefault(0L)
        if (stored > 0L) {
            setCurrentUserId(stored)
            return stored
        }
        return stored
    }

    suspend fun getCurrentUser(): UserInfo? {
        val userId = resolveUserId()
        // With no resolvable id the runtime state is cleared too, so stale user data cannot
        // outlive the logout.
        if (userId <= 0L) {
            updateRuntimeUser(null)
            return null
        }
        // When the cached user already matches the resolved id, the database read is skipped.
        if (runtimeUser?.userId == userId) return runtimeUser
        val user = getUserFromDb(userId)
        updateRuntimeUser(user)
        return user
    }

    suspend fun sendCode(phone: String): SendCodeResult {
        return try {
            val result = getCheckCode(phone)
            // Only response code 200 counts as success; any other code uses the server message, or
            // a default when it has none.
            if (responseCode(result) == 200) {
                SendCodeResult(ok = true, message = "验证码发送成功")
            } else {
                SendCodeResult(ok = false, message = message(result, "发送失败"))
            }
        } catch (e: Exception) {
            logger.error("[AuthService] sendCode error", e.message)
            SendCodeResult(ok = false, message = "网络异常，请稍后再试")
        }
    }

    suspend fun login(phone: String, code: String): AuthResult {
        val reportContext = LoginReportContext("登录", "", System.currentTimeMillis())
        return try {
            val payload = mapOf(
                "phone" to phone,
                "code" to code,
                "native" to true
            )
            val result = httpManager.post("user/login", payload)
            // The entered phone is passed as a fallback, to be used if the response does not carry
            // one.
            handleLoginResponse(result, reportContext, fallbackPhone = phone)
        } catch (e: Exception) {
            logger.error("[AuthService] login error", e.message)
            AuthResult(ok = false, message = "请检查您的手机网络连接是否正常，或关闭手机网络重新打开再试下")
        }
    }

}
