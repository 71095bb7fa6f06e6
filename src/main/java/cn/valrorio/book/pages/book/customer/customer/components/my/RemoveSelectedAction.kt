/*
 * Bundles every state holder and setting that onRemoveSelected needs into one object that is
 * itself an (Int) -> Unit. A caller can therefore hand out a single function value that takes only
 * an index.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState fields are references to the caller's own holders, not
 * copies, so this object and its creator share the same state.
 */
internal class RemoveSelectedAction(
    private val simpleMode: Boolean,
    private val listUiState: CustomerListUiState,
    private val scope: CoroutineScope,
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
    private val selectedList: MutableState<List<MySelectedFilterItem>>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // The call is positional and the index goes last. Any change to onRemoveSelected's
        // parameter order must be mirrored here, or arguments of the same type, such as the
        // several MutableState<Boolean> holders, would swap silently.
        onRemoveSelected(
            simpleMode, listUiState, scope, param, listState, dataList, condition, isLoading, pendingReload,
            needsReload, refreshing, loadingMore, state, logger, book, tipMode, firstLoading, errIndex,
            selectedList, index
        )
    }
}
