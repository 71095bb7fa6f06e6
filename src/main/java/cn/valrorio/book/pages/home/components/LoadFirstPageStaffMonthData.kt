/*
 * Delegates first-page staff month loading to getStockStaffMonthDataIfNeeded, passing state and
 * bookId through unchanged.
 */
package cn.valrorio.book.pages.home.components

internal suspend fun loadFirstPageStaffMonthData(
    state: StockPageState,
    bookId: Long,
) = getStockStaffMonthDataIfNeeded(state, bookId)
