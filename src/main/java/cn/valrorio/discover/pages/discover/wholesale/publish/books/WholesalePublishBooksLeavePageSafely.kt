/*
 * Leaves a page on the IO dispatcher, logging any failure instead of rethrowing it.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.books

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun wholesalePublishBooksLeavePageSafely(leavingPageId: Int) {
    try {
        withContext(Dispatchers.IO) {
            wholesalePublishBooksLeavePage(leavingPageId = leavingPageId)
        }
    } catch (t: Throwable) {
        // Only the throwable's message is logged, not its stack trace.
        logger.error("[WholesalePublishBooksPage] leavePage error", t.message)
    }
}
