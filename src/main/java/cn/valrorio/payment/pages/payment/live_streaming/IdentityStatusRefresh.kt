/*
 * Reloads user info on the IO dispatcher and stores its identity status in a Compose state,
 * logging any exception instead of throwing it.
 */
package cn.valrorio.payment.pages.payment.live_streaming

import cn.valrorio.common.utils.logger
import androidx.compose.runtime.MutableState

import cn.valrorio.common.services.userService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshIdentityStatus(identityStatus: MutableState<String>) {
    try {
        val user = withContext(Dispatchers.IO) {
            userService.refreshUserInfo()
        }
        // If the refreshed user, its identity or its status is null, the status cached in
        // userService.user is used.
        identityStatus.value = user?.identity?.status ?: userService.user.identity.status
    } catch (e: Exception) {
        logger.error("[LiveStreamingPage] refresh user error", e.message)
    }
}
