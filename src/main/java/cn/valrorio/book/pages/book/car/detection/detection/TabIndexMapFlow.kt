/*
 * Wraps an upstream Flow of scroll values so that collectors receive tab indices instead. Nothing
 * runs until collect is called. Each collect call subscribes to upstream again with its own
 * TabIndexMapCollector, and all of them share the same state holders. The mapping rules are in
 * TabIndexMapCollector.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TabIndexMapFlow(
    private val upstream: Flow<Int>,
    private val isDragging: MutableState<Boolean>,
    private val groupHeight1: MutableState<Int>,
    private val groupHeight2: MutableState<Int>,
    private val groupHeight3: MutableState<Int>,
    private val groupHeight4: MutableState<Int>,
    private val groupHeight5: MutableState<Int>,
    private val currentTabIndex: State<Int>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Collection suspends until upstream completes or is cancelled.
        upstream.collect(
            TabIndexMapCollector(
                collector = collector,
                isDragging = isDragging,
                groupHeight1 = groupHeight1,
                groupHeight2 = groupHeight2,
                groupHeight3 = groupHeight3,
                groupHeight4 = groupHeight4,
                groupHeight5 = groupHeight5,
                currentTabIndex = currentTabIndex
            )
        )
    }
}
