/*
 * Adapts onFollowPersonPicked to the one-argument callback type (MyPersonInfo) -> Unit, so a
 * picker can receive it as a plain function with the page's state attached. The constructor
 * captures the state holders and settings once, and invoke adds the picked person before
 * forwarding everything. Most captures are MutableState or MutableIntState holders, so the callee
 * reads and writes their values as they stand at call time. simpleMode and tipMode are plain
 * values, fixed when the instance is built.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/** Function reference to onFollowPersonPicked bound to the page's state. */
internal class MyOnFollowPersonPickedRef(
    private val simpleMode: Boolean,
    private val listUiState: CustomerListUiState,
    private val scope: CoroutineScope,
    private val param: MutableState<MyParam>,
    private val keyword: MutableState<String>,
    private val dataList: MutableState<List<CustomerListItem>>,
    private val condition: MutableState<MyCondition>,
    private val selectedList: MutableState<List<MySelectedFilterItem>>,
    private val listState: LazyListState,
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
    private val orders: MutableIntState,
    private val alarmNum: MutableIntState,
) : (MyPersonInfo) -> Unit {
    override fun invoke(person: MyPersonInfo) {
        // Arguments are passed by position, with person last. Several of them share the type
        // MutableState<Boolean>, so swapping isLoading, pendingReload, needsReload, refreshing or
        // loadingMore would still compile but would change behaviour.
        onFollowPersonPicked(simpleMode, listUiState, scope, param, keyword, dataList, condition, selectedList, listState, isLoading, pendingReload, needsReload, refreshing, loadingMore, state, logger, book, tipMode, firstLoading, errIndex, orders, alarmNum, person)
    }
}
