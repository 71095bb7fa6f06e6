/*
 * Waits retryDelay, then reruns loadFirstPage with the next attempt number unless the page state
 * or current book changed meanwhile.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun retryFirstPageLoad(
    retryDelay: Long,
    state: StockPageState,
    generation: Long,
    requestedBookId: Long,
    attempt: Int,
    bookId: Long,
    scope: CoroutineScope,
    logger: Logger,
) {
    delay(retryDelay)
    // A newer load generation or a different recorded book means this retry is stale, so it is
    // dropped.
    if (state.loadGeneration != generation || state.loadedBookId != requestedBookId) return
    if (currentBookId(bookId) != requestedBookId) return
    state.firstLoadRetryJob = null
    loadFirstPage(
        scope = scope,
        state = state,
        bookId = bookId,
        logger = logger,
        refreshType = "none",
        attempt = attempt + 1,
    )
}
