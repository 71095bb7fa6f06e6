/*
 * Reports whether a mileage option is the current one, treating a blank filter value as the "不限"
 * option.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState

internal class VehicleMileageMatch(
	private val filter: MutableState<CommonFilterState>,
) : (String) -> Boolean {
	override fun invoke(it: String): Boolean = filter.value.vehicleMileage.ifBlank { "不限" } == it
}
