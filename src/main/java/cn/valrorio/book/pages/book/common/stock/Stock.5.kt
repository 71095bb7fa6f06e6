package cn.valrorio.book.pages.book.common.stock

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import cn.valrorio.book.services.StockCondition
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun StockComponent(
    bookId: Long?,
    returnStateKey: String,
    returnListState: LazyListState?,
    onShareBillsChange: ((StockStockShareBillsPayload) -> Unit)? = null,
    mine: Boolean?,
    onBillsChange: ((StockBillsChangePayload) -> Unit)? = null
) {
    // A null book id becomes -1, and the state is rebuilt whenever bookId changes.
    val currentBookId = remember(bookId) { mutableStateOf(bookId ?: -1L) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Stable references for async callbacks.
    val latestOnShareBills = rememberUpdatedState(onShareBillsChange)
    val latestOnBillsChange = rememberUpdatedState(onBillsChange)

    val stockCondition = remember {
        mutableStateOf(StockCondition())
    }
    // Filter parameters survive recreation through their saver, while the loaded list and flags
    // below restart empty.
    val stockParams = rememberSaveable(stateSaver = StockFilterParams.Saver) {
        mutableStateOf(StockFilterParams())
    }

    val billList = remember { mutableStateOf<List<Bill>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val isEmpty = remember { mutableStateOf(false) }
    val hasError = remember { mutableStateOf(false) }
    val noMore = remember { mutableStateOf(false) }
    // Pages are numbered from 1, matching the pageNum every selection resets to.
    val pageNum = remember { mutableIntStateOf(1) }
    val memberRole = remember { mutableStateOf(ROLE_TEAM_MEMBER) }
    val selectedBillIds = remember { mutableStateOf<List<Long>>(emptyList()) }

    // Each selection restarts from the first page and clears the search keyword.
    fun applyPersonSelection(selection: Any?) {
        val params = stockParams.value.copy(
            pageNum = 1,
            getcarPersons = selection.toPersonFilterRefs(),
            query = ""
        )
        // Skips the reload when the selection leaves every parameter unchanged, including an
        // already reset page and empty query.
        if (params != stockParams.value) {
            reloadWithStockParams(params)
        }
    }

    fun applySortSelection(selection: Any?) {
        val sortValue = selection.asString()
        // A blank sort value is ignored, so the current sort stays in place.
        if (sortValue.isNotBlank()) {
            val params = stockParams.value.copy(pageNum = 1, positive = sortValue, query = "")
            if (params != stockParams.value) {
                reloadWithStockParams(params)
            }
        }
    }

    fun applyFilterSelection(selection: Any?) {
        // A missing or non-map selection clears all four filter lists.
        val filterMap = selection.asMap().orEmpty()
        val params = stockParams.value.copy(
            pageNum = 1,
            carportIds = filterMap["carports"].asStringList(),
            getcarChannelIds = filterMap["getcarChannels"].asStringList(),
            negative = filterMap["filters"].asStringList(),
            carLabelIds = filterMap["carLabels"].asStringList(),
            query = ""
        )
        if (params != stockParams.value) {
            reloadWithStockParams(params)
        }
    }

    fun applyBrandSelection(selection: Any?) {
        // A missing or non-map selection becomes an empty brand filter, which clears any previous
        // brand choice.
        val brandFilterInfo = selection.asMap()?.toBrandFilterInfo() ?: BrandFilterInfo()
        val params = stockParams.value.copy(
            pageNum = 1,
            carId = brandFilterInfo.toCommonStockBrandText(),
            brandQueryInfo = brandFilterInfo,
            query = ""
        )
        if (params != stockParams.value) {
            reloadWithStockParams(params)
        }
    }

    // Starts from default parameters, so every earlier person, sort, filter and brand choice is
    // dropped and only the keyword and the default sort remain.
    fun resetForSearch(keyword: String) {
        reloadWithStockParams(
            StockFilterParams(
                positive = "收车日期从近到远",
                query = keyword
            )
        )
    }

    fun onGetcarPersonFilterClick() {
        scope.launch {
            Uni.showLoading()
            // Contacts load on the IO dispatcher; finally hides the loading overlay even when
            // loading throws, and the exception then skips navigation.
            val contacts = try {
                withContext(Dispatchers.IO) { loadContacts() }
            } finally {
                Uni.hideLoading()
            }
            navigateChild(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to "选择收车人",
                    "itemList" to contacts.map { mapOf("name" to it.name, "userId" to it.userId) },
                    "curList" to stockParams.value.getcarPersons.map { mapOf("name" to it.name, "userId" to it.userId) },
                    "event" to personEvent,
                    "callbackId" to personEvent,
                    "bookId" to currentBookId.value
                )
            )
        }
    }

    fun onSortFilterClick() {
        // Keeps only the conditions' sort values that are also known options, in the conditions'
        // order.
        val sortValue = stockCondition.value.positive.filter { it in STOCK_SORT_OPTIONS }
        navigateChild(
            "pages/book/common/search_selector/search_selector",
            mapOf(
                "title" to "选择排序方式",
                // Fall back to the full option list when the condition lists fewer of them.
                "list" to if (sortValue.size < STOCK_SORT_OPTIONS.size) STOCK_SORT_OPTIONS else sortValue,
                "value" to stockParams.value.positive,
                "event" to sortEvent,
                "callbackId" to sortEvent
            )
        )
    }

}
