/*
 * Handles picking a follow-up person for the customer list. On each invoke it loads the candidate
 * persons from the book and parameter state. It hands them, the currently chosen follow person and
 * a selection callback to the latest opener function. It then navigates to the contact selector
 * route with the same list and selection, tagged with followPersonCallbackKey. The callback is a
 * MyFollowPersonSelectedCallback built over the list, filter, paging, loading and counter states
 * this class receives.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

internal class MyFollowPersonSelectAction(
    private val followPersonCallbackKey: String,
    private val logger: Logger,
    private val bookState: MutableState<MyBookInfo>,
    private val paramState: MutableState<MyParam>,
    private val latestOpenFollowPersonState: State<(List<MyPersonInfo>, MyPersonInfo, (MyPersonInfo) -> Unit) -> Unit>,
    private val simpleMode: Boolean,
    private val listUiState: CustomerListUiState,
    private val scope: CoroutineScope,
    private val keywordState: MutableState<String>,
    private val dataListState: MutableState<List<CustomerListItem>>,
    private val conditionState: MutableState<MyCondition>,
    private val selectedListState: MutableState<List<MySelectedFilterItem>>,
    private val listState: LazyListState,
    private val isLoadingState: MutableState<Boolean>,
    private val pendingReloadState: MutableState<Boolean>,
    private val needsReloadState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val pageState: MyPageState,
    private val tipMode: String,
    private val firstLoadingState: MutableState<Boolean>,
    private val errIndexState: MutableIntState,
    private val ordersState: MutableIntState,
    private val alarmNumState: MutableIntState,
    private val latestOnNavigateState: State<(String, Map<String, Any?>) -> Unit>
) {
    /**
     * This is a getter, so every read builds a fresh callback and nothing is cached between
     * invokes. The arguments are positional, so their order must match
     * MyFollowPersonSelectedCallback's constructor.
     */
    private val followPersonCallback: (MyPersonInfo) -> Unit
        get() = MyFollowPersonSelectedCallback(
            simpleMode,
            listUiState,
            scope,
            paramState,
            keywordState,
            dataListState,
            conditionState,
            selectedListState,
            listState,
            isLoadingState,
            pendingReloadState,
            needsReloadState,
            refreshingState,
            loadingMoreState,
            pageState,
            logger,
            bookState,
            tipMode,
            firstLoadingState,
            errIndexState,
            ordersState,
            alarmNumState
        )

    suspend operator fun invoke() {
        // Loaded once per invoke and reused for both the opener call and the route's itemList, so
        // both receive the same list.
        val persons = loadFollowPersons(logger, bookState, paramState)
        // Resolved from the State holder inside invoke, so the opener used is the one current at
        // call time rather than at construction.
        val currentLatestOpenFollowPerson = latestOpenFollowPerson(latestOpenFollowPersonState)
        currentLatestOpenFollowPerson(persons, paramOf(paramState).followPersonInfo, followPersonCallback)
        // The route receives the same person list and current selection, each converted with
        // toRouteMap. Both event and callbackId carry followPersonCallbackKey, and showAll is
        // fixed to true.
        navigateChildPreservingList(
            listUiState = listUiState,
            latestOnNavigateState = latestOnNavigateState,
            route = "pages/book/common/selector_contact/selector_contact",
            params = mapOf(
                "title" to "选择跟进人",
                "itemList" to persons.map { it.toRouteMap() },
                "item" to paramOf(paramState).followPersonInfo.toRouteMap(),
                "bookId" to bookOf(bookState).bookId,
                "showAll" to true,
                "event" to followPersonCallbackKey,
                "callbackId" to followPersonCallbackKey
            )
        )
    }
}
