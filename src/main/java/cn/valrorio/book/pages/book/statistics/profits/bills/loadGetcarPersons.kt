/*
 * Asks the "getcarPersons" endpoint for the person filter list of a book, passing whatever
 * readParams returns for activeParams at call time.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams

suspend fun loadGetcarPersons(
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>
): List<PersonFilterRef> =
    requestSoldPersonList(
        api = "bill/get/sold/getcarPersons",
        bookId = activeBookId,
        params = readParams(activeParams)
    )
