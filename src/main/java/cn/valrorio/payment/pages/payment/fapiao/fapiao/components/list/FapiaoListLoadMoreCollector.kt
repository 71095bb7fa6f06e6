/*
 * Asks for the next page when the reported visible index nears the end of the loaded list.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import cn.valrorio.payment.models.FapiaoItem

import kotlinx.coroutines.flow.FlowCollector

/**
 * 当可见索引接近底部时，触发加载更多。
 */
internal class FapiaoListLoadMoreCollector(
    private val list: List<FapiaoItem>,
    private val isLoading: Boolean,
    private val isLastPage: Boolean,
    private val onLoadMore: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // With 10 items, index 8 or later triggers it, unless loading or already on the last page.
        if (value >= list.size - 2 && list.isNotEmpty() && !isLoading && !isLastPage) {
            onLoadMore()
        }
    }
}
