/*
 * Adapts onSoldPageLoaded into a two-argument page callback, passing the applied page number and
 * its data along with the bound state and book id.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill

private class SoldPageLoadedHandler(
    private val state: SoldPageState,
    private val bookId: Long
) : (Int, SmoothPagedListPage<Bill>) -> Unit {
    override fun invoke(appliedPage: Int, pageData: SmoothPagedListPage<Bill>) {
        onSoldPageLoaded(state, bookId, appliedPage, pageData)
    }
}
