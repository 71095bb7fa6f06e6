/*
 * Reacts to every scroll snapshot of the sold bill list by updating the go-to-top flag and, near
 * the list's end, asking loadMore for the next page. The collector owns no state of its own. It
 * holds references to state holders owned by the screen, so loadMore reads and writes the same
 * loading, refreshing, paging and serial values that the rest of the screen uses.
 */
package cn.valrorio.book.pages.book.common.sold

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * 结构用途：滚动快照采集器。
 * 处理流程：每次收到快照时执行 setShowGoTop 判断与 loadMore 加载更多判断。
 * 数据映射：使用收到的滚动快照更新 showGoTop，并在接近列表末尾时加载更多。
 */
private class ScrollSnapshotCollector(
    private val showGoTop: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val isRefreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val noMore: MutableState<Boolean>,
    private val pageNum: MutableIntState,
    private val requestSerial: MutableState<Long>,
    private val logger: Logger,
    private val soldParams: MutableState<SoldFilterParams>,
    private val billList: MutableState<List<Bill>>,
    private val latestOnBillsChange: State<(SoldBillsChangePayload) -> Unit>,
    private val soldCondition: MutableState<SoldCondition>
) : FlowCollector<SoldScrollSnapshot> {
    /**
     * Runs once per collected snapshot, in collection order.
     */
    override suspend fun emit(snapshot: SoldScrollSnapshot) {
        // The button shows once the first item has scrolled out or its offset reaches 100. For
        // example, index 0 at offset 40 keeps it hidden, and index 0 at offset 100 shows it.
        setShowGoTop(
            showGoTop = showGoTop,
            next = snapshot.firstVisibleIndex > 0 || snapshot.firstVisibleOffset >= 100
        )
        // Triggers when the last visible index reaches the second-to-last item, so with totalCount
        // 20 that is index 18 or 19. The totalCount > 0 guard stops an empty list, where
        // totalCount - 2 is -2, from always matching.
        if (snapshot.totalCount > 0 && snapshot.lastVisibleIndex >= snapshot.totalCount - 2) {
            // This runs on every qualifying snapshot, not only when the list first enters the end
            // zone, so repeated calls for the same position reach loadMore.
            loadMore(
                scope = scope,
                isLoading = isLoading,
                isRefreshing = isRefreshing,
                loadingMore = loadingMore,
                noMore = noMore,
                pageNum = pageNum,
                requestSerial = requestSerial,
                logger = logger,
                soldParams = soldParams,
                billList = billList,
                onBillsChange = latestOnBillsChange,
                soldCondition = soldCondition
            )
        }
    }
}
