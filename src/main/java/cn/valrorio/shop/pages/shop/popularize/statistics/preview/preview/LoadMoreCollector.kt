/*
 * Turns a flow of Boolean signals into paging requests on a PreviewPageState.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.preview

import kotlinx.coroutines.flow.FlowCollector

/**
 * 预览记录加载更多事件。
 *
 * @param state 预览数据状态。
 */
internal class LoadMoreCollector<T>(
    private val state: PreviewPageState
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // False values are ignored, so only a true emission calls loadMore, and each repeated true
        // calls it again.
        if (value) {
            state.loadMore()
        }
    }
}
