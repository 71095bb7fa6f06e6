/*
 * Stores the chosen carport in the filter and then calls refreshCount with the shared states, so
 * each choice leads to one refresh.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CarportSelect(
	private val filter: MutableState<CommonFilterState>,
	private val scope: CoroutineScope,
	private val type: MutableState<String>,
	private val saleStatus: MutableState<String>,
	private val count: MutableState<String>,
	private val condition: MutableState<Map<String, Any>>,
) : (String) -> Unit {
	override fun invoke(it: String) {
		// Selecting the current carport again resets it to "全部"
		writeFilter(filter, filter.value.copy(carport = if (filter.value.carport == it) "全部" else it))
		// This runs after the write, so it is given the filter that already holds the new carport.
		refreshCount(scope, type, filter, saleStatus, count, condition)
	}
}
