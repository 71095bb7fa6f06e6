/*
 * Fetches the getcar person list for one book from the bill/get/sold/getcarPersons path, passing
 * the filter state's current value to the shared sold person-list request.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableState
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams

suspend fun loadGetcarPersonList(
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>
): List<PersonFilterRef> {
    return requestSoldPersonList("bill/get/sold/getcarPersons", activeBookId, activeParams.value)
}
