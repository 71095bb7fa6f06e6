package cn.valrorio.common.services

import android.content.SharedPreferences
import cn.valrorio.common.models.UserInfo
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file is an excerpt of the AuthService class. It holds the session-id cache,
// the global and per-user command password storage, and the login-log and
// user-info refresh routines. Members used here but declared elsewhere:
//   private fun requireStorage(): StorageUtil
//   private fun initPreferences()
//   private fun updateRuntimeUser(user: UserInfo)
//   fun getUserId(): Long
//   private suspend fun saveLocalUser(user: UserInfo): Boolean
class AuthService private constructor() {
    companion object {
        @Volatile
        private var instance: AuthService? = null

        fun getInstance(): AuthService {
            // Double-checked locking; @Volatile makes the created instance visible to other
            // threads.
            return instance ?: synchronized(this) {
                instance ?: AuthService().also { instance = it }
            }
        }

        suspend fun getCheckCode(phone: String): Map<String, Any?> {
            return httpManager.post(
                "code/get",
                mapOf("phone" to phone)
            )
        }
    }

    private suspend fun reportLoginLog(userId: Long, reportContext: LoginReportContext) {
        if (userId <= 0) return
        // Elapsed milliseconds since login started, e.g. start at 1000 and now 3500 gives 2500.
        val loginTime = System.currentTimeMillis() - reportContext.loginStartTime
        // Failures are swallowed so a login-log error never fails the login itself.
        runCatching {
            httpManager.post(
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

    private fun scheduleAutoLoginUserRefresh(userId: Long) {
        if (userId <= 0) return
        // The scope uses a SupervisorJob, so a failed refresh does not cancel other launched work;
        // runCatching also absorbs errors from the request.
        scope.launch {
            delay(1200)
            runCatching {
                refreshUserInfo(userId)
            }
        }
    }

    private suspend fun refreshUserInfo(userId: Long) {
        // Skips the refresh if another user became current after scheduling, so one account's info
        // never overwrites another's.
        if (getUserId() != userId) return
        val userInfoRes = httpManager.post(
            "user/info",
            mapOf("userId" to userId)
        )
        // A response without a "data" map leaves the stored user untouched.
        val userInfoData = mapValue(userInfoRes, "data") ?: return
        // The user fields may sit under "user" or directly in "data"; both shapes are accepted.
        val rawUser = mapValue(userInfoData, "user") ?: userInfoData

        val user = UserInfo(rawUser)
        // A parsed user with a non-positive id is dropped rather than saved over the local copy.
        if (user.userId > 0) {
            saveLocalUser(user)
            updateRuntimeUser(user)
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 本地存储
    private var pref: SharedPreferences? =null
    private var runtimeUser: UserInfo? = null
    private var currentUserId: Long = 0

    private fun sessionStorageKey(userId: Long): String {
        return "sessionId-$userId"
    }

    /**
     * A blank stored value falls back to the runtime user's sessionId, but only when that user
     * matches userId; otherwise the result is "".
     */
    private fun readCachedSessionId(userId: Long): String {
        return asString(requireStorage().get(sessionStorageKey(userId), ""))
            .trim()
            .ifEmpty { runtimeUser?.takeIf { it.userId == userId }?.sessionId?.trim() ?: "" }
    }

    private fun saveCachedSessionId(userId: Long, sessionId: String) {
        val normalizedSessionId = sessionId.trim()
        // Blank session ids and non-positive user ids are ignored, so a blank value never
        // overwrites a stored session id.
        if (userId <= 0 || normalizedSessionId.isEmpty()) return
        requireStorage().put(sessionStorageKey(userId), normalizedSessionId)
        // Keeps the in-memory user in step with storage so readCachedSessionId returns the same
        // value either way.
        runtimeUser?.takeIf { it.userId == userId }?.sessionId = normalizedSessionId
    }

    private fun clearCachedSessionId(userId: Long) {
        if (userId <= 0) return
        requireStorage().delete(sessionStorageKey(userId))
        runtimeUser?.takeIf { it.userId == userId }?.sessionId = ""
    }

    // 快捷操作密码存储
    private fun normalizeCommandPassword(password: String?): String {
        // Null becomes "", and surrounding whitespace is trimmed before storing or comparing.
        return (password ?: "").trim()
    }

    private fun buildCommandPasswordKey(userId: Long): String {
        return "command_password-$userId"
    }

    private suspend fun getGlobalCommandPasswordUserId(): Long {
        initPreferences()
        return pref?.getLong("command_password_user_id", 0) ?: 0
    }

    private suspend fun setGlobalCommandPassword(
        password: String?,
        userId: Long = 0
    ) {
        initPreferences()

        pref?.edit()?.let { editor ->
            editor.putString("command_password", normalizeCommandPassword(password))
            // Without a positive id the owner key is removed, leaving the password unowned instead
            // of tied to a stale user.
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
        // Non-positive ids have no per-user slot and read as "".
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

    /**
     * Resolution order for the current user: currentUserId first, then runtimeUser, then
     * userService.runtimeUserId; the first positive id decides. A non-positive userId always
     * returns true.
     */
    private fun canUseGlobalCommandPasswordForUser(userId: Long): Boolean {
        if (userId <= 0) return true
        if (currentUserId > 0) return currentUserId == userId
        val currentId = runtimeUser?.userId?.takeIf { it > 0 }
        if (currentId != null) return currentId == userId
        val runtimeUserId = userService.runtimeUserId
        return runtimeUserId > 0 && runtimeUserId == userId
    }
}
