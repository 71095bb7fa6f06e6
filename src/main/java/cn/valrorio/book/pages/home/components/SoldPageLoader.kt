/*
 * Adapts requestSoldPage into a suspending page loader that forwards each page number with the
 * bound state, logger and book id and returns the resulting page.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.core.utils.Logger

private class SoldPageLoader(
    private val state: SoldPageState,
    private val logger: Logger,
    private val bookId: Long
) : suspend (Int) -> SmoothPagedListPage<Bill> {
    override suspend fun invoke(page: Int): SmoothPagedListPage<Bill> {
        return requestSoldPage(state, logger, bookId, page)
    }
}
