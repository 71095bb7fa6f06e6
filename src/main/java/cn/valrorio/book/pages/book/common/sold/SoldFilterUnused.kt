/*
 * Draws the sold-car filter bar: a top row with search and buttons that open person, sort and
 * filter pages, a date row with a date-type picker, start and end date pickers and a profit page,
 * and a row of removable selected chips. The local filter params are overwritten whenever the
 * caller passes new ones. Each change is reported through onParamsChange, mostly followed by
 * onPersistDateSelection and onReloadNeeded in that order. Opened pages answer on event IDs that
 * share one prefix and stay subscribed until dispose. A suspend helper runs the bulk profit-shared
 * call for a book on the IO dispatcher, toasts the count and commits params with profit set to
 * all.
 */
package cn.valrorio.book.pages.book.common.sold

import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.models.SoldFilterParams
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.core.utils.Logger
import java.util.Calendar
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cn.valrorio.book.services.SoldCondition
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.bookManagerService
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.PickerItem
import java.util.Date
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.utils.EventUtil
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.delay
import cn.valrorio.book.services.SoldDelFilters
import cn.valrorio.book.services.SoldHechePersonRef
import cn.valrorio.common.models.LinkBookFilterRef
import org.json.JSONObject
import org.json.JSONArray

// Body of another version of LocalSoldFilter that nothing calls (left out of the build).

@Composable
private fun LocalSoldFilterBody(
    bookId: Long,
    carType: String,
    soldParams: SoldFilterParams,
    condition: SoldCondition,
    sharePageFilterStyle: Boolean,
    modifier: Modifier,
    eventPrefix: String,
    onParamsChange: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit,
    onShowLabelPicker: (LabelPickerOptions) -> Unit
) {
    // Coroutines launched from this scope belong to this composition and are cancelled when it
    // leaves, so a navigation or condition fetch still pending in a click handler is cancelled if
    // the bar is removed first.
    val scope = rememberCoroutineScope()
    // A non-positive bookId falls back to the book that is currently open.
    val activeBookId = if (bookId > 0L) bookId else bookManagerService.currentBookId

    // Local working copy of the filter. Each handler builds the next value from it with copy() and
    // writes it back before notifying the caller, so a later handler reads the latest local edit
    // even before the parent passes it down again.
    var params by remember { mutableStateOf(soldParams) }
    // Kept apart from params so typing only updates this field through onSearchChange, with no
    // reload; it is folded into params on submit and on every date, loan or chip change.
    var search by remember { mutableStateOf(soldParams.search) }
    // Date type the working start and end dates were last seeded for; it starts as the sale-date
    // label, and a mismatch with params.dateType makes the next picker click reseed both dates
    // from params.
    var varyDateName by remember { mutableStateOf("销售日期") }
    // Working start and end of the range between picker opens; when reseeded they are read from
    // params.dateRange, with a missing entry taken as an empty string.
    var varyStartDate by remember { mutableStateOf("") }
    var varyEndDate by remember { mutableStateOf("") }
    // Side picked last: 0 for the start, 1 for the end. Switching side reseeds both working dates
    // from params, so the second picker starts from what params hold rather than a pair left over
    // from the first.
    var lastRangeValue by remember { mutableIntStateOf(0) }

    // Rebuilt only when params changes by equality, so the chip index given to
    // onRemoveSelectedClick always refers to the list built from the current params.
    val selectedList = remember(params) {
        buildSelectedList(params)
    }

    // A blank prefix falls back to one built from the active book: book 42 gives
    // common-sold-filter|42, so the sort event ID becomes common-sold-filter|42|sort. A non-blank
    // prefix is used as given.
    val normalizedEventPrefix = remember(eventPrefix, activeBookId) {
        eventPrefix.ifBlank { "common-sold-filter|$activeBookId" }
    }
    // Each ID is sent as "type" to the page it opens and is also the ID the handlers below listen
    // on; because all five share the prefix, two bars with different prefixes do not receive each
    // other's results.
    val getCarEventSubID = "$normalizedEventPrefix|getcar-person"
    val salePersonEventSubID = "$normalizedEventPrefix|sale-person"
    val sortEventSubID = "$normalizedEventPrefix|sort"
    val filterEventSubID = "$normalizedEventPrefix|filter"
    val profitEventSubID = "$normalizedEventPrefix|profit"

    // Keyed on soldParams: each time the caller passes a different value, the local params and the
    // search text are replaced, dropping local edits the caller has not passed back.
    LaunchedEffect(soldParams) {
        params = soldParams
        search = soldParams.search
    }

    // Keyed on the prefix, so a new prefix disposes the five old subscriptions and makes new ones.
    // The handlers assign the delegated params property, so they read and write the current state,
    // not a value captured when subscribing.
    DisposableEffect(normalizedEventPrefix) {
        // A person payload is read as a list; non-String items are dropped and a payload that is
        // not a list clears the selection. Both person handlers change only local params and do
        // not notify, persist or reload.
        val getCarToken = EventService.on(getCarEventSubID) { data ->
            params = params.copy(getCarPerson = (data as? List<*>)?.filterIsInstance<String>() ?: emptyList())
        }
        val saleToken = EventService.on(salePersonEventSubID) { data ->
            params = params.copy(salePerson = (data as? List<*>)?.filterIsInstance<String>() ?: emptyList())
        }
        // A payload that is not a SoldFilterParams is ignored. Otherwise it replaces params whole,
        // then the caller is notified, the date selection persisted and a reload requested, in
        // that order.
        val sortToken = EventService.on(sortEventSubID) { data ->
            val next = data as? SoldFilterParams ?: return@on
            params = next
            onParamsChange(next)
            onPersistDateSelection(next)
            onReloadNeeded()
        }
        // Same as the sort handler, except the search box is also set to the search carried by the
        // returned params.
        val filterToken = EventService.on(filterEventSubID) { data ->
            val next = data as? SoldFilterParams ?: return@on
            params = next
            search = next.search
            onParamsChange(next)
            onPersistDateSelection(next)
            onReloadNeeded()
        }
        // Profit results replace params and notify the caller, but nothing is persisted or
        // reloaded here.
        val profitToken = EventService.on(profitEventSubID) { data ->
            val next = data as? SoldFilterParams ?: return@on
            params = next
            onParamsChange(next)
        }

        // Each off passes the token its own on returned, so only this bar's handler is removed
        // from that ID.
        onDispose {
            EventService.off(getCarEventSubID, getCarToken)
            EventService.off(salePersonEventSubID, saleToken)
            EventService.off(sortEventSubID, sortToken)
            EventService.off(filterEventSubID, filterToken)
            EventService.off(profitEventSubID, profitToken)
        }
    }

    // Sends the event ID as "type", the active book and the current getCarPerson list as
    // "selected"; the answer arrives through the getCarEventSubID handler.
    fun onGetcarPersonClick() {
        scope.launch {
            onNavigate(
                "cn.valrorio.book.pages.common.carcarousers",
                mapOf<String, Any>(
                    "type" to getCarEventSubID,
                    "bookId" to activeBookId,
                    "selected" to params.getCarPerson
                )
            )
        }
    }

    // Same as the get-car person click, but for the sale-person page, salePersonEventSubID and
    // params.salePerson.
    fun onSalePersonClick() {
        scope.launch {
            onNavigate(
                "cn.valrorio.book.pages.common.careceivables",
                mapOf<String, Any>(
                    "type" to salePersonEventSubID,
                    "bookId" to activeBookId,
                    "selected" to params.salePerson
                )
            )
        }
    }

    // Navigates at once with the condition the bar was given and the current params, to the same
    // page as onFilterClick but with the sort event ID.
    fun onSortClick() {
        onNavigate(
            "cn.valrorio.book.pages.common.sold.condition",
            mapOf<String, Any>(
                "type" to sortEventSubID,
                "params" to condition,
                "current" to params
            )
        )
    }

    // Unlike sort, first loads the full condition for carType and the active book inside the
    // coroutine, so the page opens only after that call returns; it then passes both the full and
    // the given condition.
    fun onFilterClick() {
        scope.launch {
            val fullCondition = getCarStockConditionAllWithCarType(carType, activeBookId)
            onNavigate(
                "cn.valrorio.book.pages.common.sold.condition",
                mapOf<String, Any>(
                    "type" to filterEventSubID,
                    "params" to fullCondition,
                    "condition" to condition,
                    "current" to params
                )
            )
        }
    }

    // Submitting goes back to page 1 and keeps the known total, so page 3 of a total of 57 becomes
    // page 1 of 57; then it notifies, persists and reloads.
    fun onSearchSubmit(value: String) {
        search = value
        val next = params.copy(
            search = value,
            page = LocalCommonPageInfo(current = 1, total = params.page.total)
        )
        params = next
        onParamsChange(next)
        onPersistDateSelection(next)
        onReloadNeeded()
    }

    // Offers every entry of dateTypeFiltrateAllList with the current type preselected. On confirm
    // the value is cast to String, which throws for any other type, and mapped through
    // stockDateTypeMatch; the range is cleared to two empty strings and the page reset to 1 before
    // notify, persist and reload.
    fun onDateTypeClick() {
        onShowLabelPicker(
            LabelPickerOptions(
                dataset = dateTypeFiltrateAllList.map { item ->
                    LabelPickerItem(label = item.label, value = item.value)
                },
                currentValue = params.dateType,
                onConfirm = { value, _ ->
                    val next = params.copy(
                        dateType = stockDateTypeMatch(value as String),
                        dateRange = listOf("", ""),
                        search = search,
                        page = LocalCommonPageInfo(current = 1, total = params.page.total)
                    )
                    params = next
                    onParamsChange(next)
                    onPersistDateSelection(next)
                    onReloadNeeded()
                }
            )
        )
    }

    // Opens the profit page with the current params and the profit event ID; the returned params
    // are handled by the profit subscription.
    fun onProfitClick() {
        onNavigate(
            "cn.valrorio.book.pages.book.common.sold.count",
            mapOf<String, Any>(
                "type" to profitEventSubID,
                "params" to params
            )
        )
    }

    // Entries of params.good whose key equals the tapped chip's key are dropped, then distinctBy
    // keeps the first entry for each value. The current search text is carried over, but the page
    // number is left as it is.
    fun onRemoveSelectedClick(index: Int) {
        val item = selectedList[index]
        val nextGood = params.good.filterNot {
            if (it.value == item.value) it.remove = true
            it.key == item.key
        }.distinctBy { it.value }
        val next = params.copy(good = nextGood, search = search)
        params = next
        onParamsChange(next)
        onPersistDateSelection(next)
        onReloadNeeded()
    }

    // Top row and date row always show; the chip row shows only while something is selected.
    Column(modifier = modifier.fillMaxWidth()) {
        SoldFilterTopRow(
            search = search,
            sharePageFilterStyle = sharePageFilterStyle,
            onOpenGetCarPerson = ::onGetcarPersonClick,
            onOpenSalePerson = ::onSalePersonClick,
            onOpenSort = ::onSortClick,
            onOpenFilter = ::onFilterClick,
            onSearchChange = { search = it },
            onSearchSubmit = ::onSearchSubmit
        )

        // Each date button opens the dual picker but applies only its own side. name, startDate
        // and endDate are copied to locals before the picker opens, so onSelect uses the values it
        // was opened with even if state changes while it is showing.
        SoldFilterDateRow(
            dateType = resolveDateType(params.dateType),
            displayStartDate = getDisplayStartDate(params),
            displayEndDate = getDisplayEndDate(params),
            sharePageFilterStyle = sharePageFilterStyle,
            onDateTypeClick = ::onDateTypeClick,
            onStartDateClick = {
                if (varyDateName != params.dateType || lastRangeValue != 0) {
                    // Reseeds when the type changed or the end was picked last. After picking an
                    // end date, opening the start picker reads both dates back from params instead
                    // of reusing the working pair.
                    varyDateName = params.dateType
                    varyStartDate = params.dateRange.getOrElse(0) { "" }
                    varyEndDate = params.dateRange.getOrElse(1) { "" }
                }
                lastRangeValue = 0
                val name = varyDateName
                val startDate = varyStartDate
                val endDate = varyEndDate
                onShowDatePickerBoth(
                    DatePickerBothConfig(
                        title = "★选择${carStockDateTypeMatch(name)}的开始时间",
                        startDate = DatePickerValue(startDate, false),
                        endDate = DatePickerValue(endDate, true),
                        onSelect = { from, _ ->
                            varyStartDate = from
                            varyEndDate = endDate
                            val next = params.copy(
                                dateType = name,
                                dateRange = listOf(from, endDate),
                                search = search,
                                page = LocalCommonPageInfo(current = 1, total = params.page.total)
                            )
                            params = next
                            onParamsChange(next)
                            onPersistDateSelection(next)
                            onReloadNeeded()
                        }
                    )
                )
            },
            onEndDateClick = {
                if (varyDateName != params.dateType || lastRangeValue != 1) {
                    // Mirror of the start case: reseeds when the type changed or the start was
                    // picked last, then marks the end as picked last.
                    varyDateName = params.dateType
                    varyStartDate = params.dateRange.getOrElse(0) { "" }
                    varyEndDate = params.dateRange.getOrElse(1) { "" }
                }
                lastRangeValue = 1
                val name = varyDateName
                val startDate = varyStartDate
                val endDate = varyEndDate
                onShowDatePickerBoth(
                    DatePickerBothConfig(
                        title = "★选择${carStockDateTypeMatch(name)}的结束时间",
                        startDate = DatePickerValue(startDate, false),
                        endDate = DatePickerValue(endDate, true),
                        onSelect = { _, to ->
                            varyStartDate = startDate
                            varyEndDate = to
                            val next = params.copy(
                                dateType = name,
                                dateRange = listOf(startDate, to),
                                search = search,
                                page = LocalCommonPageInfo(current = 1, total = params.page.total)
                            )
                            params = next
                            onParamsChange(next)
                            onPersistDateSelection(next)
                            onReloadNeeded()
                        }
                    )
                )
            },
            onProfitClick = ::onProfitClick
        )

        // The loan chip is drawn inside this row, so it shows only while selectedList is
        // non-empty; removing it clears params.loan and runs the notify, persist, reload sequence.
        if (selectedList.isNotEmpty()) {
            SoldFilterSelectedRow(
                selectedGoodItems = selectedList,
                loan = params.loan,
                onRemoveGood = ::onRemoveSelectedClick,
                onRemoveLoan = {
                    val next = params.copy(loan = emptyList(), search = search)
                    params = next
                    onParamsChange(next)
                    onPersistDateSelection(next)
                    onReloadNeeded()
                }
            )
        }
    }
}

// Second and third copies of the date type options
private val soldDateTypeOptions = listOf("销售日期", "收车日期", "上牌日期")

private val soldDateTypeOptions = listOf(
    "销售日期",
    "收车日期",
    "上牌日期"
)

// The sold filter's bulk profit action of this version (BookBlLogicApi); the page calls applyProfitChange
private suspend fun applyProfitToAllBooks(
    bookId: Long,
    activeParams: MutableState<SoldFilterParams>,
    onParamsChange: (SoldFilterParams) -> Unit,
    onPersistDateSelection: (SoldFilterParams) -> Unit,
    onReloadNeeded: () -> Unit,
    searchText: MutableState<String>,
) {
    // The bulk call runs on the IO dispatcher. If it throws, runCatching turns the result into 0,
    // so the toast then reports zero cars changed.
    val changedCount = withContext(Dispatchers.IO) {
        runCatching { BookBlLogicApi.setAllProfitShared(bookId) }.getOrDefault(0)
    }

    // Tells how many cars were set to profit shared and that pulling down shows the result; it
    // appears before the params are committed.
    Uni.showToast("共${changedCount}辆车状态改成\"利润已分\"\n\n(下拉刷新可查看效果)")

    // Sets the profit filter to the all label after the bulk change, so the list is not narrowed
    // by profit state.
    val combineProfitStates = "全部"
    // Reads activeParams.value only after the IO call returns, so filter edits made while it ran
    // are kept and only profit is replaced.
    val params = activeParams.value.copy(profit = combineProfitStates)
    commitParams(
        onParamsChange = onParamsChange,
        onPersistDateSelection = onPersistDateSelection,
        onReloadNeeded = onReloadNeeded,
        activeParams = activeParams,
        searchText = searchText,
        params = params,
    )
}
