/*
 * Opens the follow-person selector for the Fail page in two steps. First it hands a candidate
 * list, the current selection and a FollowPersonPickedCallback to the handler held in
 * latestOpenFollowPerson. Then it navigates to the selector_contact route with the same data. Both
 * State holders are unwrapped at call time, so the handler and navigator are the ones current
 * then. The function suspends while candidates load, so it must run inside a coroutine.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * Fail 页面打开“跟进人”选择器。
 * 先加载候选数据并交给 latestOpenFollowPerson（附带选中回调），再构造参数跳转到 selector_contact 页面。
 */
internal suspend fun openFollowPersonSelector(
    followPersonCallbackKey: String,
    logger: Logger,
    book: MutableState<FailBookInfo>,
    param: MutableState<FailParam>,
    latestOpenFollowPerson: State<(List<FailPersonInfo>, FailPersonInfo, (FailPersonInfo) -> Unit) -> Unit>,
    simpleMode: Boolean,
    scope: CoroutineScope,
    keyword: MutableState<String>,
    dataList: MutableState<List<CustomerListItem>>,
    condition: MutableState<FailCondition>,
    selectedList: MutableState<List<FailSelectedFilterItem>>,
    listState: LazyListState,
    pageState: FailPageState,
    isLoading: MutableState<Boolean>,
    pendingReload: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    listUiState: CustomerListUiState,
    errIndex: MutableIntState,
    firstLoading: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>
) {
    // The list is loaded once and reused for both the handler and the route's itemList, so both
    // receive the same candidates.
    val personList = loadFollowPersons(logger, book, param)
    // The handler gets its pick callback before navigation begins. That callback captures the same
    // state holders this function received, so a later pick acts on this page's state.
    unwrapOpenFollowPerson(latestOpenFollowPerson)(
        personList,
        unwrapParam(param).followPersonInfo,
        FollowPersonPickedCallback(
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
            firstLoading = firstLoading
        )
    )
    // The navigator is unwrapped only after the handler call returns, so it is the one held at
    // that point.
    val function = unwrapNavigate(latestOnNavigate)
    // The route map is built from pairs with associate { it }, and every key is distinct, so no
    // entry is dropped. followPersonCallbackKey fills both event and callbackId. The current
    // selection is read from param again here, so it matches what the handler got unless param
    // changed between the two reads.
    function(
        "pages/book/common/selector_contact/selector_contact",
        listOf(
            "title" to "选择跟进人",
            "itemList" to personList.map(::toRouteMap),
            "item" to unwrapParam(param).followPersonInfo.toRouteMap(),
            "bookId" to unwrapBook(book).bookId,
            "showAll" to true,
            "event" to followPersonCallbackKey,
            "callbackId" to followPersonCallbackKey
        ).associate { it }
    )
}
