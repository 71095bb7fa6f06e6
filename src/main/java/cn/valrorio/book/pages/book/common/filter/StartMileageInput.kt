/*
 * Handles edits to the start mileage field. The typed text goes through onlyDecimal with argument
 * 3 and is stored, and then updateMileageFromInput receives both mileage fields with the shared
 * states.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StartMileageInput(
	private val startVehicleMileage: MutableState<String>,
	private val filter: MutableState<CommonFilterState>,
	private val endVehicleMileage: MutableState<String>,
	private val scope: CoroutineScope,
	private val type: MutableState<String>,
	private val saleStatus: MutableState<String>,
	private val count: MutableState<String>,
	private val condition: MutableState<Map<String, Any>>,
) : (String) -> Unit {
	override fun invoke(it: String) {
		writeStartMileage(startVehicleMileage, onlyDecimal(it, 3))
		// This is called after the write, so it sees the filtered start text rather than the raw
		// input.
		updateMileageFromInput(filter, startVehicleMileage, endVehicleMileage, scope, type, saleStatus, count, condition)
	}
}
