/*
 * Handles picking a sort option: it stores the item as the sort, keeps the other filter fields
 * through copy, then refreshes the count.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class SortSelected(
    private val filter: MutableState<CommonFilterState>,
    private val scope: CoroutineScope,
    private val type: MutableState<String>,
    private val saleStatus: MutableState<String>,
    private val count: MutableState<String>,
    private val condition: MutableState<Map<String, Any?>>
) : (String) -> Unit {
    override fun invoke(item: String) {
        // Unlike the age and rate handlers, picking the same option again does not clear the sort;
        // the value is simply stored again.
        writeFilter(filter, readFilter(filter).copy(sort = item))
        refreshCount(scope, type, filter, saleStatus, count, condition)
    }
}
