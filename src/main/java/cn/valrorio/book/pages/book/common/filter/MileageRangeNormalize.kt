/*
 * Runs normalizeRange over the start and end mileage texts, writes the result back to both fields
 * and then calls updateMileageFromInput.
 */
package cn.valrorio.book.pages.book.common.filter

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class MileageRangeNormalize(
	private val startVehicleMileage: MutableState<String>,
	private val endVehicleMileage: MutableState<String>,
	private val filter: MutableState<CommonFilterState>,
	private val scope: CoroutineScope,
	private val type: MutableState<String>,
	private val saleStatus: MutableState<String>,
	private val count: MutableState<String>,
	private val condition: MutableState<Map<String, Any>>,
) : () -> Unit {
	override fun invoke() {
		val normalized = normalizeRange(readStartMileage(startVehicleMileage), readEndMileage(endVehicleMileage))
		// The pair's first value goes to the start field and its second value to the end field.
		writeStartMileage(startVehicleMileage, normalized.first)
		writeEndMileage(endVehicleMileage, normalized.second)
		// This must follow both writes; called any earlier, it would receive the texts before
		// normalizing.
		updateMileageFromInput(filter, startVehicleMileage, endVehicleMileage, scope, type, saleStatus, count, condition)
	}
}
