/*
 * Turns each upstream scroll value into a tab index and passes it downstream. While isDragging is
 * true, the index comes from tabIndexByScroll over the five group heights and the value.
 * Otherwise, the value is ignored and the current tab index is sent again.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class TabIndexMapCollector(
    private val collector: FlowCollector<Int>,
    private val isDragging: MutableState<Boolean>,
    private val groupHeight1: MutableState<Int>,
    private val groupHeight2: MutableState<Int>,
    private val groupHeight3: MutableState<Int>,
    private val groupHeight4: MutableState<Int>,
    private val groupHeight5: MutableState<Int>,
    private val currentTabIndex: State<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The flag and the heights are read at each emission, so later state changes apply to the
        // next value.
        val mappedValue = if (isDragging.value) {
            tabIndexByScroll(
                groupHeight1,
                groupHeight2,
                groupHeight3,
                groupHeight4,
                groupHeight5,
                value
            )
        } else {
            currentTabIndexValue(currentTabIndex)
        }
        // Downstream gets exactly one value for each upstream emission.
        collector.emit(mappedValue)
    }
}
