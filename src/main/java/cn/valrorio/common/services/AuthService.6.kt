package cn.valrorio.common.services

object AuthService {

    suspend fun resolveLoginSafetyVerifyConfig(
        commandPassword: String?,
        verifyUserId: Long,
        commandPasswordKnown: Boolean = false,
        fallbackPhone: String,
        forceRemote: Boolean = false,
    ): SafetyVerifyConfig {
        // A non-positive verifyUserId falls back to resolveUserId(); if that is also not positive,
        // nothing below is saved and only the config is returned.
        val userId = if (verifyUserId > 0L) verifyUserId else resolveUserId()
        val resolvedPassword = resolveLatestCommandPassword(
            commandPassword = commandPassword,
            verifyUserId = userId,
            commandPasswordKnown = commandPasswordKnown,
            fallbackPhone = fallbackPhone,
            forceRemote = forceRemote,
        )
        // Synced with an empty password: the command check is turned off, only the finger setting is kept.
        if (resolvedPassword.synced && resolvedPassword.password.isEmpty()) {
            val remote = getSafetyVerifyConfig(userId, "")
            val normalizedRemote = normalizeSafetyConfigByDeviceCapability(userId, remote)
            // Keeps the remote edit time when present; otherwise stamps now so the disabled config
            // still carries a time.
            val lastEditTime = if (normalizedRemote.time > 0L) normalizedRemote.time else System.currentTimeMillis()
            val disabledConfig =
                SafetyVerifyConfig(
                    command = false,
                    password = "",
                    time = lastEditTime,
                    finger = normalizedRemote.finger,
                )
            saveSafetyVerifyConfig(userId, disabledConfig)
            // Clears the pending login password so a later login does not reuse the old one.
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
        // Password is blanked whenever the command check is off, so callers never see a password
        // without command enabled.
        val normalizedSynced =
            SafetyVerifyConfig(
                command = syncedCommand,
                password = if (syncedCommand) syncedPassword else "",
                time = synced.time,
                finger = synced.finger,
            )
        // Nothing is persisted for an unknown user; the config is still returned.
        if (userId > 0L) {
            if (canUseGlobalCommandPasswordForUser(userId)) {
                // Only a six-character password reaches this branch with command true; when
                // command is off the shared global password is dropped instead of left stale.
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
        val verifyConfig =
            resolveLoginSafetyVerifyConfig(
                commandPassword = commandPassword,
                verifyUserId = verifyUserId,
                fallbackPhone = fallbackPhone,
            )
        // Normalized again so callers get the same form as the stored password; empty when the
        // command check is off.
        return if (verifyConfig.command) normalizeCommandPassword(verifyConfig.password) else ""
    }

    suspend fun needLoginSafetyVerify(
        commandPassword: String?,
        verifyUserId: Long = 0L,
    ): Boolean {
        val resolvedConfig =
            getLocalLoginSafetyVerifyConfig(commandPassword = commandPassword, verifyUserId = verifyUserId)
        // Either check alone is enough to require verification; this reads local config only.
        return resolvedConfig.command || resolvedConfig.finger
    }

}
