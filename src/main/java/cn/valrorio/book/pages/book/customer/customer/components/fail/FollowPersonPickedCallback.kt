/*
 * Wraps the follow-person selection result as an object of function type (FailPersonInfo) -> Unit,
 * so it can be passed wherever a plain callback lambda is expected. It captures the page's state
 * holders when it is built. When it is invoked with the picked contact, it forwards all of them,
 * together with that contact, to onFollowPersonPicked.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * “跟进人”选择完成后的回调，转交给 onFollowPersonPicked 处理。
 */
internal class FollowPersonPickedCallback(
    private val simpleMode: Boolean,
    private val scope: CoroutineScope,
    private val param: MutableState<FailParam>,
    private val keyword: MutableState<String>,
    private val dataList: MutableState<List<CustomerListItem>>,
    private val condition: MutableState<FailCondition>,
    private val selectedList: MutableState<List<FailSelectedFilterItem>>,
    private val listState: LazyListState,
    private val pageState: FailPageState,
    private val isLoading: MutableState<Boolean>,
    private val pendingReload: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val listUiState: CustomerListUiState,
    private val logger: Logger,
    private val book: MutableState<FailBookInfo>,
    private val errIndex: MutableIntState,
    private val firstLoading: MutableState<Boolean>
) : (FailPersonInfo) -> Unit {
    /**
     * Most captured values are MutableState or MutableIntState holders rather than their contents,
     * so onFollowPersonPicked reads the values they hold at pick time, not at construction.
     * simpleMode is a plain Boolean fixed when the object is built, while listState, pageState,
     * listUiState, scope and logger are passed on as the same instances.
     */
    override fun invoke(contact: FailPersonInfo) {
        // Every argument goes by name, so reordering onFollowPersonPicked's parameters needs no
        // change here. The picked contact is the only value supplied per call; the rest are the
        // same on every invocation.
        onFollowPersonPicked(
            simpleMode = simpleMode,
            scope = scope,
            param = param,
            keyword = keyword,
            dataList = dataList,
            condition = condition,
            selectedList = selectedList,
            listState = listState,
            pageState = pageState,
            isLoading = isLoading,
            pendingReload = pendingReload,
            refreshing = refreshing,
            loadingMore = loadingMore,
            listUiState = listUiState,
            logger = logger,
            book = book,
            errIndex = errIndex,
            firstLoading = firstLoading,
            contact = contact
        )
    }
}
