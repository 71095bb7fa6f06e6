/*
 * Binds state, logger and bookId into a suspend page loader that fetches each requested page
 * through requestStockPage.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.core.utils.Logger

internal fun stockPageRequester(
    state: StockPageState,
    logger: Logger,
    bookId: Long,
): suspend (Int) -> SmoothPagedListPage<Bill> = { page ->
    requestStockPage(
        state = state,
        logger = logger,
        bookId = bookId,
        page = page,
    )
}
