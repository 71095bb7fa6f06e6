package cn.valrorio.common.services

import cn.valrorio.core.services.HttpRequestGuardOptions
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.core.utils.Logger

class AuthService {
    private val logger: Logger = Logger("AuthService")
    private val safetyTracePrefix: String

    private suspend fun refreshCommandPasswordByAutoLogin(
        userId: Long,
        phone: String = "",
        skipGuard: Boolean = false,
    ): CommandPasswordResolveResult? {
        // Auto-login needs a positive user id and a phone; the stored local phone wins over the
        // argument, and blank values after trimming count as absent.
        if (userId <= 0) return null
        val localUser = getUserService().getLocalUserById(userId)
        val phoneValue = (localUser?.phone ?: "").trim()
        val phoneForLogin = if (phoneValue.isNotEmpty()) phoneValue else phone.trim()
        if (phoneForLogin.isEmpty()) return null
        return try {
            val response = getHttpManager().post(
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
            // A response without the login command password field yields null so the caller can
            // try the next source; an empty value that exists still syncs.
            if (!loginCommandPassword.exists) {
                return null
            }

            // The safety config is aligned before the current user's password is synced, and any
            // failure in either step is caught below and turns into null.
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

        // Remote lookup runs when the fallback is unknown or the guard is skipped; only a known
        // fallback with the guard active skips the network and trusts the caller's value.
        if (!fallbackKnown || skipGuard) {
            val remotePassword = getUserService().refreshCommandPwd(resolvedUserId, skipGuard)
            if (remotePassword != null) {
                // An alignment failure is only logged; the remote password is still returned as
                // synced.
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

            if (!fallbackKnown) {
                return createUnsyncedCommandPasswordResult(fallbackPassword)
            }

            val normalizedFallbackPassword = normalizeCommandPassword(fallbackPassword)
            // With the guard skipped, a known fallback that does not normalize to six characters
            // is returned unsynced instead of being pushed into the safety config.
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

    /**
     * Non-positive user ids read as zero and are never written or cleared, so no
     * "safetyVerifyTime-0" style key is created.
     */
    private fun readSafetyVerifyTime(userId: Long): Long {
        if (userId <= 0) return 0L
        return requireStorage().get(buildSafetyVerifyTimeKey(userId), 0L).asLong()
    }

    private fun writeSafetyVerifyTime(userId: Long) {
        if (userId <= 0) return
        requireStorage().put(buildSafetyVerifyTimeKey(userId), System.currentTimeMillis())
    }

    private fun clearSafetyVerifyTime(userId: Long) {
        if (userId <= 0) return
        requireStorage().put(buildSafetyVerifyTimeKey(userId), 0L)
    }

    private fun createDefaultSafetyVerifyConfig(commandPassword: String): SafetyVerifyConfig {
        val normalizedPassword = normalizeCommandPassword(commandPassword)
        // For example, a password normalizing to "123456" enables checks and is kept; anything of
        // another length disables them and stores an empty string.
        val commandPasswordEnabled = normalizedPassword.length == 6
        return SafetyVerifyConfig(
            commandPasswordEnabled,
            if (commandPasswordEnabled) normalizedPassword else "",
            0L,
            false,
        )
    }
}
