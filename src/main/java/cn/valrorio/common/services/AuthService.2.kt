package cn.valrorio.common.services

import android.content.Context
import cn.valrorio.common.models.UserInfo
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.delay

class AuthService {
    private lateinit var context: Context
    private val logger = Logger("AuthService")
    private var oneClickAnonymousPhone: String = ""

    suspend fun loginByOneClick(payload: OneClickLoginPayload): AuthResult {
        // Blank or whitespace-only token falls back to the access code; if both are blank the call
        // fails before any network request.
        val token = payload.token.trim().ifEmpty { payload.accessCode.trim() }
        if (token.isEmpty()) {
            return AuthResult(success = false, message = "登录失败")
        }

        val reportContext = LoginReportContext(
            type = "一键登录",
            phone = "",
            startTime = System.currentTimeMillis()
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
            // Optional identity fields are sent only when non-blank after trimming, so the server
            // never sees empty keys for them.
            payload.idToken?.trim()?.takeIf { it.isNotEmpty() }?.let { params["idToken"] = it }
            payload.openId?.trim()?.takeIf { it.isNotEmpty() }?.let { params["openId"] = it }
            payload.unionId?.trim()?.takeIf { it.isNotEmpty() }?.let { params["unionId"] = it }
            payload.provider?.trim()?.takeIf { it.isNotEmpty() }?.let { params["provider"] = it }
            val response = getHttpManager().post("huawei/user/login", params)
            return handleLoginResponse(response, reportContext, payload.phone)
        } catch (error: Exception) {
            // Any failure during the request or response handling is reported as a network
            // problem, regardless of its actual cause.
            logger.error("[AuthService] loginByOneClick error", error.message)
            return AuthResult(
                success = false,
                message = "请检查您的手机网络连接是否正常，或关闭手机网络重新打开再试下"
            )
        }
    }

    fun getOneClickAnonymousPhone(): String = oneClickAnonymousPhone

    /**
     * Clears any previous anonymous phone, so getOneClickAnonymousPhone returns empty after this
     * call.
     */
    suspend fun preLoginOneClick(timeoutMs: Long = 5000L): Boolean {
        oneClickAnonymousPhone = ""
        // Wait briefly (at most 200 ms); one-click pre-login always reports unavailable.
        delay(timeoutMs.coerceAtLeast(0L).coerceAtMost(200L))
        return false
    }

    suspend fun autoLogin(options: AutoLoginOptions = AutoLoginOptions()): AutoLoginResult {
        val startedAt = System.currentTimeMillis()
        return try {
            val userId = resolveUserId()
            if (userId <= 0) {
                AutoLoginResult(ok = false)
            } else {
                // No locally stored user for the resolved id means auto-login cannot proceed, even
                // though an id exists.
                val localUser = getUserFromDb(userId) ?: return AutoLoginResult(ok = false)
                if (options.requireCommandVerify) {
                    val verified = verifyLoginSafetyBeforeEnterHome(
                        commandPassword = localUser.commandPwd,
                        verifyUserId = localUser.userId,
                        deferCloseOnSuccess = true
                    )
                    // Failed command verification asks the caller to show the profile step instead
                    // of treating it as a plain failure.
                    if (!verified) {
                        return AutoLoginResult(ok = false, needProfile = true)
                    }
                }
                val response = getHttpManager().post(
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
                // Both a 200 code and a data object are required; either missing aborts
                // auto-login.
                if (code != 200 || data == null) {
                    return AutoLoginResult(ok = false)
                }
                // User fields may be nested under "user" or sit directly in data.
                val userMap = data.mapValue("user") ?: data
                val user = UserInfo(userMap)
                if (user.userId <= 0) return AutoLoginResult(ok = false)

                // Refresh the profile from the server while keeping the local identity fields.
                val userWithLocalIdentity = preserveLocalUserIdentityFields(user, localUser)
                val safetyPasswordField = resolveLoginCommandPasswordField(data)
                val hasAuthoritativeSafetyPassword = isAuthoritativeLoginCommandPassword(safetyPasswordField)
                // Server password is used only when marked authoritative; otherwise the locally
                // stored command password stands in, and the remote check is forced below.
                val fallbackSafetyPassword = if (hasAuthoritativeSafetyPassword) safetyPasswordField.password else userWithLocalIdentity.commandPwd
                val safetyConfig = resolveLoginSafetyVerifyConfig(
                    commandPassword = fallbackSafetyPassword,
                    verifyUserId = userWithLocalIdentity.userId,
                    commandPasswordKnown = hasAuthoritativeSafetyPassword,
                    fallbackPhone = userWithLocalIdentity.phone,
                    forceRemote = !hasAuthoritativeSafetyPassword
                )
                val withSafetyPassword = applySafetyCommandPassword(userWithLocalIdentity, safetyConfig)
                val result = persistLoginSuccess(withSafetyPassword, data, LoginReportContext("自动登录", "", startedAt))
                // Background refresh is scheduled only after the login has been persisted
                // successfully.
                if (!result.success) return AutoLoginResult(ok = false)

                scheduleAutoLoginUserRefresh(withSafetyPassword.userId)

                AutoLoginResult(
                    ok = true,
                    user = withSafetyPassword
                )
            }
        } catch (error: Exception) {
            // Exceptions are swallowed and reported as ok = false so callers only ever see a
            // result.
            logger.error("[AuthService] autoLogin error", error.message)
            AutoLoginResult(ok = false)
        }
    }

}
