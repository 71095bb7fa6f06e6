/*
 * Handles a tap on a car-age option: it toggles the stored age, clears the start date for some
 * ages, then refreshes the count from the updated filter.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CarAgeSelected(
    private val filter: MutableState<CommonFilterState>,
    private val startDate: MutableState<String>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>
) : (String) -> Unit {
    override fun invoke(item: String) {
        // Tapping "不限" or tapping the age that is already selected resets the age to "全部", so a
        // second tap deselects it.
        val newAge = if (item == "不限" || readFilter(filter).carAge == item) "全部" else item
        writeFilter(filter, readFilter(filter).copy(carAge = newAge))
        // Only a concrete age without " - " clears the start date; "全部" and values containing " -
        // " leave it as it is.
        if (newAge != "全部" && !newAge.contains(" - ")) {
            writeStartDate(startDate, "")
        }
        refreshCount(scope, type, filter, saleStatus, count, condition)
    }
}
