/*
 * Binds state and bookId into a page-loaded callback that forwards each page number and result to
 * onStockPageLoaded.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

internal fun stockPageLoadedHandler(
    state: StockPageState,
    bookId: Long,
): (page: Int, result: SmoothPagedListPage<Bill>) -> Unit = { page, result ->
    onStockPageLoaded(
        state = state,
        bookId = bookId,
        page = page,
        result = result,
    )
}
