package cn.valrorio.book.pages.book.statistics.investment.investment

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentFilterSelectedTagItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentListItem
import cn.valrorio.book.pages.book.statistics.investment.investment.components.InvestmentStatSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the persons that can be picked, registers the result callback and opens the multi-contact picker.
private fun onPayPersonPick(scope: CoroutineScope, showMore: MutableState<Boolean>, book: MutableState<InvestmentBook>, billType: MutableState<String>, dateType: MutableState<String>, startDate: MutableState<String>, endDate: MutableState<String>, account: MutableState<InvestmentAccount>, selectedPayTypeAccountId: MutableState<Long>, checked: MutableState<String>, persons: MutableState<List<InvestmentPerson>>, payPersons: MutableState<List<InvestmentPerson>>, items: MutableState<List<String>>, payPersonCallbackId: MutableState<String>, selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>, smoothList: SmoothPagedListDataSource<InvestmentListItem>, logger: Logger, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, pageIndex: MutableIntState, total: MutableIntState, list: MutableState<List<InvestmentListItem>>, summary: MutableState<InvestmentStatSummaryData>, summaryVersion: MutableIntState, payTypes: MutableState<List<String>>, payTypeOptions: MutableState<List<InvestmentPayTypeOption>>, isLastPage: MutableState<Boolean>, returnStateKey: String, listState: LazyListState, navTitle: MutableState<String>, rightButtonText: MutableState<String>, statDaily: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any>) -> Unit>) {
    scope.launch {
        Uni.showLoading("加载中...")
        // Any failure here, whether a request error, a non-map response or a parse error, falls
        // back to an empty list, so the picker still opens with nothing to choose from.
        val available: List<InvestmentPerson> = runCatching {
            // The request runs on the IO dispatcher, and the result is used back on the scope's
            // dispatcher.
            val response = withContext(Dispatchers.IO) {
                onPayPersonPickAvailableResponse(showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items,)
            }
            // A response that is not a map throws here and is caught by runCatching.
            val map = response as Map<String, Any?>
            // Any code other than 200 also yields an empty list instead of an error.
            if (map.responseCode() == 200) {
                val data = map["data"].asMap()
                data?.get("list").toPersonList()
            } else {
                emptyList()
            }
        }.getOrDefault(emptyList<InvestmentPerson>())
        // The exception is already caught above, so the loading indicator is hidden on both
        // success and failure.
        Uni.hideLoading()
        val previousId = payPersonCallbackId.value
        val callbackId = registerCallback(book, account, previousId, "pay_persons") { value ->
            val picked = value.toPersonList()
            // Picking the same persons again skips the rebuild and the reload.
            if (picked == payPersons.value) {
                return@registerCallback
            }
            // payPersons must be set before rebuildSelectedList, which reads it.
            payPersons.value = picked
            rebuildSelectedList(persons, payPersons, items, checked, selectedList)
            // The reload is launched separately, so the callback returns without waiting for it.
            scope.launch {
                payPersonCallbackBody(smoothList, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, checked, persons, payPersons, items, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, selectedList,)
            }
        }
        // Stored so the next pick passes it to registerCallback as previousId.
        payPersonCallbackId.value = callbackId
        // curList marks the current selection, and itemList is empty when the fetch failed.
        val pairs = mapOf(
            "title" to "选择收/付款人",
            "event" to callbackId,
            "curList" to payPersons.value.map { it.toRouteMap() },
            "itemList" to available.map { it.toRouteMap() },
            "bookId" to book.value.bookId,
        )
        navigateChild(smoothList, returnStateKey, listState, list, pageIndex, isLastPage, total, navTitle, rightButtonText, account, book, statDaily, dateType, billType, startDate, endDate, persons, payPersons, items, checked, payTypes, payTypeOptions, selectedPayTypeAccountId, selectedList, summary, summaryVersion, showMore, latestOnNavigate, "pages/book/common/muti_contact/muti_contact", pairs)
    }
}

// Registers the result callback and opens the income/expense item filter page.
private fun onItemsPick(itemsCallbackId: MutableState<String>, scope: CoroutineScope, items: MutableState<List<String>>, persons: MutableState<List<InvestmentPerson>>, payPersons: MutableState<List<InvestmentPerson>>, checked: MutableState<String>, selectedList: MutableState<List<InvestmentFilterSelectedTagItem>>, source: SmoothPagedListDataSource<InvestmentListItem>, logger: Logger, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, pageIndex: MutableIntState, total: MutableIntState, showMore: MutableState<Boolean>, book: MutableState<InvestmentBook>, billType: MutableState<String>, dateType: MutableState<String>, startDate: MutableState<String>, endDate: MutableState<String>, account: MutableState<InvestmentAccount>, selectedPayTypeAccountId: MutableState<Long>, list: MutableState<List<InvestmentListItem>>, summary: MutableState<InvestmentStatSummaryData>, summaryVersion: MutableIntState, payTypes: MutableState<List<String>>, payTypeOptions: MutableState<List<InvestmentPayTypeOption>>, isLastPage: MutableState<Boolean>, returnStateKey: String, listState: LazyListState, navTitle: MutableState<String>, rightButtonText: MutableState<String>, statDaily: MutableState<Boolean>, latestOnNavigate: State<(String, Map<String, Any>) -> Unit>) {
    // Registered before navigating because the page needs the id in its parameters.
    val callbackId = registerCallback(book, account, itemsCallbackId.value, "items") { value ->
        onItemsPicked(scope, items, persons, payPersons, checked, selectedList, source, logger, loading, refreshing, pageIndex, total, showMore, book, billType, dateType, startDate, endDate, account, selectedPayTypeAccountId, list, summary, summaryVersion, payTypes, payTypeOptions, isLastPage, value,)
    }
    // Kept so the next call passes this id to registerCallback.
    itemsCallbackId.value = callbackId
    // The same id is sent under both "callbackId" and "event".
    navigateChild(source, returnStateKey, listState, list, pageIndex, isLastPage, total, navTitle, rightButtonText, account, book, statDaily, dateType, billType, startDate, endDate, persons, payPersons, items, checked, payTypes, payTypeOptions, selectedPayTypeAccountId, selectedList, summary, summaryVersion, showMore, latestOnNavigate, "pages/book/common/filter_items/filter_items", mapOf(
        "title" to "收支项目",
        "type" to "all",
        "status" to "全部",
        "items" to items.value,
        "bookId" to book.value.bookId,
        "callbackId" to callbackId,
        "event" to callbackId,
    ))
}
