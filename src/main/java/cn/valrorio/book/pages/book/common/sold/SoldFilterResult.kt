/*
 * Loads the deletion filters, hechePerson references and loan strings for one book, one request
 * after another, and returns them together as one Triple.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.SoldFilterParams

suspend fun loadSoldFilterResult(
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>
): Triple<SoldDelFilters, List<SoldHechePersonRef>, List<String>> {
    val delFilters = requestDelFilters(activeBookId)
    // The state's value is read again for each request, so a change made while a request is
    // suspended can give this call and the loans call different parameters.
    val hechePersons = requestSoldHechePersonList(activeBookId, activeParams.value)
    val loans = requestSoldLoans(activeBookId, activeParams.value)
    return Triple(delFilters, hechePersons, loans)
}
