/*
 * Wraps onSearchConfirm as a no-argument callback, () -> Unit, that holds the page's state, so a
 * search control can trigger it without passing anything. invoke adds nothing of its own: it
 * forwards the captured values in the order onSearchConfirm declares them. The callee reads the
 * state holders when the search is confirmed, not when this object is built, while tipMode is a
 * fixed string.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/** Function reference to onSearchConfirm bound to the page's state. */
internal class MyOnSearchConfirmRef(
    private val listUiState: CustomerListUiState,
    private val scope: CoroutineScope,
    private val keyword: MutableState<String>,
    private val selectedList: MutableState<List<MySelectedFilterItem>>,
    private val param: MutableState<MyParam>,
    private val listState: LazyListState,
    private val dataList: MutableState<List<CustomerListItem>>,
    private val condition: MutableState<MyCondition>,
    private val isLoading: MutableState<Boolean>,
    private val pendingReload: MutableState<Boolean>,
    private val needsReload: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val state: MyPageState,
    private val logger: Logger,
    private val book: MutableState<MyBookInfo>,
    private val tipMode: String,
    private val firstLoading: MutableState<Boolean>,
    private val errIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Forwarding is by position, and the five MutableState<Boolean> flags share one type, so
        // their order is the only thing that keeps each one in its slot.
        onSearchConfirm(listUiState, scope, keyword, selectedList, param, listState, dataList, condition, isLoading, pendingReload, needsReload, refreshing, loadingMore, state, logger, book, tipMode, firstLoading, errIndex)
    }
}
