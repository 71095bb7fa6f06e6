/*
 * Holds the observable state of one success page as separate Compose states: book, params,
 * condition, statistics, items, selection, keyword and counters. Readers recompose only when a
 * value they read is replaced, so updates must assign a new value rather than mutate it in place.
 * The item list starts from the items passed in.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem
import cn.valrorio.book.pages.book.customer.customer.components.success.components.statistics.CustomerSuccessStatisticsData

class SuccessPageState(initialItems: List<CustomerListItem>) {
    /**
     * A plain Int, not Compose state, so writing it triggers no recomposition.
     */
    var lastScrollY: Int = 0
    val smoothListState = mutableStateOf(createSuccessSmoothList(15))
    val bookState = mutableStateOf(SuccessBookInfo())
    val paramState = mutableStateOf(defaultParam())
    val conditionState = mutableStateOf(SuccessCondition())
    val soldDataState = mutableStateOf(
        CustomerSuccessStatisticsData()
    )
    val dataListState = mutableStateOf(initialItems)
    val selectedListState = mutableStateOf<List<SuccessSelectedFilterItem>>(emptyList())
    val isShowGoTopState = mutableStateOf(false)
    val keywordState = mutableStateOf("")
    val alarmNumState = mutableIntStateOf(0)
    val errIndexState = mutableIntStateOf(0)
    val lastBookIdState = mutableStateOf(0L)
}
