/*
 * Watches scroll indexes and loads the next page of fapiao rows when scrolling reaches the end of
 * the loaded rows. It shares its state holders with the screen. When an index qualifies, it wraps
 * those holders in a FapiaoPageState and runs loadPage in More mode, so the screen reads the
 * results from the same states.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.fapiao.fapiao.item.FapiaoListItemInfo
import cn.valrorio.book.pages.book.fapiao.fapiao.statistics.FapiaoStatisticsData

import kotlinx.coroutines.flow.FlowCollector

/**
 * 处理滚动触发的加载更多。
 *
 * 滚动到已加载行末尾时读取下一页；已是最后一页或正在读取时不再触发。
 */
internal class FapiaoLoadMoreCollector(
    private val monthRows: State<List<MonthRow>>,
    private val pageInfo: MutableState<FapiaoPageInfo>,
    private val loading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val book: MutableState<FapiaoBookInfo>,
    private val refreshing: MutableState<Boolean>,
    private val param: MutableState<FilterParam>,
    private val permission: MutableState<FapiaoPermission>,
    private val stats: MutableState<FapiaoStatisticsData>,
    private val list: MutableState<List<FapiaoListItemInfo>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: with 20 rows, index 20 qualifies but 19 does not; empty rows, the last page or
        // either loading flag set skips the load.
        val shouldLoad = monthRows.value.isNotEmpty() && value >= monthRows.value.size &&
            !pageInfo.value.isLastPage &&
            !loading.value &&
            !loadingMore.value
        if (shouldLoad) {
            // Arguments are positional and follow FapiaoPageState's parameter order, which differs
            // from this class's field order.
            FapiaoPageState(
                book,
                loading,
                loadingMore,
                refreshing,
                param,
                pageInfo,
                permission,
                stats,
                list
            ).loadPage(FapiaoLoadMode.More)
        }
    }
}
