/*
 * Reloads deposit orders by calling loadData with the shared state holders and the final flag set
 * to true.
 */
package cn.valrorio.book.pages.book.deposit.deposit

private suspend fun refreshOrders(
    loading: androidx.compose.runtime.MutableState<Boolean>,
    refreshing: androidx.compose.runtime.MutableState<Boolean>,
    loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    noMore: androidx.compose.runtime.MutableState<Boolean>,
    pageIndex: androidx.compose.runtime.MutableIntState,
    bookId: androidx.compose.runtime.MutableState<Long>,
    orderList: androidx.compose.runtime.MutableState<List<DepositOrderItem>>,
) {
    // Unlike loadMoreIfAtEnd, nothing here checks the loading flags first, so callers decide when
    // a refresh may start.
    loadData(loading, refreshing, loadingMore, noMore, pageIndex, bookId, orderList, true)
}
