package cn.valrorio.common.services

import cn.valrorio.common.models.UserInfo
import cn.valrorio.common.models.UserModel
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.utils.Logger

class AuthService private constructor() {
    private val logger = Logger("AuthService")

    private var runtimeUser: UserInfo? = null
    private var pendingLoginCommit: PendingLoginCommit? = null
    private suspend fun syncActiveUserCommandPassword(user: UserInfo) {
        val userId = user.userId
        if (userId <= 0L) return
        syncCurrentUserCommandPassword(userId, user.commandPwd)
    }

    private fun applySafetyCommandPassword(user: UserInfo, safetyConfig: SafetyVerifyConfig): UserInfo {
        val commandPassword = normalizeCommandPassword(safetyConfig.password)
        return user.copy(
            commandPwd = if (safetyConfig.command && commandPassword.length == 6) commandPassword else ""
        )
    }

    private fun updatePendingLoginCommandPassword(userId: Long, commandPassword: String?) {
        val pending = pendingLoginCommit ?: return
        // The pending login is changed only when it belongs to the given positive user id.
        if (userId <= 0L || pending.user.userId != userId) return
        pendingLoginCommit = pending.copy(
            user = pending.user.copy(commandPwd = normalizeCommandPassword(commandPassword))
        )
    }

    private fun preserveLocalUserIdentityFields(user: UserInfo, localUser: UserInfo?): UserInfo {
        // Fields are merged only when both copies describe the same user; blank strings and empty
        // collections in the new copy take the local value.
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

    suspend fun syncCurrentUserCommandPassword(
        userId: Long,
        commandPassword: String?
    ) {
        // A non-positive id falls back to the resolved current user; if that is also non-positive
        // the call does nothing.
        val targetUserId = if (userId > 0L) userId else resolveUserId()
        if (targetUserId <= 0L) return

        val normalizedPassword = normalizeCommandPassword(commandPassword)
        if (normalizedPassword.length == 6) {
            setUserCommandPassword(targetUserId, normalizedPassword)
            // The global password is written or removed only when the target user is allowed to
            // use it, while the per-user entry is always written or removed.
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
        // The database copy wins as the base; the service and runtime copies are consulted only
        // when they belong to the same user, and with none of the three there is nothing to
        // update.
        val baseUser = existingUser ?: currentUserServiceUser ?: currentRuntimeUser ?: return
        // The service copy fills blank fields first, then the runtime copy fills whatever is still
        // blank, so a populated field in an earlier source is never overwritten.
        val updatedUser = preserveLocalUserIdentityFields(
            preserveLocalUserIdentityFields(baseUser, currentUserServiceUser),
            currentRuntimeUser
        )
        updatedUser.commandPwd = persistedCommandPassword

        if (currentRuntimeUser != null) {
            // The stored runtime user is a copy, so it is a separate object from the one handed to
            // the user service.
            runtimeUser = updatedUser.copy()
        }
        if (currentUserServiceUser != null) {
            userService.setRuntimeUser(updatedUser)
        }

        // A user built only from in-memory copies is not written to the database without a phone
        // number; the in-memory copies above are still updated.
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
        syncCurrentUserCommandPassword(userId, commandPassword?.toString())
    }

    private suspend fun clearLocalUserData() {
        val userId = resolveUserId()
        // The pending login and session monitor are dropped before per-user storage is removed,
        // and the stored user id is cleared even when no valid id was resolved.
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
        if (user.userId <= 0L) return false

        return dbManager.saveUserEntity(user.toUserEntity())
    }

    private suspend fun getUserFromDb(userId: Long): UserInfo? {
        return try {
            val entity = dbManager.getUserEntityByUserId(userId) ?: return null
            // Rows without JSON are rebuilt from the basic columns only; any read or parse failure
            // yields null.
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

}
