package cn.valrorio.common.services

import android.content.Context
import cn.valrorio.common.models.UserInfo
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AuthService private constructor() {
    private val logger = Logger("AuthService")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var context: android.content.Context? = null
    private var pendingLoginCommit: PendingLoginCommit? = null

    companion object {
        @Volatile
        private var instance: AuthService? = null

        fun getInstance(): AuthService {
            return instance ?: synchronized(this) {
                instance ?: AuthService().also { instance = it }
            }
        }

        /**
         * 发送验证码
         */
        suspend fun getCheckCode(phone: String): Map<String, Any?> {
            val httpManager = getHttpManager()
            return httpManager.post("code/get", mapOf("phone" to phone))
        }
    }

    private suspend fun handleLoginResponse(
        response: Map<String, Any?>,
        reportContext: LoginReportContext,
        fallbackPhone: String = ""
    ): AuthResult {
            // A non-200 code or a missing "data" map both count as failure; any held login from an
            // earlier attempt is dropped so it cannot be committed later.
            val code = responseCode(response)
            val data = response.mapValue("data")
            if (code != 200 || data == null) {
                pendingLoginCommit = null
                // Only code 400 also wipes stored user data; other failures leave it in place.
                if (code == 400) {
                    clearLocalUserData()
                }
                return AuthResult(false, response.message("登录失败"))
            }

            // The user may sit under "data.user" or directly in "data"; both shapes are accepted.
            val userMap = data.mapValue("user") ?: data
            val userInfo = UserInfo(userMap)
            // A userId of zero or below means the payload had no usable user, so nothing is stored
            // or held.
            if (userInfo.userId <= 0L) {
                return AuthResult(false, response.message("登录失败"))
            }
            if (userInfo.phone.isBlank()) {
                userInfo.phone = fallbackPhone.trim()
            }
            val dbUser = getUserFromDb(userInfo.userId)
            val preservedUser = preserveLocalUserIdentityFields(userInfo, dbUser)
            val loginCommandPassword = resolveLoginCommandPasswordField(data)
            // When the server's command password is not taken as authoritative, the stored one is
            // used and the safety config is forced to check remotely.
            val useLoginCommandPassword = isAuthoritativeLoginCommandPassword(loginCommandPassword)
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
                // The report context is copied so the held commit does not share it with the
                // caller.
                pendingLoginCommit = PendingLoginCommit(nextUser, data, reportContext.copy())
                // Success is returned before anything is persisted; the user stays only in
                // pendingLoginCommit until the check passes.
                return AuthResult(true, "登录成功", nextUser)
            }

            pendingLoginCommit = null
            return persistLoginSuccess(nextUser, data, reportContext)
    }

    private suspend fun persistLoginSuccess(
        user: UserInfo,
        resultMap: Map<String, Any?>,
        reportContext: LoginReportContext
    ): AuthResult {
        // Saving the user comes first; if it or the payload save fails, local data is cleared so
        // no half-written login remains.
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

        // Follow-up tasks run on a SupervisorJob scope, so one failing does not cancel the others
        // or change the returned result.
        scope.launch {
            loginSuccessTask2()
        }

        scope.launch {
            loginSuccessTask3()
        }

        scope.launch {
            runCatching {
                getUserService().refreshUserInfo()
            }.onFailure {
                logger.warn("[AuthService] refresh user after login failed", it.message)
            }
        }

        scope.launch {
            loginSuccessTask5(user, reportContext)
        }

        return AuthResult(true, "登录成功", user)
    }

    private suspend fun applyLoginSession(user: UserInfo) {
        // The user id is stored before the runtime user and session id are updated.
        requireStorage().saveUserId(user.userId)
        updateRuntimeUser(user)
        syncActiveUserCommandPassword(user)
        syncUserTabbars(user)
        saveCachedSessionId(user.userId, user.sessionId)
    }
}
