/*
 * Turns a stream of (first visible index, offset, isScrolling) triples into decisions to show or
 * hide the page bar. Each emission copies the position into MyPageState, saves it to the list UI
 * state unless it is protected, and sets the go-to-top flag. While scrolling, it works out the
 * direction and adds up distance in the caller-supplied Ref holders, which keeps them alive across
 * emissions. Once more than 30 accumulates in one direction, it calls emitPageBar.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.coroutines.flow.FlowCollector

class ScrollDirectionCollector(
    private val state: MyPageState,
    private val listUiState: CustomerListUiState,
    private val previousIndex: Ref.IntRef,
    private val previousOffset: Ref.IntRef,
    private val previousDirection: Ref.IntRef,
    private val accumulatedDistance: Ref.IntRef,
    private val isShowGoTopState: MutableState<Boolean>,
    private val selected: Boolean,
    private val barVisibleState: MutableState<Boolean>,
    private val latestOnPageBarVisibilityChangeState: State<(Boolean) -> Unit>,
) : FlowCollector<Triple<Int, Int, Boolean>> {
    override suspend fun emit(value: Triple<Int, Int, Boolean>) {
        val (index, offset, isScrolling) = value
        state.firstVisibleItemIndex = index
        state.firstVisibleItemScrollOffset = offset

        // 滚动位置未受保护时才保存到列表状态。
        if (!listUiState.isScrollPositionProtected) {
            listUiState.updateScrollPosition(index, offset)
        }

        // The go-to-top button shows after leaving the first item or scrolling 100 or more into
        // it, so index 0 with offset 99 keeps it hidden.
        isShowGoTopState.value = index > 0 || offset >= 100

        // Storing the resting position as the baseline stops the next scroll from being compared
        // with a stale position.
        if (!isScrolling) {
            // 停止滚动后把方向与累计距离归零。
            previousIndex.element = index
            previousOffset.element = offset
            previousDirection.element = 0
            accumulatedDistance.element = 0
            return
        }

        // Index decides before offset, so going from index 3 offset 200 to index 4 offset 0 counts
        // as forward (1).
        val direction = when {
            index > previousIndex.element -> 1
            index < previousIndex.element -> -1
            offset > previousOffset.element -> 1
            offset < previousOffset.element -> -1
            else -> 0
        }

        if (direction != 0) {
            if (direction != previousDirection.element) {
                // 方向一旦翻转，重新累计位移，避免把不同方向的滚动混在一起
                previousDirection.element = direction
                accumulatedDistance.element = 0
            }

            // 跨 item 时计入一次固定步长。
            accumulatedDistance.element += if (index == previousIndex.element) {
                abs(offset - previousOffset.element)
            } else {
                // A change of item adds 31, just over the threshold of 30, so crossing one item
                // toggles the bar at once.
                31
            }

            // A negative direction means moving back toward the top, which shows the bar. The
            // reset afterwards means another 31 or more is needed before the next call.
            if (accumulatedDistance.element > 30) {
                emitPageBar(
                    selected = selected,
                    barVisibleState = barVisibleState,
                    latestOnPageBarVisibilityChangeState = latestOnPageBarVisibilityChangeState,
                    nextVisible = direction < 0,
                )
                accumulatedDistance.element = 0
            }
        }

        previousIndex.element = index
        previousOffset.element = offset
    }

}
