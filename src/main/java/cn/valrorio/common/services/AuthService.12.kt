package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo

// This file shows part of the AuthService class. This part handles resolving the
// command password for a login verification and aligning the local safety-verify
// settings with the remote command password. Members used here but declared in
// other parts of the class:
//   suspend fun getPassword(): String
//   suspend fun getSafetyVerifyConfig(userId: Long, commandPassword: String): SafetyVerifyConfig
//   suspend fun saveSafetyVerifyPreference(userId: Long, commandEnabled: Boolean, password: String, fingerEnabled: Boolean)
//   private fun normalizeCommandPassword(password: String?): String
//   private suspend fun getGlobalCommandPasswordUserId(): Long
//   private suspend fun setGlobalCommandPassword(password: String, userId: Long)
//   private suspend fun removeGlobalCommandPassword()
//   private suspend fun getUserCommandPassword(userId: Long): String
//   private fun canUseGlobalCommandPasswordForUser(userId: Long): Boolean
//   private fun clearSafetyVerifyTime(userId: Long)
class AuthService {
    private var runtimeUser: UserInfo? = null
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
            // With no 6-character per-user password, the legacy stored password applies only when
            // the global command password belongs to this same user; otherwise no password is
            // returned.
            if (globalUserId != userId) {
                return ""
            }
        }

        // Reached when userId is 0 or less, or when this user owns the global password; the result
        // may have any length, so callers check for 6.
        val legacyPassword = normalizeCommandPassword(getPassword())
        return legacyPassword
    }

    private suspend fun alignCommandSafetyConfigWithRemote(userId: Long, remoteCommandPwd: String?) {
        val normalizedRemotePassword = normalizeCommandPassword(remoteCommandPwd)
        // Read before anything is saved, so it is the password in effect before this sync; reading
        // it later would always match nextPassword and never clear the verify time.
        val previousPassword = resolveLoginVerifyPassword(null, userId)
        val config = getSafetyVerifyConfig(userId, normalizedRemotePassword)
        // Only a 6-character remote password counts as set; any other length aligns everything to
        // "", which means disabled.
        val nextPassword = if (normalizedRemotePassword.length == 6) normalizedRemotePassword else ""
        // A changed password, including set to empty or empty to set, invalidates the last safety
        // verification time.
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
        // Only the in-memory user matching userId is updated; another signed-in user keeps their
        // copy.
        if (runtimeUser?.userId == userId) {
            runtimeUser = runtimeUser?.copy(commandPwd = nextPassword)
        }
    }

    private fun createSyncedCommandPasswordResult(password: String?): CommandPasswordResolveResult {
        return CommandPasswordResolveResult(true, normalizeCommandPassword(password))
    }

    private fun createUnsyncedCommandPasswordResult(password: String?): CommandPasswordResolveResult {
        return CommandPasswordResolveResult(false, normalizeCommandPassword(password))
    }

    private fun resolveLoginCommandPasswordField(source: Map<String, Any?>): LoginCommandPasswordField {
        // Accepts either a response wrapping the user under "user" or the user map itself.
        val payload = mapValue(source, "user") ?: source
        // A missing key is distinct from a present but empty value: only the latter has exists set
        // to true.
        if (!payload.containsKey("commandPwd")) {
            return LoginCommandPasswordField(exists = false, password = "")
        }
        return LoginCommandPasswordField(
            exists = true,
            password = normalizeCommandPassword(asString(payload["commandPwd"]))
        )
    }

    private fun isAuthoritativeLoginCommandPassword(field: LoginCommandPasswordField): Boolean {
        return field.exists && field.password.length == 6
    }

}
