/*
 * Manages sign-in for the app's one current user: code and one-click login, auto-login, logout, a
 * background session check, and a local safety check that uses a six-character command password
 * and biometrics. A login response goes through handleLoginResponse, which works out the safety
 * config from preferences, storage and the server. The user is then either persisted at once or
 * parked in pendingLoginCommit until commitPendingLoginIfNeeded runs after the check passes.
 * Persisting writes the user id, runtime user, command password, tabbars and cached session id,
 * and starts a coroutine loop that polls the server session. Command passwords sit in
 * SharedPreferences twice, once per user and once in a global slot tagged with its owner id, while
 * the safety config is JSON in StorageUtil under a per-user key. init must run with a Context
 * before the preference and storage helpers can read or write anything.
 */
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
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlin.coroutines.resume
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import android.content.pm.PackageManager
import android.os.Build
import androidx.biometric.BiometricManager
import cn.valrorio.common.models.UserModel
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BookEntity
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.core.database.entities.ShopEntity
import org.json.JSONArray
import cn.valrorio.core.services.HttpRequestGuardOptions
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import cn.valrorio.core.database.entities.UserEntity

/**
 * 登录验证配置。
 */
data class SafetyVerifyConfig(
    val command: Boolean = false,
    val password: String = "",
    val time: Long = 0L,
    val finger: Boolean = false
)

/**
 * Lets this file refer to the model's send-code result type by a short name.
 */
typealias SendCodeResult = cn.valrorio.common.models.SendCodeResult

/**
 * Process-wide singleton with a private constructor. All of its mutable state (runtime user,
 * current id, pending login, monitor job) is shared by every caller of getInstance and of the
 * top-level authService.
 */
class AuthService private constructor() {
    
    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully published instance. The
         * second null check inside synchronized stops two threads that raced past the first check
         * from each building one.
         */
        @Volatile
        private var instance: AuthService? = null
        
        fun getInstance(): AuthService {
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
         * Five minutes in milliseconds (300,000), the same window verifyOnAppForegroundIfNeeded
         * checks with its literal.
         */
        private const val APP_FOREGROUND_SAFETY_VERIFY_INTERVAL_MS = 5 * 60 * 1000L
        private const val SAFETY_COMMAND_CANCEL_FLAG_KEY = "safetyCommandCanceledByUser"
        private const val BIOMETRIC_PROMPT_SUBTITLE = "请完成系统生物认证"
        /**
         * The session loop waits 7 s after a valid check, 30 s after a network error or exception,
         * and 1.2 s after an invalid session the user did not confirm away.
         */
        private const val SESSION_CHECK_SUCCESS_DELAY_MS = 7000L
        private const val SESSION_CHECK_FAIL_DELAY_MS = 30000L
        private const val SESSION_CHECK_INVALID_RETRY_DELAY_MS = 1200L
        /**
         * Default wait for preLoginOneClick, which caps any timeout at 200 ms.
         */
        private const val ONE_CLICK_PREFETCH_DEFAULT_TIMEOUT_MS = 5000L

        /**
         * Posts only the phone number to code/get and returns the raw response map. sendCode turns
         * that map into a user-facing result.
         */
        suspend fun getCheckCode(phone: String): Map<String, Any> {
            return httpManager.post("code/get", mapOf("phone" to phone))
        }
    }

    private val logger = Logger("AuthService")
    /**
     * SupervisorJob keeps one failing background launch (device binding, login log, user refresh)
     * from cancelling the others. Work runs on the IO dispatcher, and only sessionMonitorJob is
     * ever cancelled by this class.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * preLoginOneClick resets this to empty before each pre-login attempt.
     */
    private var oneClickAnonymousPhone: String = ""

    /**
     * Holds the application context passed to init, and stays null until init runs.
     */
    private var context: Context? = null
    private var pref: SharedPreferences? = null
    /**
     * Copy of the signed-in user kept in memory. updateRuntimeUser sets and clears it together
     * with currentUserId and the session monitor.
     */
    private var runtimeUser: UserInfo? = null
    /**
     * Zero means no user is known yet. getUserId fills it lazily from runtimeUser or storage.
     */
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

    /**
     * Route requests made while no navigator is bound. consumeRouteRequests drains them.
     */
    private val routeRequests = mutableListOf<AuthRouteRequest>()


    /**
     * Login that succeeded on the server but still needs the safety check. It is cleared by
     * commit, abandon, a failed login response and clearLocalUserData.
     */
    private var pendingLoginCommit: PendingLoginCommit? = null


    /**
     * Keeps the application context rather than the caller's, opens the private preferences file
     * and warms the StorageUtil singleton. Call this before any method that reads preferences or
     * storage.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        this.pref = this.context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        StorageUtil.getInstance(this.context!!)
    }

    /**
     * Passes the possibly null context through, so storage access before init depends on
     * StorageUtil's own handling.
     */
    private fun requireStorage(): StorageUtil {
        return StorageUtil.getInstance(context)
    }

    /**
     * Lazily opens preferences when init set a context but pref is missing. Without a context it
     * stays null, and every pref?. call falls back to its default.
     */
    private fun initPreferences() {
        if (pref == null && context != null) {
            pref = context!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        }
    }

    fun setCurrentUserId(userId: Long) {
        // Clamps non-positive ids to 0 so zero is the single "no user" value. For example, -5 is
        // stored as 0.
        currentUserId = if (userId > 0) userId else 0L
    }

    /**
     * Passing null unbinds the navigator, after which pushName queues requests instead.
     */
    fun bindNavigator(onNavigate: ((String, Map<String, Any?>) -> Unit)?) {
        navigate = onNavigate
    }

    fun consumeRouteRequests(): List<AuthRouteRequest> {
        // Copies the queue before clearing it, so each request is handed out exactly once.
        val result = routeRequests.toList()
        routeRequests.clear()
        return result
    }

    suspend fun getCheckCode(phone: String): Map<String, Any> {
        return Companion.getCheckCode(phone)
    }

    fun hydrateRuntimeUser(user: UserInfo?) {
        // Public entry to updateRuntimeUser. A valid user also starts the session monitor, and
        // null or id ≤ 0 stops it.
        updateRuntimeUser(user)
    }

    /**
     * An invalid user wipes the runtime user, the user service's copy and the current id, and
     * stops the monitor. A valid user stores user.copy() here, gives the user service the caller's
     * instance, and starts the monitor.
     */
    private fun updateRuntimeUser(user: UserInfo?) {
        if (user == null || user.userId <= 0L) {
            runtimeUser = null
            userService.setRuntimeUser(null)
            setCurrentUserId(0L)
            stopSessionMonitor()
            return
        }
        runtimeUser = user.copy()
        userService.setRuntimeUser(user)
        setCurrentUserId(user.userId)
        startSessionMonitor()
    }

    /**
     * Looks in currentUserId, then runtimeUser, then storage, and caches any positive result. For
     * example, with currentUserId 0 and runtimeUser id 42 it sets currentUserId to 42 and returns
     * 42. A storage exception gives 0.
     */
    fun getUserId(): Long {
        currentUserId.takeIf { it > 0L }?.let { return it }
        runtimeUser?.userId?.takeIf { it > 0L }?.let {
            currentUserId = it
            return it
        }
        return runCatching { requireStorage().getUserId() }.getOrDefault(0L).also {
            if (it > 0L) currentUserId = it
        }
    }

    /**
     * Reads storage again if getUserId found nothing. When both give a non-positive value it
     * returns that value, which callers treat as no user.
     */
    private fun resolveUserId(): Long {
        val resolved = getUserId()
        if (resolved > 0L) return resolved
        val stored = runCatching { requireStorage().getUserId() }.getOrDefault(0L)
        if (stored > 0L) {
            setCurrentUserId(stored)
            return stored
        }
        return stored
    }

    /**
     * With no user id it clears runtime state and stops the monitor. It reuses runtimeUser when
     * the ids match, and otherwise loads from the database; a missing row also clears runtime
     * state through updateRuntimeUser(null).
     */
    suspend fun getCurrentUser(): UserInfo? {
        val userId = resolveUserId()
        if (userId <= 0L) {
            updateRuntimeUser(null)
            return null
        }
        if (runtimeUser?.userId == userId) return runtimeUser
        val user = getUserFromDb(userId)
        updateRuntimeUser(user)
        return user
    }

    /**
     * Success only when the response code is 200. Other codes carry the server's msg or a default,
     * and any exception becomes a generic network message.
     */
    suspend fun sendCode(phone: String): SendCodeResult {
        return try {
            val result = getCheckCode(phone)
            if (responseCode(result) == 200) {
                SendCodeResult(success = true, message = "验证码发送成功")
            } else {
                SendCodeResult(success = false, message = message(result, "发送失败"))
            }
        } catch (e: Exception) {
            logger.error("[AuthService] sendCode error", e.message)
            SendCodeResult(success = false, message = "网络异常，请稍后再试")
        }
    }

    /**
     * The typed phone is passed as the fallback, so a user record whose phone comes back blank
     * still gets one.
     */
    suspend fun login(phone: String, code: String): AuthResult {
        val reportContext = LoginReportContext("登录", "", System.currentTimeMillis())
        return try {
            val payload = mapOf(
                "phone" to phone,
                "code" to code,
                "native" to true
            )
            val result = httpManager.post<Map<String, Any?>>("user/login", payload)
            handleLoginResponse(result, reportContext, fallbackPhone = phone)
        } catch (e: Exception) {
            logger.error("[AuthService] login error", e.message)
            AuthResult(success = false, message = "请检查您的手机网络连接是否正常，或关闭手机网络重新打开再试下")
        }
    }



    /**
     * Uses the trimmed token, or the access code when the token is blank. If both are blank it
     * fails without a request.
     */
    suspend fun loginByOneClick(payload: OneClickLoginPayload): AuthResult {
        val token = payload.token.trim().ifEmpty { payload.accessCode.trim() }
        if (token.isEmpty()) {
            return AuthResult(success = false, message = "登录失败")
        }

        val reportContext = LoginReportContext(
            loginType = "一键登录",
            loginToken = "",
            loginStartTime = System.currentTimeMillis()
        )
        try {
            val params = mutableMapOf<String, Any?>(
                "token" to token,
                "processId" to payload.processId,
                "operator" to payload.operator,
                "accessCode" to payload.accessCode,
                "gyuid" to payload.gyuid,
                "phone" to payload.phone,
                "loginType" to "one_click",
                "isNative" to true
            )
            // Optional identity fields are trimmed and left out of the request when blank, instead
            // of being sent as empty strings.
            payload.idToken?.trim()?.takeIf { it.isNotEmpty() }?.let { params["idToken"] = it }
            payload.openId?.trim()?.takeIf { it.isNotEmpty() }?.let { params["openId"] = it }
            payload.unionId?.trim()?.takeIf { it.isNotEmpty() }?.let { params["unionId"] = it }
            payload.provider?.trim()?.takeIf { it.isNotEmpty() }?.let { params["provider"] = it }
            val response = getHttpManager().post<Map<String, Any?>>("huawei/user/login", params)
            return handleLoginResponse(response, reportContext, payload.phone)
        } catch (error: Exception) {
            logger.error("[AuthService] loginByOneClick error", error.message)
            return AuthResult(
                success = false,
                message = "请检查您的手机网络连接是否正常，或关闭手机网络重新打开再试下"
            )
        }
    }

    fun getOneClickAnonymousPhone(): String = oneClickAnonymousPhone

    suspend fun preLoginOneClick(timeoutMs: Long = ONE_CLICK_PREFETCH_DEFAULT_TIMEOUT_MS): Boolean {
        // Clears any earlier number so getOneClickAnonymousPhone returns empty afterwards. A
        // timeout of 5000 waits 200 ms, and -1 waits 0 ms.
        oneClickAnonymousPhone = ""
        // Wait briefly (at most 200 ms); one-click pre-login always reports unavailable.
        delay(timeoutMs.coerceAtLeast(0L).coerceAtMost(200L))
        return false
    }

    /**
     * Restores the stored user, optionally runs the local safety check, re-authenticates with the
     * server, reconciles the command password, and persists directly without the pending-login
     * step. Any exception gives an unsuccessful result.
     */
    suspend fun autoLogin(options: AutoLoginOptions = AutoLoginOptions()): AutoLoginResult {
        val startedAt = System.currentTimeMillis()
        return try {
            val userId = resolveUserId()
            if (userId <= 0) {
                AutoLoginResult(success = false)
            } else {
                val localUser = getUserFromDb(userId) ?: return AutoLoginResult(success = false)
                // The safety check runs on local data before any network call. A failure returns
                // needProfile = true instead of a plain failure.
                if (options.requireCommandVerify) {
                    val verified = verifyLoginSafetyBeforeEnterHome(
                        commandPassword = localUser.commandPwd,
                        verifyUserId = localUser.userId,
                        deferCloseOnSuccess = true
                    )
                    if (!verified) {
                        return AutoLoginResult(success = false, needProfile = true)
                    }
                }
                val response = getHttpManager().post<Map<String, Any?>>(
                    "user/autoLogin",
                    mapOf(
                        "userId" to userId,
                        "phone" to localUser.phone,
                        "version" to "V2",
                        "native" to true
                    )
                )
                val code = response.responseCode()
                val data = response.mapValue("data")
                // A non-200 code or missing data means the session could not be restored, and
                // nothing local is changed.
                if (code != 200 || data == null) {
                    return AutoLoginResult(success = false)
                }
                val userMap = data.mapValue("user") ?: data
                val user = UserInfo(userMap)
                if (user.userId <= 0) return AutoLoginResult(success = false)

                // Refresh the profile from the server while keeping the local identity fields.
                val userWithLocalIdentity = preserveLocalUserIdentityFields(user, localUser)
                // The server's commandPwd is trusted only when present and exactly six characters.
                // Otherwise the local password is the fallback, and forceRemote makes resolution
                // ask the server for the current one.
                val safetyPasswordField = resolveLoginCommandPasswordField(data)
                val hasAuthoritativeSafetyPassword = isAuthoritativeLoginCommandPassword(safetyPasswordField)
                val fallbackSafetyPassword = if (hasAuthoritativeSafetyPassword) safetyPasswordField.password else userWithLocalIdentity.commandPwd
                val safetyConfig = resolveLoginSafetyVerifyConfig(
                    commandPassword = fallbackSafetyPassword,
                    verifyUserId = userWithLocalIdentity.userId,
                    commandPasswordKnown = hasAuthoritativeSafetyPassword,
                    fallbackPhone = userWithLocalIdentity.phone,
                    forceRemote = !hasAuthoritativeSafetyPassword
                )
                val withSafetyPassword = applySafetyCommandPassword(userWithLocalIdentity, safetyConfig)
                // Persists at once whatever the safety config says. Unlike handleLoginResponse,
                // this path never fills pendingLoginCommit.
                val result = persistLoginSuccess(withSafetyPassword, data, LoginReportContext("自动登录", "", startedAt))
                if (!result.success) return AutoLoginResult(success = false)

                // Fetches the full profile 1.2 s later in the background, and drops it if the user
                // changed meanwhile.
                scheduleAutoLoginUserRefresh(withSafetyPassword.userId)

                AutoLoginResult(
                    success = true,
                    user = withSafetyPassword
                )
            }
        } catch (error: Exception) {
            logger.error("[AuthService] autoLogin error", error.message)
            AutoLoginResult(success = false)
        }
    }




    /**
     * Posts the phone and verification code. On success it clears the returned user's stored
     * safety config and command passwords and returns that user. The response-code val shadows the
     * code parameter, which has already been sent.
     */
    suspend fun resetPassword(phone: String, code: String): AuthResult {
        return try {
            val http = getHttpManager()
            val data = mapOf("phone" to phone, "code" to code)

            val raw = http.post<Map<String, Any?>>("user/login/reset/pwd", data)
            val res = raw
            val code = responseCode(res)
            val resData = mapValue(res, "data")

            if (code == 200 && resData != null) {
                val userData = mapValue(resData, "user") ?: resData
                val user = UserInfo(userData)
                clearSafetyVerifyConfig(user.userId)
                AuthResult(success = true, message = "重置成功", user = user)
            } else {
                AuthResult(success = false, message = message(res, "重置失败"))
            }
        } catch (e: Exception) {
            logger.error("[AuthService] resetPassword error", e.message)
            AuthResult(success = false, message = "网络异常，请稍后再试")
        }
    }

    /**
     * Starts the remote logout on the background scope so local cleanup does not wait for the
     * network. It stops the socket and clears local data, and returns true even when something
     * throws.
     */
    suspend fun logout(): Boolean {
        return try {
            val userId = resolveUserId()
            if (userId > 0) {
                scope.launch {
                    logoutRemote(userId)
                }
            }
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

    /**
     * Clears local state before firing the event, so listeners reopening the login page already
     * see no user.
     */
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
        // The result is built in three ways: no local user is invalid, a server error or missing
        // data counts as valid, and a thrown exception is valid with isNetworkError set.
        return try {
            val userId = resolveUserId()
            if (userId <= 0) {
                // 本地无用户，无需校验
                return SessionCheckResult(valid = false)
            }
            val cachedSessionId = readCachedSessionId(userId)
            val http = getHttpManager()
            val raw = http.post<Map<String, Any?>>("user/check/sessionId", mapOf(
                "userId" to userId,
                "uSessionId" to cachedSessionId,
            ))
            val res = raw
            val code = responseCode(res)
            val data = mapValue(res, "data")

            if (code != 200 || data == null) {
                // 服务器异常，跳过检查
                return SessionCheckResult(valid = true)
            }

            // A non-empty session id from the server replaces the cached one, keeping the next
            // check's uSessionId current.
            val serverSessionId = asString(data["sessionId"]).trim()
            if (serverSessionId.isNotEmpty()) {
                saveCachedSessionId(userId, serverSessionId)
            }
            // A missing status counts as valid. Strings count only when they are "true" or "1".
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
        // Check and set are on the caller's coroutine. The flag stays set until the modal and any
        // logout have finished.
        if (sessionInvalidHandling) return false
        sessionInvalidHandling = true
        val confirmed = try {
            // Suspends until the modal callback fires. The isActive test avoids resuming a
            // continuation that was already cancelled.
            suspendCancellableCoroutine<Boolean> { continuation ->
                Uni.showModal(
                    content = "您的账号已在其他地方登录，如非本人操作，请再次重新登录或联系车商记客服",
                    showCancel = false,
                    editable = false,
                    confirmText = "确定",
                ) { res ->
                    if (continuation.isActive) continuation.resume(res.confirm == true)
                }
            }
        } catch (e: Exception) {
            logger.warn("[AuthService] session invalid showModal failed", e.message)
            false
        }
        // Any answer other than confirm resets the flag, so the loop retries after 1.2 s and can
        // show the modal again.
        if (!confirmed) {
            sessionInvalidHandling = false
            return false
        }
        return try {
            // reopenLoginPage reaches clearLocalUserData, which calls stopSessionMonitor and
            // cancels the very job running this code. NonCancellable lets the socket stop and page
            // reopen finish instead of failing at their next suspension point.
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



    @Synchronized
    fun startSessionMonitor() {
        if (getUserId() <= 0L) return
        sessionMonitorEnabled = true
        val job = sessionMonitorJob
        if (job != null && job.isActive) return
        lateinit var launchedJob: Job
        launchedJob = scope.launch {
            delay(400L)
            runSessionCheckLoop()
        }
        sessionMonitorJob = launchedJob
        launchedJob.invokeOnCompletion {
            synchronized(this@AuthService) {
                if (sessionMonitorJob === launchedJob) {
                    sessionMonitorJob = null
                }
            }
        }
    }

    @Synchronized
    fun stopSessionMonitor() {
        sessionMonitorEnabled = false
        sessionMonitorJob?.cancel()
        sessionMonitorJob = null
        sessionChecking = false
    }

    /**
     * Each pass sets the next delay from the outcome. When the user confirms the modal,
     * clearLocalUserData has already disabled the monitor, so the check after the try ends the
     * loop.
     */
    private suspend fun runSessionCheckLoop() {
        while (sessionMonitorEnabled) {
            var nextDelay = SESSION_CHECK_SUCCESS_DELAY_MS
            // Another check or the invalid-session modal is in progress, so this pass only waits
            // the normal 7 s.
            if (sessionChecking || sessionInvalidHandling) {
                delay(nextDelay)
                continue
            }

            sessionChecking = true
            try {
                val result = checkSession()
                if (result.isNetworkError) {
                    nextDelay = SESSION_CHECK_FAIL_DELAY_MS
                } else if (result.valid) {
                    nextDelay = SESSION_CHECK_SUCCESS_DELAY_MS
                } else {
                    // -1 marks a completed logout. An unconfirmed modal retries in 1.2 s, for
                    // example valid=false followed by cancel.
                    nextDelay = if (handleSessionInvalid()) -1L else SESSION_CHECK_INVALID_RETRY_DELAY_MS
                }
            } catch (e: Exception) {
                logger.error("[AuthService] runSessionCheckLoop error", e.message)
                nextDelay = SESSION_CHECK_FAIL_DELAY_MS
            } finally {
                sessionChecking = false
            }

            if (!sessionMonitorEnabled) break
            // A negative delay means the next check runs without waiting
            if (nextDelay >= 0) {
                delay(nextDelay)
            }
        }
    }

    /**
     * With no user, any stored global password counts. With a user, a six-character per-user
     * password counts, and the global slot counts only if it is tagged with this user. Only key
     * presence is checked there, not length.
     */
    suspend fun hasPassword(): Boolean {
        initPreferences()
        val currentUserId = getUserId()
        if (currentUserId <= 0L) return pref?.contains("command_password") ?: false
        val userHasPassword = getUserCommandPassword(currentUserId)
        if (userHasPassword.length == 6) return true
        if (getGlobalCommandPasswordUserId() != currentUserId) return false
        return pref?.contains("command_password") ?: false
    }

    /**
     * Lookup follows hasPassword. With no user it returns the raw global value, and for a user it
     * returns "" when the global slot belongs to someone else.
     */
    suspend fun getPassword(): String {
        initPreferences()
        val currentUserId = getUserId()
        if (currentUserId > 0) {
            val userPassword = getUserCommandPassword(currentUserId)
            if (userPassword.length == 6) return userPassword
            if (getGlobalCommandPasswordUserId() != currentUserId) return ""
        }
        return pref?.getString("command_password", "") ?: ""
    }

    /**
     * Always writes the global slot, tagged with the user or untagged when there is none. The
     * per-user key is written only for a positive id. Values are trimmed but not length-checked.
     */
    suspend fun setPassword(pwd: String) {
        val currentUserId = getUserId()
        setGlobalCommandPassword(pwd, currentUserId)
        if (currentUserId <= 0L) return
        setUserCommandPassword(currentUserId, pwd)
    }

    /**
     * Clears the global slot first, then the per-user key when a user is known.
     */
    suspend fun removePassword() {
        val currentUserId = getUserId()
        removeGlobalCommandPassword()
        if (currentUserId <= 0L) return
        removeUserCommandPassword(currentUserId)
    }




    private val memoryCache: MutableMap<String, Any> = mutableMapOf()
    private val memoryListeners: MutableMap<String, MutableList<(Any?) -> Unit>> = mutableMapOf()

    /**
     * Resolves the user and a verify password, then parses the stored JSON for that user. Without
     * a user or stored JSON it returns a default built from the password; for example, "123456"
     * gives command=true, time=0, finger=false.
     */
    suspend fun getSafetyVerifyConfig(
        userId: Long,
        commandPassword: String?
    ): SafetyVerifyConfig {
        val resolvedUserId = if (userId > 0L) userId else resolveUserId()
        val verifyPassword = resolveLoginVerifyPassword(commandPassword, resolvedUserId)
        val fallback = createDefaultSafetyVerifyConfig(verifyPassword)
        if (resolvedUserId <= 0L) return fallback

        val raw = asString(requireStorage().get(buildSafetyStorageKey(resolvedUserId), "")).trim()
        if (raw.isEmpty()) return fallback

        return parseSafetyVerifyConfig(raw, verifyPassword)
    }

    /**
     * Adds two steps to the stored config: biometrics are turned off when the device cannot
     * authenticate (this is saved), and command stays on only with a six-character password, which
     * is blanked otherwise.
     */
    suspend fun getLocalLoginSafetyVerifyConfig(
        commandPassword: String?,
        verifyUserId: Long = 0L
    ): SafetyVerifyConfig {
        val resolvedUserId = if (verifyUserId > 0L) verifyUserId else resolveUserId()
        val config = getSafetyVerifyConfig(
            userId = resolvedUserId,
            commandPassword = commandPassword
        )
        val normalized = normalizeSafetyConfigByDeviceCapability(
            userId = resolvedUserId,
            config = config
        )
        val normalizedPassword = normalizeCommandPassword(normalized.password)
        val commandEnabled = normalized.command && normalizedPassword.length == 6
        return SafetyVerifyConfig(
            command = commandEnabled,
            password = if (commandEnabled) normalizedPassword else "",
            time = normalized.time,
            finger = normalized.finger
        )
    }

    /**
     * Saves normalized JSON, then mirrors the password into preferences. A disabled or short
     * password removes the per-user key, and also the global slot when this user is the current
     * one.
     */
    suspend fun saveSafetyVerifyConfig(
        userId: Long,
        config: SafetyVerifyConfig
    ) {
        val resolvedUserId = if (userId > 0L) userId else resolveUserId()
        if (resolvedUserId <= 0L) return

        val normalized = normalizeSafetyVerifyConfig(
            config = config,
            fallbackPassword = config.password
        )
        requireStorage().put(buildSafetyStorageKey(resolvedUserId), toJson(normalized).toString())

        if (!(normalized.command && normalized.password.length == 6)) {
            removeUserCommandPassword(resolvedUserId)
            if (canUseGlobalCommandPasswordForUser(resolvedUserId)) {
                removeGlobalCommandPassword()
            }
            return
        }

        setUserCommandPassword(resolvedUserId, normalized.password)
        if (canUseGlobalCommandPasswordForUser(resolvedUserId)) {
            setGlobalCommandPassword(normalized.password, resolvedUserId)
        }
    }

    /**
     * Stamps the current time as the edit time before saving.
     */
    suspend fun saveSafetyVerifyPreference(
        userId: Long,
        commandEnabled: Boolean,
        password: String,
        fingerEnabled: Boolean
    ) {
        saveSafetyVerifyConfig(
            userId = userId,
            config = SafetyVerifyConfig(
                command = commandEnabled,
                password = password,
                time = System.currentTimeMillis(),
                finger = fingerEnabled
            )
        )
    }

    /**
     * Deletes the stored JSON and per-user password, and the global slot only when it may belong
     * to this user. The verify time is left as is.
     */
    suspend fun clearSafetyVerifyConfig(userId: Long) {
        val resolvedUserId = if (userId > 0L) userId else resolveUserId()
        if (resolvedUserId <= 0L) return

        requireStorage().delete(buildSafetyStorageKey(resolvedUserId))
        removeUserCommandPassword(resolvedUserId)
        if (canUseGlobalCommandPasswordForUser(resolvedUserId)) {
            removeGlobalCommandPassword()
        }
    }

    /**
     * Records now as the last successful verify time, which restarts the foreground five-minute
     * window.
     */
    fun markSafetyVerifySuccess(userId: Long) {
        writeSafetyVerifyTime(if (userId <= 0L) getUserId() else userId)
    }



    /**
     * Works out the latest password (local, server or fallback), merges it with the stored config
     * and device capability, saves the outcome, and updates any matching pending login. With
     * userId ≤ 0 nothing is saved but a config is still returned.
     */
    suspend fun resolveLoginSafetyVerifyConfig(
        commandPassword: String?,
        verifyUserId: Long,
        commandPasswordKnown: Boolean = false,
        fallbackPhone: String,
        forceRemote: Boolean = false,
    ): SafetyVerifyConfig {
        val userId = if (verifyUserId > 0L) verifyUserId else resolveUserId()
        val resolvedPassword = resolveLatestCommandPassword(
            fallbackPassword = commandPassword.orEmpty(),
            userId = userId,
            fallbackKnown = commandPasswordKnown,
            phone = fallbackPhone,
            skipGuard = forceRemote,
        )
        // Synced with an empty password: the command check is turned off, only the finger setting is kept.
        if (resolvedPassword.synced && resolvedPassword.password.isEmpty()) {
            val remote = getSafetyVerifyConfig(userId, "")
            val normalizedRemote = normalizeSafetyConfigByDeviceCapability(userId, remote)
            // Keeps the stored edit time when there is one, otherwise stamps now.
            val lastEditTime = if (normalizedRemote.time > 0L) normalizedRemote.time else System.currentTimeMillis()
            val disabledConfig =
                SafetyVerifyConfig(
                    command = false,
                    password = "",
                    time = lastEditTime,
                    finger = normalizedRemote.finger,
                )
            saveSafetyVerifyConfig(userId, disabledConfig)
            updatePendingLoginCommandPassword(userId, "")
            return disabledConfig
        }

        val remote = getSafetyVerifyConfig(userId, resolvedPassword.password)
        val normalizedRemote = normalizeSafetyConfigByDeviceCapability(userId, remote)
        val synced =
            SafetyVerifyConfig(
                command = normalizedRemote.command,
                password = normalizeCommandPassword(normalizedRemote.password),
                time = normalizedRemote.time,
                finger = normalizedRemote.finger,
            )
        val syncedPassword = synced.password
        // The command check only counts when the password has exactly six characters.
        val syncedCommand =
            synced.command &&
                syncedPassword.length == 6
        val normalizedSynced =
            SafetyVerifyConfig(
                command = syncedCommand,
                password = if (syncedCommand) syncedPassword else "",
                time = synced.time,
                finger = synced.finger,
            )
        // Saving and pending updates happen only for a real user. The global slot follows the
        // result only when this user owns it.
        if (userId > 0L) {
            if (canUseGlobalCommandPasswordForUser(userId)) {
                if (normalizedSynced.command) {
                    setGlobalCommandPassword(normalizedSynced.password, userId)
                } else {
                    removeGlobalCommandPassword()
                }
            }
            saveSafetyVerifyPreference(
                userId = userId,
                commandEnabled = normalizedSynced.command,
                password = normalizedSynced.password,
                fingerEnabled = normalizedSynced.finger,
            )
            updatePendingLoginCommandPassword(userId, normalizedSynced.password)
        }
        return normalizedSynced
    }

    suspend fun resolveLoginSafetyPassword(
        commandPassword: String?,
        verifyUserId: Long = 0L,
        fallbackPhone: String = "",
    ): String {
        // Returns the password only when the resolved config has command on, so a disabled command
        // gives "".
        val verifyConfig =
            resolveLoginSafetyVerifyConfig(
                commandPassword = commandPassword,
                verifyUserId = verifyUserId,
                fallbackPhone = fallbackPhone,
            )
        return if (verifyConfig.command) normalizeCommandPassword(verifyConfig.password) else ""
    }

    suspend fun needLoginSafetyVerify(
        commandPassword: String?,
        verifyUserId: Long = 0L,
    ): Boolean {
        // Reads only local storage and device capability, with no network call. Either check being
        // on means verification is needed.
        val resolvedConfig =
            getLocalLoginSafetyVerifyConfig(commandPassword = commandPassword, verifyUserId = verifyUserId)
        return resolvedConfig.command || resolvedConfig.finger
    }





    /**
     * 登录安全验证
     */
    suspend fun verifyLoginSafetyBeforeEnterHome(
        commandPassword: String,
        deferCloseOnSuccess: Boolean = false,
        verifyUserId: Long = 0L
    ): Boolean {
        // An explicit positive id wins, otherwise the current user is used.
        val userId = verifyUserId.takeIf { it > 0L } ?: getUserId()
        val safetyConfig = getLocalLoginSafetyVerifyConfig(commandPassword, userId)

        if (!safetyConfig.command && !safetyConfig.finger) {
            return true
        }

        // Biometrics are tried first. A pass records the verify time and returns true; a failure
        // falls through.
        if (safetyConfig.finger) {
            val fingerprintSuccess = startUserAuth()
            if (fingerprintSuccess) {
                writeSafetyVerifyTime(userId)
                return true
            }
        }

        // Past this point the result is false whether or not a six-character command password is
        // set. True comes only when no check is configured or the biometric prompt succeeds.
        val passwordFormatted = normalizeCommandPassword(safetyConfig.password)
        if (safetyConfig.command && passwordFormatted.length == 6) {
            return false
        }

        return false
    }

    /**
     * 应用从后台到前台时，按缓存时间做安全口令校验。
     */
    suspend fun verifyOnAppForegroundIfNeeded() {
        // A second call while one is running returns at once.
        if (appForegroundSafetyVerifyRunning) return

        appForegroundSafetyVerifyRunning = true
        try {
            val userId = resolveUserId()
            if (userId <= 0L) return

            val userInfo = getUserFromDb(userId) ?: return
            if (!needLoginSafetyVerify(userInfo.commandPwd, userId)) {
                return
            }

            val lastVerifyAt = readSafetyVerifyTime(userId)
            // With no recorded time, elapsed is Long.MAX_VALUE so the check is due. For example,
            // last verify at T and now T+200000 skips, while T+300000 verifies.
            val elapsed = if (lastVerifyAt > 0L) System.currentTimeMillis() - lastVerifyAt else Long.MAX_VALUE
            // 距上次校验不足 5 分钟时跳过
            if (elapsed >= 300_000L) {
                val verified = verifyLoginSafetyBeforeEnterHome(userInfo.commandPwd, verifyUserId = userId)
                // With the command check on, false only means the command step is still due (it has
                // no prompt here), so only a failed fingerprint-only check logs out.
                if (!verified && !getLocalLoginSafetyVerifyConfig(userInfo.commandPwd, userId).command) {
                    getSocketService().stop()
                    reopenLoginPage(mapOf("exit" to true))
                }
            }
        } catch (e: Exception) {
            logger.error("[AuthService] verifyOnAppForegroundIfNeeded error", e.message)
        } finally {
            appForegroundSafetyVerifyRunning = false
        }
    }

    suspend fun commitPendingLoginIfNeeded(): Boolean {
        // Nothing pending counts as success. The safety config is resolved again, which may call
        // the server, before the pending entry is cleared and persisted.
        val pendingLogin = pendingLoginCommit ?: return true
        val safetyConfig = resolveLoginSafetyVerifyConfig(
            pendingLogin.user.commandPwd,
            pendingLogin.user.userId,
            fallbackPhone = pendingLogin.user.phone
        )
        val userWithSafetyPassword = applySafetyCommandPassword(pendingLogin.user, safetyConfig)
        // Cleared before persisting, so a failed persist is not retried with the same data.
        pendingLoginCommit = null
        return persistLoginSuccess(userWithSafetyPassword, pendingLogin.resultMap, pendingLogin.reportContext).success
    }

    fun abandonPendingLoginCommit() {
        pendingLoginCommit = null
    }

    /**
     * 口令为6位时，重置用户取消安全口令的标记
     */
    fun scheduleLoginSafetyVerify(password: String) {
        val normalizedPwd = normalizeCommandPassword(password)
        // Only the trimmed length matters, so " 123456 " passes and "12345" returns without
        // writing.
        if (normalizedPwd.length != 6) return
        requireStorage().put("safetyCommandCanceledByUser", false)
    }

    suspend fun triggerLoginSafetyVerifyIfNeeded() {
        // Only logs. On Android, callers run the check themselves.
        logger.info("$safetyTracePrefix trigger skipped on Android service layer")
    }

    /**
     * Face hardware is reported only from API 29, where FEATURE_FACE exists. canAuthenticate
     * reflects BIOMETRIC_STRONG availability, not just the hardware flags. With no context it
     * returns the default capabilities object.
     */
    fun getBiometricCapabilities(): BiometricCapabilities {
        val ctx = context ?: return BiometricCapabilities()
        val packageManager = ctx.packageManager
        val hasFaceHardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
        val hasFingerprintHardware = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
        val status = getBiometricAvailableStatus()
        return BiometricCapabilities(
            hasFaceHardware = hasFaceHardware,
            hasFingerprintHardware = hasFingerprintHardware,
            canAuthenticate = status == BiometricManager.BIOMETRIC_SUCCESS,
            status = status
        )
    }

    suspend fun checkBiometricSupport(): Boolean {
        // Logs the status name and hardware flags, and returns only whether strong biometrics can
        // authenticate.
        val capabilities = getBiometricCapabilities()
        logger.info(
            "[AuthService] checkBiometricSupport status=${biometricStatusText(capabilities.status)} " +
                "face=${if (capabilities.hasFaceHardware) "1" else "0"} " +
                "fingerprint=${if (capabilities.hasFingerprintHardware) "1" else "0"}"
        )
        return capabilities.canAuthenticate
    }

    suspend fun checkFingerprintSupport(): Boolean {
        return checkBiometricSupport()
    }

    suspend fun startUserAuth(mode: BiometricVerifyMode = BiometricVerifyMode.AUTO): Boolean {
        // BiometricPrompt must be created and shown on the main thread, so the prompt is switched
        // to Dispatchers.Main.
        return withContext(Dispatchers.Main) {
            startBiometricPrompt(mode)
        }
    }




    private suspend fun handleLoginResponse(
        response: Map<String, Any?>,
        reportContext: LoginReportContext,
        fallbackPhone: String = ""
    ): AuthResult {
            val code = responseCode(response)
            val data = response.mapValue("data")
            // A non-200 code or missing data drops any pending login. Code 400 also wipes local
            // user data before the failure is returned.
            if (code != 200 || data == null) {
                pendingLoginCommit = null
                if (code == 400) {
                    clearLocalUserData()
                }
                return AuthResult(false, response.message("登录失败"))
            }

            val userMap = data.mapValue("user") ?: data
            val userInfo = UserInfo(userMap)
            if (userInfo.userId <= 0L) {
                return AuthResult(false, response.message("登录失败"))
            }
            // Fills a blank phone from the number the user typed. The trimmed value is assigned
            // onto the parsed user.
            if (userInfo.phone.isBlank()) {
                userInfo.phone = fallbackPhone.trim()
            }
            val dbUser = getUserFromDb(userInfo.userId)
            // Blank server fields are filled from the stored copy of the same user before the
            // safety password is worked out.
            val preservedUser = preserveLocalUserIdentityFields(userInfo, dbUser)
            val loginCommandPassword = resolveLoginCommandPasswordField(data)
            val useLoginCommandPassword = isAuthoritativeLoginCommandPassword(loginCommandPassword)
            // A six-character server password is trusted without a remote refresh. Otherwise the
            // stored password is the fallback and the server is asked again.
            val safetyConfig = resolveLoginSafetyVerifyConfig(
                commandPassword = if (useLoginCommandPassword) {
                    loginCommandPassword.password
                } else {
                    preservedUser.commandPwd
                },
                fallbackPhone = preservedUser.phone,
                commandPasswordKnown = useLoginCommandPassword,
                forceRemote = !useLoginCommandPassword,
                verifyUserId = preservedUser.userId
            )
            val nextUser = applySafetyCommandPassword(preservedUser, safetyConfig)
            // A safety check is still required: hold the login until it is passed
            if (safetyConfig.command || safetyConfig.finger) {
                // Returns success while nothing is persisted yet. The caller must later run
                // commitPendingLoginIfNeeded after the check, or abandonPendingLoginCommit.
                pendingLoginCommit = PendingLoginCommit(nextUser, data, reportContext.copy())
                return AuthResult(true, "登录成功", nextUser)
            }

            pendingLoginCommit = null
            return persistLoginSuccess(nextUser, data, reportContext)
    }

    /**
     * Saves the database row, then the session state, then the login payload. If either save
     * fails, all local user data is wiped. The four follow-up tasks then run independently on the
     * background scope.
     */
    private suspend fun persistLoginSuccess(
        user: UserInfo,
        resultMap: Map<String, Any?>,
        reportContext: LoginReportContext
    ): AuthResult {
        if (!saveLocalUser(user)) {
            clearLocalUserData()
            return AuthResult(false, "登录失败")
        }

        applyLoginSession(user)
        val loginSaved = getLoginService().saveFromPayload(resultMap)
        if (!loginSaved) {
            clearLocalUserData()
            return AuthResult(false, "登录失败")
        }

        scope.launch {
            bindDeviceToken()
        }

        scope.launch {
            reportLoginSuccessDevice()
        }

        scope.launch {
            runCatching {
                getUserService().refreshUserInfo()
            }.onFailure {
                logger.warn("[AuthService] refresh user after login failed", it.message)
            }
        }

        scope.launch {
            sendLoginLog(user, reportContext)
        }

        return AuthResult(true, "登录成功", user)
    }

    /**
     * Order matters: the stored id and runtime user come first, so syncActiveUserCommandPassword
     * and the session cache find the current user. A blank session id is ignored by
     * saveCachedSessionId.
     */
    private suspend fun applyLoginSession(user: UserInfo) {
        requireStorage().saveUserId(user.userId)
        updateRuntimeUser(user)
        syncActiveUserCommandPassword(user)
        syncUserTabbars(user)
        saveCachedSessionId(user.userId, user.sessionId)
    }


    private suspend fun syncActiveUserCommandPassword(user: UserInfo) {
        val userId = user.userId
        if (userId <= 0L) return
        syncCurrentUserCommandPassword(userId, user.commandPwd)
    }

    /**
     * Keeps the password on the user only when command is on and it has six characters, otherwise
     * commandPwd is blank.
     */
    private fun applySafetyCommandPassword(user: UserInfo, safetyConfig: SafetyVerifyConfig): UserInfo {
        val commandPassword = normalizeCommandPassword(safetyConfig.password)
        return user.copy(
            commandPwd = if (safetyConfig.command && commandPassword.length == 6) commandPassword else ""
        )
    }

    private fun updatePendingLoginCommandPassword(userId: Long, commandPassword: String?) {
        // Only a pending login for the same positive user id is rewritten, with the password
        // trimmed.
        val pending = pendingLoginCommit ?: return
        if (userId <= 0L || pending.user.userId != userId) return
        pendingLoginCommit = pending.copy(
            user = pending.user.copy(commandPwd = normalizeCommandPassword(commandPassword))
        )
    }

    private fun preserveLocalUserIdentityFields(user: UserInfo, localUser: UserInfo?): UserInfo {
        // Used only when the local record is the same user. Blank strings and empty lists from the
        // server take the local value, so a blank nickname with local "A" keeps "A".
        if (localUser == null || localUser.userId != user.userId) return user
        return user.copy(
            phone = user.phone.ifBlank { localUser.phone },
            contactPhone = user.contactPhone.ifBlank { localUser.contactPhone },
            nickname = user.nickname.ifBlank { localUser.nickname },
            portraitUrl = user.portraitUrl.ifBlank { localUser.portraitUrl },
            token = user.token.ifBlank { localUser.token },
            sessionId = user.sessionId.ifBlank { localUser.sessionId },
            vipStatus = user.vipStatus.ifBlank { localUser.vipStatus },
            tabbars = user.tabbars.ifEmpty { localUser.tabbars },
            ignoreMsg = user.ignoreMsg.ifEmpty { localUser.ignoreMsg }
        )
    }

    /**
     * Writes or removes the per-user password (and the global slot when this user owns it), then
     * updates the in-memory copies and saves a user snapshot. Anything other than six characters
     * after trimming counts as removal.
     */
    suspend fun syncCurrentUserCommandPassword(
        userId: Long,
        commandPassword: String?
    ) {
        val targetUserId = if (userId > 0L) userId else resolveUserId()
        if (targetUserId <= 0L) return

        val normalizedPassword = normalizeCommandPassword(commandPassword)
        if (normalizedPassword.length == 6) {
            setUserCommandPassword(targetUserId, normalizedPassword)
            if (canUseGlobalCommandPasswordForUser(targetUserId)) {
                setGlobalCommandPassword(normalizedPassword, targetUserId)
            }
        } else {
            removeUserCommandPassword(targetUserId)
            if (canUseGlobalCommandPasswordForUser(targetUserId)) {
                removeGlobalCommandPassword()
            }
        }

        // Only a six-digit password is kept on the user; anything else clears it.
        val persistedCommandPassword = if (normalizedPassword.length == 6) normalizedPassword else ""
        val currentRuntimeUser = runtimeUser?.takeIf { it.userId == targetUserId }
        val currentUserServiceUser = userService.getRuntimeUserInfo()?.takeIf { it.userId == targetUserId }
        val existingUser = getUserFromDb(targetUserId)
        // Database row first, then the user service's copy, then the runtime user. If none exists
        // the method stops after the preference writes.
        val baseUser = existingUser ?: currentUserServiceUser ?: currentRuntimeUser ?: return
        // Fills blanks first from the user service copy, then from the runtime user, and only when
        // each has the same id.
        val updatedUser = preserveLocalUserIdentityFields(
            preserveLocalUserIdentityFields(baseUser, currentUserServiceUser),
            currentRuntimeUser
        )
        updatedUser.commandPwd = persistedCommandPassword

        if (currentRuntimeUser != null) {
            runtimeUser = updatedUser.copy()
        }
        if (currentUserServiceUser != null) {
            userService.setRuntimeUser(updatedUser)
        }

        // A user with no database row and no phone is not saved.
        if (existingUser == null && updatedUser.phone.isBlank()) {
            logger.warn("[AuthService] skip saving command password user snapshot because phone is blank")
            return
        }

        userService.saveLocalUser(updatedUser)
    }

    suspend fun syncCurrentUserCommandPassword(
        userId: Long,
        commandPassword: Number?
    ) {
        // A number is turned into its decimal string, so 123456 becomes "123456", while 12345
        // becomes five characters and clears the password.
        syncCurrentUserCommandPassword(userId, commandPassword?.toString())
    }

    private suspend fun clearLocalUserData() {
        // The id is read before storage is cleared, since clearUserId would make it unreadable.
        // Safety config JSON and stored command passwords are kept, while the tabbar, session id,
        // verify time and database row go.
        val userId = resolveUserId()
        pendingLoginCommit = null
        stopSessionMonitor()

        if (userId > 0L) {
            requireStorage().delete("Tabbar-${userId}")
            clearCachedSessionId(userId)
            clearSafetyVerifyTime(userId)
            dbManager.deleteUser(userId)
        }

        requireStorage().clearUserId()
        updateRuntimeUser(null)
    }

    private suspend fun saveLocalUser(user: UserInfo): Boolean {
        // Refuses ids ≤ 0 without touching the database. Otherwise it returns the database save
        // result.
        if (user.userId <= 0L) return false

        return dbManager.saveUserEntity(user.toUserEntity())
    }

    private suspend fun getUserFromDb(userId: Long): UserInfo? {
        // Prefers the stored full JSON. Without it, only id, phone, nickname, avatar, token and
        // session id are rebuilt from columns, and any exception gives null.
        return try {
            val entity = dbManager.getUserEntityByUserId(userId) ?: return null
            if (entity.jsonData.isNotBlank()) {
                UserModel.fromJson(entity.jsonData)
            } else {
                UserInfo(
                    mapOf(
                        "userId" to entity.userId,
                        "phone" to entity.phone,
                        "nickname" to entity.nickName,
                        "portraitUrl" to entity.avatar,
                        "token" to entity.token,
                        "sessionId" to entity.sessionId,
                    )
                )
            }
        } catch (error: Exception) {
            logger.error("[AuthService] getUserFromDb error", error.message)
            null
        }
    }




    // ------------------------------------------------------------------
    // Extended Login Data
    // ------------------------------------------------------------------

    private suspend fun trySaveExtendedLoginData(resultMap: Map<String, Any?>): Boolean {
        // A response with no user map counts as success with nothing saved. Sort order starts at
        // 1. A table is replaced only when its key is in the response, so an absent key keeps
        // stored rows while an empty list clears them.
        return try {
            val userMap = resultMap.mapValue("user") ?: return true
            val userId = userMap["userId"].asLong()
            if (userId <= 0L) return false

            val books = resultMap.listValue("accountBook").mapIndexed { index, map ->
                map.toBookEntity(userId, index + 1)
            }
            val booksets = resultMap.listValue("booksets").mapIndexed { index, map ->
                map.toBooksetEntity(userId, index + 1)
            }
            val shops = resultMap.listValue("shops").mapIndexed { index, map ->
                map.toShopEntity(userId, index + 1)
            }

            if (resultMap.containsKey("accountBook")) dbManager.replaceBookEntities(userId, books)
            if (resultMap.containsKey("booksets")) dbManager.replaceBooksetEntities(userId, booksets)
            if (resultMap.containsKey("shops")) dbManager.replaceShopEntities(userId, shops)

            saveLastSelections(resultMap, books, booksets, shops)
            initializeBookManager(resultMap, userId, books)
            initializeBooksetManager(resultMap, booksets)
            initializeShopManager(resultMap, shops)

            true
        } catch (e: Exception) {
            logger.error("[AuthService] trySaveExtendedLoginData error", e.message)
            false
        }
    }

    /**
     * A remembered book or bookset id is kept only when it appears in the fresh list, otherwise 0.
     * A shop id not found falls back to index 0; for example, lastStoreId 9 with shops [5, 7]
     * stores index 0 and id 5, and no shops stores 0. lastType defaults to 2.
     */
    private fun saveLastSelections(
        resultMap: Map<String, Any?>,
        books: List<BookEntity>,
        booksets: List<BooksetEntity>,
        shops: List<ShopEntity>
    ) {
        val storage = requireStorage()
        val lastBookId = resultMap["lastBookId"].asLong()
        val currentBookId = lastBookId.takeIf { id -> books.any { it.bookId == id } } ?: 0L

        val lastBooksetId = resultMap["lastBooksetId"].asLong()
        val currentBooksetId = lastBooksetId.takeIf { id -> booksets.any { it.bsId == id } } ?: 0L

        val lastStoreId = resultMap["lastStoreId"].asLong()
        val currentShopIndex = shops.indexOfFirst { it.storeId == lastStoreId }.takeIf { it >= 0 } ?: 0
        val currentShopId = shops.getOrNull(currentShopIndex)?.storeId ?: 0L

        storage.put("lastBookId", currentBookId)
        storage.put("lastBooksetId", currentBooksetId)
        storage.put("lastShopId", currentShopId)
        storage.put("currentShopId", currentShopId)
        storage.put("currentShopIndex", currentShopIndex)
        storage.put("lastType", resultMap["lastType"].asInt(2))
    }

    private fun initializeBookManager(
        resultMap: Map<String, Any?>,
        userId: Long,
        books: List<BookEntity>
    ) {
        val booksList = resultMap.listValue("accountBook")
        val lastBookId = resultMap["lastBookId"].asLong()
        val currentBookId = lastBookId.takeIf { id -> books.any { it.bookId == id } } ?: 0L
        val lastType = resultMap["lastType"].asInt(2)
        // Only lastType 1 sets the manager's flag, and a missing lastType defaults to 2.
        bookManagerService.initializeBooks(booksList, currentBookId, lastType == 1, userId)
    }

    private fun initializeBooksetManager(
        resultMap: Map<String, Any?>,
        booksets: List<BooksetEntity>
    ) {
        val booksetsList = resultMap.listValue("booksets")
        val lastBooksetId = resultMap["lastBooksetId"].asLong()
        val currentBooksetId = lastBooksetId.takeIf { id -> booksets.any { it.bsId == id } } ?: 0L
        booksetManagerService.initializeBooksets(booksetsList, currentBooksetId)
    }

    private fun initializeShopManager(
        resultMap: Map<String, Any?>,
        shops: List<ShopEntity>
    ) {
        val shopsList = resultMap.listValue("shops")
        val lastStoreId = resultMap["lastStoreId"].asLong()
        // Same fallback as saveLastSelections: the remembered store if listed, else the first
        // shop, else 0.
        val currentShopId = lastStoreId.takeIf { id -> shops.any { it.storeId == id } }
            ?: shops.firstOrNull()?.storeId
            ?: 0L
        shopManagerService.initializeShops(shopsList, currentShopId)
    }

    // ------------------------------------------------------------------
    // Tabbar Sync
    // ------------------------------------------------------------------

    private fun syncUserTabbars(user: UserInfo) {
        // Only a list of exactly five tabbars is stored, as a JSON array. Any other size removes
        // the custom entry. The reload event fires in both cases.
        val key = "Tabbar-${user.userId}"
        if (user.tabbars.size == 5) {
            requireStorage().put(key, JSONArray(user.tabbars).toString())
        } else {
            requireStorage().delete(key)
        }
        EventUtil.fire("main.tabbar.reload", mapOf("userId" to user.userId))
    }


    /**
     * Reports the milliseconds since login started, for example 3500 - 1000 = 2500. Request
     * failures are swallowed.
     */
    private suspend fun reportLoginLog(userId: Long, reportContext: LoginReportContext) {
        if (userId <= 0) return
        val loginTime = System.currentTimeMillis() - reportContext.loginStartTime
        runCatching {
            httpManager.post<Map<String, Any?>>(
                "user/login/log",
                mapOf(
                    "userId" to userId,
                    "info" to mapOf(
                        "loginType" to reportContext.loginType,
                        "loginToken" to reportContext.loginToken,
                        "loginTime" to loginTime,
                        "platform" to "android"
                    )
                )
            )
        }
    }

    /**
     * Waits 1.2 s on the background scope. Failures are swallowed.
     */
    private fun scheduleAutoLoginUserRefresh(userId: Long) {
        if (userId <= 0) return
        scope.launch {
            delay(1200)
            runCatching {
                refreshUserInfo(userId)
            }
        }
    }

    private suspend fun refreshUserInfo(userId: Long) {
        // Stops if the current user changed or logged out during the delay. The server user is
        // saved as returned, without preserveLocalUserIdentityFields.
        if (getUserId() != userId) return
        val userInfoRes = httpManager.post<Map<String, Any?>>(
            "user/info",
            mapOf("userId" to userId)
        )
        val userInfoData = mapValue(userInfoRes, "data") ?: return
        val rawUser = mapValue(userInfoData, "user") ?: userInfoData

        val user = UserInfo(rawUser)
        if (user.userId > 0) {
            saveLocalUser(user)
            updateRuntimeUser(user)
        }
    }



    private fun sessionStorageKey(userId: Long): String {
        return "sessionId-$userId"
    }

    private fun readCachedSessionId(userId: Long): String {
        // Storage wins. A blank stored value falls back to the matching runtime user's session id.
        return asString(requireStorage().get(sessionStorageKey(userId), ""))
            .trim()
            .ifEmpty { runtimeUser?.takeIf { it.userId == userId }?.sessionId?.trim() ?: "" }
    }

    private fun saveCachedSessionId(userId: Long, sessionId: String) {
        val normalizedSessionId = sessionId.trim()
        // A blank id or non-positive user is ignored. Otherwise storage is written and the
        // matching runtime user is updated in place.
        if (userId <= 0 || normalizedSessionId.isEmpty()) return
        requireStorage().put(sessionStorageKey(userId), normalizedSessionId)
        runtimeUser?.takeIf { it.userId == userId }?.sessionId = normalizedSessionId
    }

    private fun clearCachedSessionId(userId: Long) {
        // Removes the stored id and blanks the matching runtime user's copy, so
        // readCachedSessionId then yields "".
        if (userId <= 0) return
        requireStorage().delete(sessionStorageKey(userId))
        runtimeUser?.takeIf { it.userId == userId }?.sessionId = ""
    }

    // 快捷操作密码存储
    private fun normalizeCommandPassword(password: String?): String {
        // Only trims and turns null into "". Every caller checks the six-character length itself.
        return (password ?: "").trim()
    }

    private fun buildCommandPasswordKey(userId: Long): String {
        return "command_password-$userId"
    }

    private suspend fun getGlobalCommandPasswordUserId(): Long {
        initPreferences()
        // The user id the global password slot belongs to, or 0 when untagged or unset.
        return pref?.getLong("command_password_user_id", 0) ?: 0
    }

    private suspend fun setGlobalCommandPassword(
        password: String?,
        userId: Long = 0
    ) {
        initPreferences()

        pref?.edit()?.let { editor ->
            editor.putString("command_password", normalizeCommandPassword(password))
            // An untagged slot is only visible while no user is known, because every user check
            // compares the owner id.
            if (userId > 0) {
                editor.putLong("command_password_user_id", userId)
            } else {
                editor.remove("command_password_user_id")
            }
            editor.apply()
        }
    }

    private suspend fun removeGlobalCommandPassword() {
        initPreferences()

        pref?.edit()
            ?.remove("command_password")
            ?.remove("command_password_user_id")
            ?.apply()
    }

    private suspend fun getUserCommandPassword(userId: Long): String {
        if (userId <= 0) return ""
        initPreferences()

        return normalizeCommandPassword(
            pref?.getString(buildCommandPasswordKey(userId), "")
        )
    }

    private suspend fun setUserCommandPassword(userId: Long, password: String?) {
        if (userId <= 0) return
        initPreferences()

        pref?.edit()
            ?.putString(buildCommandPasswordKey(userId), normalizeCommandPassword(password))
            ?.apply()
    }

    private suspend fun removeUserCommandPassword(userId: Long) {
        if (userId <= 0) return
        initPreferences()

        pref?.edit()
            ?.remove(buildCommandPasswordKey(userId))
            ?.apply()
    }

    private fun canUseGlobalCommandPasswordForUser(userId: Long): Boolean {
        // A non-positive id may use the global slot. Otherwise the current user is found from
        // currentUserId, then runtimeUser, then the user service; for example, currentUserId 7
        // asking about 8 gives false.
        if (userId <= 0) return true
        if (currentUserId > 0) return currentUserId == userId
        val currentId = runtimeUser?.userId?.takeIf { it > 0 }
        if (currentId != null) return currentId == userId
        val runtimeUserId = userService.runtimeUserId
        return runtimeUserId > 0 && runtimeUserId == userId
    }

    /**
     * Order: a six-character requested password, then a six-character per-user password, then ""
     * when the global slot belongs to another user. Otherwise getPassword's value is used, which
     * is also the path for userId ≤ 0.
     */
    private suspend fun resolveLoginVerifyPassword(preferredPassword: String?, userId: Long = 0): String {
        val requestPassword = normalizeCommandPassword(preferredPassword)
        if (requestPassword.length == 6) {
            return requestPassword
        }
        if (userId > 0) {
            val userPassword = getUserCommandPassword(userId)
            if (userPassword.length == 6) {
                return userPassword
            }
            val globalUserId = getGlobalCommandPasswordUserId()
            if (globalUserId != userId) {
                return ""
            }
        }

        return normalizeCommandPassword(getPassword())
    }

    /**
     * Makes local storage match the server's password while keeping the stored finger setting. A
     * change of password resets the verify time, so the foreground check is due again. The runtime
     * user's commandPwd is also updated.
     */
    private suspend fun alignCommandSafetyConfigWithRemote(userId: Long, remoteCommandPwd: String?) {
        val normalizedRemotePassword = normalizeCommandPassword(remoteCommandPwd)
        val previousPassword = resolveLoginVerifyPassword(null, userId)
        val config = getSafetyVerifyConfig(userId, normalizedRemotePassword)
        val nextPassword = if (normalizedRemotePassword.length == 6) normalizedRemotePassword else ""
        if (previousPassword != nextPassword) {
            clearSafetyVerifyTime(userId)
        }

        if (canUseGlobalCommandPasswordForUser(userId)) {
            if (nextPassword.length == 6) {
                setGlobalCommandPassword(nextPassword, userId)
            } else {
                removeGlobalCommandPassword()
            }
        }

        saveSafetyVerifyPreference(userId, nextPassword.length == 6, nextPassword, config.finger)
        if (runtimeUser?.userId == userId) {
            runtimeUser = runtimeUser?.copy(commandPwd = nextPassword)
        }
    }

    private fun createSyncedCommandPasswordResult(password: String?): CommandPasswordResolveResult {
        // Synced means the password was confirmed by the server or an authoritative source.
        // resolveLoginSafetyVerifyConfig treats a synced empty password as "command check off".
        return CommandPasswordResolveResult(true, normalizeCommandPassword(password))
    }

    private fun createUnsyncedCommandPasswordResult(password: String?): CommandPasswordResolveResult {
        return CommandPasswordResolveResult(false, normalizeCommandPassword(password))
    }

    private fun resolveLoginCommandPasswordField(source: Map<String, Any?>): LoginCommandPasswordField {
        // Reads the user sub-map when there is one. A present empty key gives exists=true with "",
        // which is kept apart from a missing key.
        val payload = mapValue(source, "user") ?: source
        if (!payload.containsKey("commandPwd")) {
            return LoginCommandPasswordField(exists = false, password = "")
        }
        return LoginCommandPasswordField(
            exists = true,
            password = normalizeCommandPassword(asString(payload["commandPwd"]))
        )
    }

    private fun isAuthoritativeLoginCommandPassword(field: LoginCommandPasswordField): Boolean {
        // A present key holding "" is not authoritative, so login flows still ask the server for
        // the password.
        return field.exists && field.password.length == 6
    }



    /**
     * Reads commandPwd from an autoLogin response. It needs a phone from the local user or the
     * argument, and returns null on a non-200 code, a missing field or any exception, so the
     * caller can fall back.
     */
    private suspend fun refreshCommandPasswordByAutoLogin(
        userId: Long,
        phone: String = "",
        skipGuard: Boolean = false,
    ): CommandPasswordResolveResult? {
        if (userId <= 0) return null
        val localUser = getUserService().getLocalUserById(userId)
        val phoneValue = (localUser?.phone ?: "").trim()
        val phoneForLogin = if (phoneValue.isNotEmpty()) phoneValue else phone.trim()
        if (phoneForLogin.isEmpty()) return null
        return try {
            val response = getHttpManager().post<Map<String, Any?>>(
                "user/autoLogin",
                mapOf<String, Any?>(
                    "userId" to userId,
                    "phone" to phoneForLogin,
                    "version" to "V2",
                    "native" to true,
                ),
                HttpRequestGuardOptions(skipGuard = skipGuard),
            )
            if (responseCode(response) != 200) {
                return null
            }

            val data = mapValue(response, "data") ?: return null
            val loginCommandPassword = resolveLoginCommandPasswordField(data)
            if (!loginCommandPassword.exists) {
                return null
            }

            alignCommandSafetyConfigWithRemote(userId, loginCommandPassword.password)
            syncCurrentUserCommandPassword(userId, loginCommandPassword.password)
            logger.info(
                "$safetyTracePrefix refreshCommandPasswordByAutoLogin synced userId=$userId enabled=${if (loginCommandPassword.password.length == 6) "1" else "0"}",
            )
            createSyncedCommandPasswordResult(loginCommandPassword.password)
        } catch (error: Exception) {
            logger.warn("[AuthService] refreshCommandPasswordByAutoLogin failed", error.message)
            null
        }
    }

    /**
     * A known fallback with skipGuard false is trusted and aligned without any request;
     * handleLoginResponse takes this path for a six-character server password. Otherwise the user
     * service is asked, then autoLogin, and the fallback is used only when both return null.
     */
    private suspend fun resolveLatestCommandPassword(
        fallbackPassword: String,
        userId: Long,
        fallbackKnown: Boolean = false,
        phone: String = "",
        skipGuard: Boolean = true,
    ): CommandPasswordResolveResult {
        val resolvedUserId = if (userId > 0) userId else resolveUserId()
        if (resolvedUserId <= 0) {
            return createUnsyncedCommandPasswordResult(fallbackPassword)
        }

        if (!fallbackKnown || skipGuard) {
            val remotePassword = getUserService().refreshCommandPwd(resolvedUserId, skipGuard)
            if (remotePassword != null) {
                try {
                    alignCommandSafetyConfigWithRemote(resolvedUserId, remotePassword)
                } catch (error: Exception) {
                    logger.warn("[AuthService] alignCommandSafetyConfigWithRemote failed", error.message)
                }
                return createSyncedCommandPasswordResult(remotePassword)
            }

            val autoLoginPassword = refreshCommandPasswordByAutoLogin(resolvedUserId, phone, skipGuard)
            if (autoLoginPassword != null) {
                return autoLoginPassword
            }

            // An unknown fallback cannot be confirmed, so it is returned unsynced.
            if (!fallbackKnown) {
                return createUnsyncedCommandPasswordResult(fallbackPassword)
            }

            val normalizedFallbackPassword = normalizeCommandPassword(fallbackPassword)
            // skipGuard is always true here, since a known fallback reaches this block only with
            // skipGuard set. A known fallback that is not six characters therefore comes back
            // unsynced.
            if (normalizedFallbackPassword.length != 6 && skipGuard) {
                return createUnsyncedCommandPasswordResult(fallbackPassword)
            }

            try {
                alignCommandSafetyConfigWithRemote(resolvedUserId, normalizedFallbackPassword)
            } catch (error: Exception) {
                logger.warn("[AuthService] align fallback command password failed", error.message)
            }

            return run {
                createSyncedCommandPasswordResult(normalizedFallbackPassword)
            }
        }

        val normalizedFallbackPassword = normalizeCommandPassword(fallbackPassword)
        try {
            alignCommandSafetyConfigWithRemote(resolvedUserId, normalizedFallbackPassword)
        } catch (error: Exception) {
            logger.warn("[AuthService] align known command password failed", error.message)
        }
        return createSyncedCommandPasswordResult(normalizedFallbackPassword)
    }

    private fun buildSafetyStorageKey(userId: Long): String {
        return "safety-$userId"
    }

    private fun buildSafetyVerifyTimeKey(userId: Long): String {
        return "safetyVerifyTime-$userId"
    }

    private fun readSafetyVerifyTime(userId: Long): Long {
        if (userId <= 0) return 0L
        // Zero means never verified, and the foreground check then treats elapsed time as
        // unlimited.
        return requireStorage().get(buildSafetyVerifyTimeKey(userId), 0L).asLong()
    }

    private fun writeSafetyVerifyTime(userId: Long) {
        if (userId <= 0) return
        requireStorage().put(buildSafetyVerifyTimeKey(userId), System.currentTimeMillis())
    }

    private fun clearSafetyVerifyTime(userId: Long) {
        if (userId <= 0) return
        // Writes 0 rather than deleting, which readSafetyVerifyTime reads the same as never
        // verified.
        requireStorage().put(buildSafetyVerifyTimeKey(userId), 0L)
    }

    private fun createDefaultSafetyVerifyConfig(commandPassword: String): SafetyVerifyConfig {
        // Command is on only for a six-character password. The time is 0 and finger is off.
        val normalizedPassword = normalizeCommandPassword(commandPassword)
        val commandPasswordEnabled = normalizedPassword.length == 6
        return SafetyVerifyConfig(
            commandPasswordEnabled,
            if (commandPasswordEnabled) normalizedPassword else "",
            0L,
            false,
        )
    }

    /**
     * Strong (class 3) biometrics only, so a sensor that the system rates weaker reports as unable
     * to authenticate.
     */
    private val biometricAuthenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG

    // 路由跳转回调
    private var navigate: ((String, Map<String, Any?>) -> Unit)? = null

    /**
     * 统一校验安全验证字段，口令不是 6 位时关闭口令验证。
     */
    private fun normalizeSafetyVerifyConfig(config: SafetyVerifyConfig, fallbackPassword: String): SafetyVerifyConfig {
        val fallback = normalizeCommandPassword(fallbackPassword)
        // A stored password that is not six characters is replaced by the fallback. For example,
        // "12" with fallback "654321" uses "654321" and command stays on.
        val normalizedPassword = normalizeCommandPassword(config.password).takeIf { it.length == 6 } ?: fallback
        val validatedCommand = config.command && normalizedPassword.length == 6
        return SafetyVerifyConfig(
            command = validatedCommand,
            password = if (validatedCommand) normalizedPassword else "",
            time = if (config.time > 0L) config.time else 0L,
            finger = config.finger,
        )
    }

    /**
     * 解析 JSON 格式的安全验证配置，解析失败时返回默认配置。
     */
    private fun parseSafetyVerifyConfig(text: String, fallbackPassword: String): SafetyVerifyConfig {
        val defaultConfig = createDefaultSafetyVerifyConfig(commandPassword = fallbackPassword)
        return try {
            val json = JSONObject(text)
            // Missing keys read as false, "" and 0, so JSON without a finger key means finger off.
            // Text that is not valid JSON gives the default config.
            normalizeSafetyVerifyConfig(
                config = SafetyVerifyConfig(
                    command = json.optBoolean("command", false),
                    password = json.optString("password", ""),
                    time = json.optLong("time", 0L),
                    finger = json.optBoolean("finger", false),
                ),
                fallbackPassword = fallbackPassword,
            )
        } catch (e: Exception) {
            logger.warn("[AuthService] parseSafetyVerifyConfig failed", e.message)
            defaultConfig
        }
    }

    /**
     * 设备若不支持指纹/面容，自动降级为仅口令并保存。
     */
    private suspend fun normalizeSafetyConfigByDeviceCapability(
        userId: Long,
        config: SafetyVerifyConfig,
    ): SafetyVerifyConfig {
        // Only a config with finger on can change here.
        if (!config.finger) return config
        val biometricSupported = checkBiometricSupport()
        if (biometricSupported) return config

        val fallbackPassword = normalizeCommandPassword(config.password)
        val downgradedConfig = config.copy(
            password = fallbackPassword,
            finger = false,
        )
        // The downgrade is saved so later reads skip the prompt. The save stamps the current time,
        // while the returned config keeps the original time.
        saveSafetyVerifyPreference(
            userId = userId,
            commandEnabled = downgradedConfig.command,
            password = fallbackPassword,
            fingerEnabled = false,
        )
        return downgradedConfig
    }

    /**
     * 返回系统生物识别状态码。
     */
    private fun getBiometricAvailableStatus(): Int {
        // With no context it reports hardware unavailable, so canAuthenticate is false.
        val appContext = context ?: return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE
        return BiometricManager.from(appContext).canAuthenticate(biometricAuthenticators)
    }

    private fun biometricStatusText(status: Int): String {
        // Status names for logs only. Codes not listed come out as code_ followed by the number.
        return when (status) {
            BiometricManager.BIOMETRIC_SUCCESS -> "success"
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> "no_hardware"
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "hardware_unavailable"
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> "security_update_required"
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> "unsupported"
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> "unknown"
            else -> "code_$status"
        }
    }

    /**
     * 唤起系统生物识别弹窗，返回验证结果。
     * Android 端由系统选择验证方式，mode 仅记录在日志中。
     */
    private suspend fun startBiometricPrompt(mode: BiometricVerifyMode): Boolean {
        // It returns false without showing a prompt when strong biometrics are unavailable or when
        // there is no live FragmentActivity to host it.
        val capabilities = getBiometricCapabilities()
        if (!capabilities.canAuthenticate) {
            logger.warn("[AuthService] startUserAuth unavailable status=${biometricStatusText(capabilities.status)}")
            return false
        }
        val activity = Uni.currentActivity as? FragmentActivity
        if (activity == null) {
            logger.warn("[AuthService] startUserAuth failed: no FragmentActivity")
            return false
        }
        if (activity.isFinishing || activity.isDestroyed) {
            logger.warn("[AuthService] startUserAuth failed: activity unavailable")
            return false
        }
        if (mode != BiometricVerifyMode.AUTO) {
            logger.info("[AuthService] Android biometric prompt uses system-selected modality mode=$mode")
        }

        // Resumes on the first success or error. onAuthenticationFailed only logs, because the
        // system prompt stays open for another try; cancel, the negative button and lockout arrive
        // as errors and give false.
        return suspendCancellableCoroutine { continuation ->
            var prompt: BiometricPrompt? = null
            val executor = ContextCompat.getMainExecutor(activity)
            prompt = BiometricPrompt(
                activity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        logger.info("[AuthService] biometric auth success")
                        finishBiometricPrompt(continuation, true)
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        logger.warn("[AuthService] biometric auth error code=$errorCode message=$errString")
                        finishBiometricPrompt(continuation, false)
                    }

                    override fun onAuthenticationFailed() {
                        logger.warn("[AuthService] biometric auth failed")
                    }
                },
            )

            // When only biometric authenticators are allowed, the builder requires negative button
            // text.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(capabilities.verifyTitle)
                .setSubtitle("请完成系统生物认证")
                .setAllowedAuthenticators(biometricAuthenticators)
                .setNegativeButtonText("取消")
                .build()

            // Cancelling the waiting coroutine also dismisses the system prompt.
            continuation.invokeOnCancellation { prompt?.cancelAuthentication() }
            try {
                prompt?.authenticate(promptInfo)
            } catch (error: Exception) {
                logger.error("[AuthService] biometric auth start error", error.message)
                finishBiometricPrompt(continuation, false)
            }
        }
    }

    private fun finishBiometricPrompt(continuation: CancellableContinuation<Boolean>, result: Boolean) {
        // Guards against resuming twice, for example an error callback arriving after
        // cancellation, which would otherwise throw.
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }

    /**
     * 触发路由跳转
     */
    private fun pushName(name: String, params: Map<String, Any?> = emptyMap()) {
        // Navigates at once when a navigator is bound, otherwise queues the request for
        // consumeRouteRequests.
        val nav = navigate
        if (nav != null) {
            nav(name, params)
        } else {
            routeRequests.add(AuthRouteRequest(name, params))
        }
    }

    /**
     * Constant false on this platform.
     */
    fun hasBothBiometricAuthTypes(): Boolean = false

}

/**
 * Reads code first, then status, then 0. {"status": "200"} gives 200, and {"code": "x", "status":
 * 200} also gives 200 because an unparsable code falls back to status.
 */
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

/**
 * A missing, blank or JSON-null msg gives the default text.
 */
private fun message(map: Map<String, Any?>, defaultValue: String): String = asString(map["msg"]).ifBlank { defaultValue }

// The readers above in the receiver form the login pieces use: response.responseCode(), data.mapValue("user").
@JvmName("responseCodeExt") private fun Map<String, Any?>.responseCode(): Int = responseCode(this)
/**
 * The extension forms compile to static methods with the same JVM signatures as the top-level
 * functions, so JvmName gives them distinct names.
 */
@JvmName("messageExt") private fun Map<String, Any?>.message(defaultValue: String): String = message(this, defaultValue)
@JvmName("mapValueExt") private fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? = mapValue(this, key)
@JvmName("listValueExt") private fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> = listValue(this, key)
@JvmName("asIntExt") private fun Any?.asInt(defaultValue: Int = 0): Int = asInt(this, defaultValue)

/**
 * A Map is cast without checking its key types, and a JSONObject is converted with toMap. Anything
 * else, including JSON null, gives null.
 */
private fun mapValue(map: Map<String, Any?>, key: String): Map<String, Any?>? = when (val value = map[key]) {
    is Map<*, *> -> @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
    is JSONObject -> toMap(value)
    else -> null
}

/**
 * Elements that are not maps or objects are dropped, and a missing or wrong-typed value gives an
 * empty list.
 */
private fun listValue(map: Map<String, Any?>, key: String): List<Map<String, Any?>> = when (val value = map[key]) {
    is List<*> -> value.mapNotNull {
        when (it) {
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (it as Map<String, Any?>)
            else -> null
        }
    }
    is JSONArray -> buildList {
        for (index in 0 until value.length()) {
            val item = value.opt(index)
            if (item is JSONObject) add(toMap(item))
        }
    }
    else -> emptyList()
}

private fun asString(value: Any?): String = when (value) {
    // JSON null reads as "", the same as Kotlin null.
    null, JSONObject.NULL -> ""
    is String -> value
    else -> value.toString()
}

/**
 * Fractional strings such as "12.5" give the default, while the number 12.5 gives 12.
 */
private fun asLong(value: Any?, defaultValue: Long = 0): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: defaultValue
    else -> defaultValue
}

private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: defaultValue
    else -> defaultValue
}

/**
 * String matching is case-sensitive, so "TRUE" is false. Numbers are truncated first, so 0.5 is
 * false and 2.7 is true.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value == "true" || value == "1"
    else -> defaultValue
}

/**
 * Converts JSON containers into Kotlin maps and lists recursively, with JSON null as null.
 */
private fun normalizeJsonValue(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap(value)
    is JSONArray -> buildList {
        repeat(value.length()) { index ->
            add(normalizeJsonValue(value.opt(index)))
        }
    }
    else -> value
}

/**
 * Blank for null. Containers become JSON text, and other values use toString.
 */
private fun stringifyJsonValue(value: Any?): String = when (value) {
    null, JSONObject.NULL -> ""
    is JSONObject -> value.toString()
    is JSONArray -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is List<*> -> JSONArray(value).toString()
    else -> value.toString()
}

/**
 * Writes the keys parseSafetyVerifyConfig reads back, so both must change together.
 */
private fun toJson(config: SafetyVerifyConfig): JSONObject = JSONObject()
    .put("command", config.command)
    .put("password", config.password)
    .put("time", config.time)
    .put("finger", config.finger)

/**
 * Becomes the entity's jsonData, which getUserFromDb prefers. Identity, vip, finance and invoice
 * details are not in this JSON; toUserEntity stores them in separate columns.
 */
private fun toJson(user: UserInfo): JSONObject = JSONObject()
    .put("userId", user.userId)
    .put("phone", user.phone)
    .put("contactPhone", user.contactPhone)
    .put("nickname", user.nickname)
    .put("portraitUrl", user.portraitUrl)
    .put("token", user.token)
    .put("sessionId", user.sessionId)
    .put("employeeId", user.employeeId)
    .put("commandPwd", user.commandPwd)
    .put("openAudio", user.openAudio)
    .put("audioType", user.audioType)
    .put("bigPic", user.bigPic)
    .put("qFormat", user.qFormat)
    .put("customizedImg", user.customizedImg)
    .put("customizedDetection", user.customizedDetection)
    .put("hideTrade", user.hideTrade)
    .put("chengxin", user.chengxin)
    .put("fuwu", user.fuwu)
    .put("kaopu", user.kaopu)
    .put("funcLimit", user.funcLimit)
    .put("showFinance", user.showFinance)
    .put("dyLiving", user.dyLiving)
    .put("ksLiving", user.ksLiving)
    .put("wxLiving", user.wxLiving)
    .put("dyStatus", user.dyStatus)
    .put("ksStatus", user.ksStatus)
    .put("vipStatus", user.vipStatus)
    .put("getContactsPermission", user.getContactsPermission)
    .put("tabbars", JSONArray(user.tabbars))
    .put("ignoreMsg", JSONArray(user.ignoreMsg))

/**
 * Each value goes through normalizeJsonValue, so nested objects and arrays also become Kotlin
 * types.
 */
private fun toMap(json: JSONObject): Map<String, Any?> = buildMap {
    json.keys().forEach { key ->
        put(key, normalizeJsonValue(json.opt(key)))
    }
}

/**
 * Booleans are stored as 1/0. vipStatus falls back to vip.status when blank, and vip permission is
 * wrapped as a raw string inside a small JSON object, or "" when absent.
 */
internal fun toUserEntity(user: UserInfo): UserEntity = UserEntity(
    userId = user.userId,
    phone = user.phone,
    nickName = user.nickname,
    avatar = user.portraitUrl,
    token = user.token,
    sessionId = user.sessionId,
    jsonData = toJson(user).toString(),
    identityStatus = user.identity.status,
    identityName = user.identity.info?.name ?: "",
    identityIdCard = user.identity.info?.idcard ?: "",
    identityEndTime = user.identity.info?.endTime ?: "",
    identitySignature = user.identity.info?.signature ?: "",
    vipStatus = user.vipStatus.ifBlank { user.vip.status },
    vipIcon = user.vip.icon,
    vipEndTime = user.vip.endTime,
    financeStatus = user.finance.status,
    invoiceStatus = user.invoice.status,
    dyStatus = user.dyStatus,
    ksStatus = user.ksStatus,
    showFinance = if (user.showFinance) 1 else 0,
    hideTrade = if (user.hideTrade) 1 else 0,
    ksLiving = if (user.ksLiving) 1 else 0,
    dyLiving = if (user.dyLiving) 1 else 0,
    vipBody = user.vip.body,
    vipVid = user.vip.vid,
    vipDays = user.vip.vipDays,
    bigPic = if (user.bigPic) 1 else 0,
    qFormat = if (user.qFormat) 1 else 0,
    funcLimit = if (user.funcLimit) 1 else 0,
    vipVinCount = user.vip.vinCount,
    vipStartTime = user.vip.startTime,
    vipPermission = user.vip.permission?.toString()?.let { JSONObject().put("raw", it).toString() } ?: "",
    vipId = user.vip.id,
    vipNextVip = user.vip.nextVip,
)

/**
 * The full source map is kept as jsonData next to the extracted columns. owner is stored as JSON
 * text.
 */
internal fun toBookEntity(map: Map<String, Any?>, userId: Long, sortOrder: Int): BookEntity = BookEntity(
    userId = userId,
    bookId = asLong(map["bookId"]),
    bookName = asString(map["bookName"]),
    bookType = asString(map["bookType"]),
    bookRole = asString(map["bookRole"]),
    roleName = asString(map["roleName"]),
    managerRole = if (asBoolean(map["managerRole"])) 1 else 0,
    contactCount = asInt(map["contactCount"]),
    stockCount = asInt(map["stockCount"]),
    adjustPrice = if (asBoolean(map["adjustPrice"])) 1 else 0,
    owner = stringifyJsonValue(map["owner"]),
    sortOrder = sortOrder,
    jsonData = stringifyJsonValue(map),
)

internal fun toBooksetEntity(map: Map<String, Any?>, userId: Long, sortOrder: Int): BooksetEntity = BooksetEntity(
    userId = userId,
    bsId = asLong(map["bsId"]),
    name = asString(map["name"]),
    members = asInt(map["members"]),
    uid = asLong(map["uid"]),
    role = asString(map["role"]),
    date = asString(map["date"]),
    sortOrder = sortOrder,
    jsonData = stringifyJsonValue(map),
)

internal fun toShopEntity(map: Map<String, Any?>, userId: Long, sortOrder: Int): ShopEntity = ShopEntity(
    userId = userId,
    storeId = asLong(map["storeId"]),
    storeName = asString(map["storeName"]),
    storeNumber = asString(map["storeNumber"]),
    contactCount = asInt(map["contactCount"]),
    stockCount = asInt(map["stockCount"]),
    vipStatus = asString(map["vipStatus"]),
    sharePrize = if (asBoolean(map["sharePrize"])) 1 else 0,
    sortOrder = sortOrder,
    jsonData = stringifyJsonValue(map),
)

/**
 * Created when this file's top-level class is first loaded, and the same instance getInstance
 * returns.
 */
val authService = AuthService.getInstance()
/**
 * The JvmName keeps this function from clashing with the JVM getter that the authService property
 * already generates under the same name.
 */
@JvmName("getAuthServiceCall") fun getAuthService() = authService
