/*
 * Handles a car type chip tap by capping the selection, storing the updated chip list, copying the
 * selected names into the filter's cartype and then calling refreshCount.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

internal class CarTypeChipToggle(
	private val carTypes: MutableState<List<ChipItem>>,
	private val filter: MutableState<CommonFilterState>,
	private val scope: CoroutineScope,
	private val type: MutableState<String>,
	private val saleStatus: MutableState<String>,
	private val count: MutableState<String>,
	private val condition: MutableState<Map<String, Any>>,
) : (Int) -> Unit {
	override fun invoke(index: Int) {
		// At most three car types may be selected at once
		val selectedCount = readCarTypes(carTypes).count { it.selected }
		// At the cap, an already selected chip can still be tapped; only an unselected chip is
		// refused, and nothing is written.
		if (!readCarTypes(carTypes)[index].selected && selectedCount >= 3) {
			Uni.showToast("最多选择3项")
			return
		}
		writeCarTypes(carTypes, readCarTypes(carTypes).updateSelectedChipList(index))
		// The list is read again after the write, so cartype takes the names of the just-written
		// chips, in list order.
		writeFilter(filter, filter.value.copy(cartype = readCarTypes(carTypes).filter { it.selected }.map { it.name }))
		refreshCount(scope, type, filter, saleStatus, count, condition)
	}
}
