package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

import cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item.VoucherBookItemData

import kotlinx.coroutines.flow.FlowCollector

// Requests the next page once the emitted index reaches the end of a non-empty list.
private class LoadMoreCollector(
    private val list: List<VoucherBookItemData>,
    private val pageInfo: VoucherBookPageInfo,
    private val isLoadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : FlowCollector<Int> {
    /**
     * value equal to list.size means the trailing row past the last item is visible. An empty list
     * never triggers loading, and the lastPage and isLoadingMore checks stop duplicate or useless
     * page requests.
     */
    override suspend fun emit(value: Int) {
        if (value >= list.size && list.isNotEmpty() && !pageInfo.lastPage && !isLoadingMore) {
            onLoadMore()
        }
    }
}
