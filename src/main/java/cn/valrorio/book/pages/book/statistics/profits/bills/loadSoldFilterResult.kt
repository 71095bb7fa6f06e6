/*
 * Collects three sets of filter data for one book in a single suspend call and returns them
 * together as a Triple.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.SoldFilterParams

suspend fun loadSoldFilterResult(
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>
): Triple<SoldDelFilters, List<SoldHechePersonRef>, List<String>> {
    // Triple arguments are evaluated left to right, so the three requests run one after another,
    // and any exception stops the rest. Each list request calls readParams separately.
    return Triple(
        requestDelFilters(bookId = activeBookId),
        requestSoldHechePersonList(bookId = activeBookId, params = readParams(activeParams)),
        requestSoldLoans(bookId = activeBookId, params = readParams(activeParams))
    )
}
