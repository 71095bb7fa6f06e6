/*
 * Refresh path for staff month data, which delegates to getStockStaffMonthDataIfNeeded exactly as
 * loadFirstPageStaffMonthData does.
 */
package cn.valrorio.book.pages.home.components

internal suspend fun refreshStatisticsStaffMonthData(
    state: StockPageState,
    bookId: Long,
) = getStockStaffMonthDataIfNeeded(state, bookId)
