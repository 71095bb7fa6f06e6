/*
 * Starts loading the next page of deposit orders once the list has been scrolled to its last item.
 */
package cn.valrorio.book.pages.book.deposit.deposit

private suspend fun loadMoreIfAtEnd(
    index: Int,
    orderList: androidx.compose.runtime.MutableState<List<DepositOrderItem>>,
    noMore: androidx.compose.runtime.MutableState<Boolean>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    pageIndex: androidx.compose.runtime.MutableIntState,
    bookId: androidx.compose.runtime.MutableState<Long>,
) {
    // Loads only when the index reaches the last item, no final page has been seen, and no load is
    // running, so repeated calls do not start duplicate requests. For example, with 20 orders
    // lastIndex is 19, so only index 19 or above triggers a load.
    if (orderList.value.isNotEmpty() &&
        index >= orderList.value.lastIndex &&
        !noMore.value &&
        !loading.value &&
        !loadingMore.value
    ) {
        // Passes false as the final flag, where refreshOrders passes true to the same call.
        loadData(loading, refreshing, loadingMore, noMore, pageIndex, bookId, orderList, false)
    }
}
