/*
 * Receives a stream of list positions and asks for the next page when a position reaches the end
 * of the loaded items.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers

import cn.valrorio.finance.pages.bookset.stat.vouchers.components.item.VoucherItemData

import kotlinx.coroutines.flow.FlowCollector

private class VoucherLoadMoreCollector<T>(
    private val dataList: List<VoucherItemData>,
    private val pageInfo: VouchersPageInfo,
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The list, page info and loading flag are captured when the collector is built; with 20
        // items, an emitted 20 triggers onLoadMore but 19 does not.
        if (dataList.isNotEmpty() && value >= dataList.size && !pageInfo.lastPage && !isLoadingMore) {
            onLoadMore()
        }
    }
}
