/*
 * Retries the home-page permission refresh: after the given delay it calls
 * refreshPermissionsOnHomeEntry again with "_retry" added to the reason and the attempt count
 * raised by one.
 */
package cn.valrorio.book.pages.home

import cn.valrorio.common.services.BookService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.bookService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private suspend fun retryPermissionRefresh(
    retryDelay: Long,
    currentBookId: Long,
    state: BookPageState,
    permissionLaunchReason: String,
    retryAttempt: Int,
    scope: CoroutineScope,
    logger: Logger
) {
    delay(retryDelay)
    // Drops the retry if another book became current during the delay.
    if (currentBookId != bookManagerService.currentBookId) return
    state.permissionRetryJob = null
    refreshPermissionsOnHomeEntry(
        state = state,
        scope = scope,
        logger = logger,
        reason = "${permissionLaunchReason}_retry",
        retryAttempt = retryAttempt + 1
    )
}

private suspend fun refreshPermissionsResult(currentBookId: Long): BookService.PermissionRefreshResult {
    return bookService.refreshPermissionsWithStatus(currentBookId)
}
