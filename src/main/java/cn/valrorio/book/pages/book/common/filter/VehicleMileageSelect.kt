/*
 * Handles a mileage option choice by storing it as vehicleMileage, resetting both mileage fields
 * through initMileageRange and then calling refreshCount.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class VehicleMileageSelect(
	private val filter: MutableState<CommonFilterState>,
	private val startVehicleMileage: MutableState<String>,
	private val endVehicleMileage: MutableState<String>,
	private val scope: CoroutineScope,
	private val type: MutableState<String>,
	private val saleStatus: MutableState<String>,
	private val count: MutableState<String>,
	private val condition: MutableState<Map<String, Any>>,
) : (String) -> Unit {
	override fun invoke(it: String) {
		// Picking "不限", or picking again the option already stored, clears vehicleMileage to
		// blank.
		val selected = if (it == "不限" || filter.value.vehicleMileage == it) "" else it
		writeFilter(filter, filter.value.copy(vehicleMileage = selected))
		// A blank choice is passed here as "不限".
		initMileageRange(startVehicleMileage, endVehicleMileage, selected.ifBlank { "不限" })
		refreshCount(scope, type, filter, saleStatus, count, condition)
	}
}
