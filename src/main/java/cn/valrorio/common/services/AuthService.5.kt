package cn.valrorio.common.services

/**
 * @类名 AuthService
 * @包名 cn.valrorio.common.services
 */
class AuthService private constructor() {

    /**
     * 登录验证配置。
     */
    data class SafetyVerifyConfig(
        val command: Boolean = false,
        val password: String = "",
        val time: Long = 0L,
        val finger: Boolean = false
    )

    private val memoryCache: MutableMap<String, Any> = mutableMapOf()
    private val memoryListeners: MutableMap<String, MutableList<(Any?) -> Unit>> = mutableMapOf()

    suspend fun getSafetyVerifyConfig(
        userId: Long,
        commandPassword: String?
    ): SafetyVerifyConfig {
        /**
         * A non-positive id means "current user"; the same rule applies in every method here.
         */
        val resolvedUserId = if (userId > 0L) userId else resolveUserId()
        val verifyPassword = resolveLoginVerifyPassword(commandPassword, resolvedUserId)
        val fallback = createDefaultSafetyVerifyConfig(verifyPassword)
        /**
         * Without a positive user id there is no storage key, so the default built from the
         * resolved password is returned.
         */
        if (resolvedUserId <= 0L) return fallback

        val raw = asString(requireStorage().get(buildSafetyStorageKey(resolvedUserId), "")).trim()
        /**
         * An empty or whitespace-only stored value is treated as no saved config.
         */
        if (raw.isEmpty()) return fallback

        return parseSafetyVerifyConfig(raw, verifyPassword)
    }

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
        // A command password counts only when it is enabled and normalizes to exactly 6
        // characters; otherwise both the flag and the password are cleared, so callers never see
        // an enabled command without a usable password.
        val commandEnabled = normalized.command && normalizedPassword.length == 6
        return SafetyVerifyConfig(
            command = commandEnabled,
            password = if (commandEnabled) normalizedPassword else "",
            time = normalized.time,
            finger = normalized.finger
        )
    }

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
        // The config is written before the password stores are updated, so the stored config
        // reflects the request even if a later step fails.
        requireStorage().put(buildSafetyStorageKey(resolvedUserId), toJson(normalized).toString())

        // Anything short of an enabled 6-character password removes the per-user password, and the
        // global one too when this user may use it, so stale passwords do not outlive a disabled
        // setting.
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

    suspend fun clearSafetyVerifyConfig(userId: Long) {
        val resolvedUserId = if (userId > 0L) userId else resolveUserId()
        if (resolvedUserId <= 0L) return

        requireStorage().delete(buildSafetyStorageKey(resolvedUserId))
        removeUserCommandPassword(resolvedUserId)
        if (canUseGlobalCommandPasswordForUser(resolvedUserId)) {
            removeGlobalCommandPassword()
        }
    }

    fun markSafetyVerifySuccess(userId: Long) {
        // A non-positive id falls back to the current user id.
        writeSafetyVerifyTime(if (userId <= 0L) getUserId() else userId)
    }

}
