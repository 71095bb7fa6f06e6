/*
 * Reacts to each emitted tab index by writing it into the page state and then animating the tab
 * row to that tab's position.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.FlowCollector

private class TabIndexScrollCollector(
    private val tabScrollState: ScrollState,
    private val currentTabIndex: State<Int>,
    private val state: MutableState<DetectionPageState>,
    private val density: Density
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // An index equal to the current one returns early, which avoids a needless state copy and
        // a repeated animation.
        if (value == currentTabIndexValue(currentTabIndex)) return
        setPageState(state, pageStateOf(state).copy(currentTabIndex = value))
        tabScrollState.animateScrollTo(tabScrollX(density, value))
    }
}
