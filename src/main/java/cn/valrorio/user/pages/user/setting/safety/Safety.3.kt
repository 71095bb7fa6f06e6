package cn.valrorio.user.pages.user.setting.safety

import cn.valrorio.common.services.authService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val logger = Logger("Safety")

private const val COMMAND_PWD_LENGTH = 6

private fun normalizeCommandPwd(raw: String): String {
    return raw.trim()
}

private fun isValidCommandPwd(raw: String): Boolean {
    // Length is checked after trimming, so surrounding spaces don't count: " 123456 " passes. Any
    // six characters are accepted.
    return normalizeCommandPwd(raw).length == COMMAND_PWD_LENGTH
}

// Falls back to the signed-in user when no target user id is set.
private suspend fun syncCommandPwdToServer(targetUserId: Long, raw: String): Boolean {
    val uid = if (targetUserId > 0L) targetUserId else authService.getUserId()
    // A non-positive id means no user could be resolved, so the server is not called and false is
    // returned.
    if (uid <= 0L) return false
    val ok = withContext(Dispatchers.IO) {
        userService.setCommandPwd(uid, normalizeCommandPwd(raw))
    }
    if (!ok) {
        // The log line leaves out the password and the user id.
        logger.warn("[Safety] sync command password failed")
        return false
    }
    return true
}

// The command password is synced to the current user only while command verification is on.
private suspend fun persistSafetyPreference(
    targetUserId: Long,
    isCommandPwd: Boolean,
    commandPwd: String,
    fingerPwd: Boolean
) {
    val uid = if (targetUserId > 0L) targetUserId else authService.getUserId()
    // With no resolvable user, nothing is saved or synced, and the caller gets no signal.
    if (uid <= 0L) return
    withContext(Dispatchers.IO) {
        authService.saveSafetyVerifyPreference(
            uid = uid,
            passwdConfirm = isCommandPwd,
            commandPwdRemote = commandPwd,
            fingerPwd = fingerPwd
        )
        authService.syncCurrentUserCommandPassword(
            uid = uid,
            commandPassword = if (isCommandPwd) commandPwd else ""
        )
    }
}
