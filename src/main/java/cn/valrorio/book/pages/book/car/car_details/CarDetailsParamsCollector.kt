package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reports the right list's visible group to the left list; null or out-of-range indices are
 * dropped so the active group stays valid.
 */
internal class CarDetailsParamsCollector(
    private val groups: List<CarParamGroup>,
    private val onActiveGroupChange: (Int) -> Unit,
    private val syncingFromLeftSelect: MutableState<Boolean>
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Ignore updates while a selection in the left list is driving the scroll
        if (syncingFromLeftSelect.value) return
        if (value != null && groups.indices.contains(value)) {
            onActiveGroupChange(value)
        }
    }
}
