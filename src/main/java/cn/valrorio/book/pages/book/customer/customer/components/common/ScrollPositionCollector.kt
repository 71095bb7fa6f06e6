/*
 * Collects (index, offset, userScrolling) triples from the list. Each emission saves the position
 * unless it is protected and updates the go-top button. During user scrolls it also accumulates
 * distance per direction to toggle the page bar. The Ref holders carry the previous index, offset,
 * direction and distance between emissions, so they must outlive each call.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集列表滚动位置：保存位置、控制回到顶部按钮，并按滚动方向切换页面栏显隐。
 */
internal class ScrollPositionCollector<T>(
    private val listUiState: CustomerListUiState,
    private val previousIndex: Ref.IntRef,
    private val previousOffset: Ref.IntRef,
    private val previousDirection: Ref.IntRef,
    private val accumulatedDistance: Ref.IntRef,
    private val isShowGoTop: MutableState<Boolean>,
    private val selected: Boolean,
    private val barVisible: MutableState<Boolean>,
    private val latestOnPageBarVisibilityChange: State<(Boolean) -> Unit>
) : FlowCollector<Triple<Int, Int, Boolean>> {

    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (index, offset, userScrolling) = value
        if (!listUiState.isScrollPositionProtected) {
            listUiState.updateScrollPosition(index, offset)
        }
        // The go-top button shows once past the first item, or once the offset reaches 100 within
        // it.
        isShowGoTop.value = index > 0 || offset >= 100
        // Non-user scrolls only reset the baseline, so they never toggle the bar.
        if (!userScrolling) {
            previousIndex.element = index
            previousOffset.element = offset
            previousDirection.element = 0
            accumulatedDistance.element = 0
            return
        }

        // 1 表示向下滚动，-1 表示向上滚动，0 表示位置未变
        val useScrollingDirection = when {
            index > previousIndex.element -> 1
            index < previousIndex.element -> -1
            offset > previousOffset.element -> 1
            offset < previousOffset.element -> -1
            else -> 0
        }
        if (useScrollingDirection != 0) {
            // Reversing direction restarts the distance count.
            if (useScrollingDirection != previousDirection.element) {
                previousDirection.element = useScrollingDirection
                accumulatedDistance.element = 0
            }
            // Within one item the offset change is added; moving to another item adds 31, which
            // alone exceeds the threshold of 30, so item changes toggle the bar at once.
            accumulatedDistance.element += if (index == previousIndex.element) {
                kotlin.math.abs(offset - previousOffset.element)
            } else {
                31
            }
            if (accumulatedDistance.element > 30) {
                // Scrolling up (-1) asks for the bar to be visible, and scrolling down asks for it
                // to be hidden.
                emitPageBarVisibilityChange(
                    selected = selected,
                    barVisible = barVisible,
                    latestOnPageBarVisibilityChange = latestOnPageBarVisibilityChange,
                    nextVisible = useScrollingDirection < 0
                )
                accumulatedDistance.element = 0
            }
        }
        previousIndex.element = index
        previousOffset.element = offset
    }
}
