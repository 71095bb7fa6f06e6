/*
 * Relays group indices emitted by a flow into the active-group callback.
 */
package cn.valrorio.discover.pages.discover.car_details

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class ActiveGroupCollector(
    private val groups: List<CarParamGroup>,
    private val onActiveGroupChange: (Int) -> Unit,
    private val syncingFromLeftSelect: MutableState<Boolean>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // Drops null or out-of-range indices, and anything emitted while syncingFromLeftSelect is
        // true, so scrolls started by a left-list selection report nothing.
        if (!syncingFromLeftSelect.value && value != null && value in groups.indices) {
            onActiveGroupChange(value)
        }
    }
}
