/*
 * Builds the filter bar for a list of sold cars, together with the helpers that feed it.
 * LocalSoldFilter keeps a working SoldFilterParams in Compose state. Each button either opens a
 * picker through a caller callback or navigates to a selection page, passing an event key. The
 * page's result comes back through EventUtil listeners registered under those same keys. Removed
 * tags, searches, resets and date choices are handed to commitParams, while page results go
 * through an apply function for each key. The lower half converts loosely typed map or JSON values
 * into filter models and turns the params into a request map.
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

/**
 * Indexes for the two date boxes. The picker code compares the index with the literal 1 to mean
 * the end box, so these values must stay 0 and 1.
 */
private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1
/**
 * These three labels serve both as the choices shown by the date-type picker and as the values
 * stored in SoldFilterParams.dateType. resolveDateType maps any other text to the sale-date label.
 */
private const val SOLD_DATE_TYPE_SALE = "销售日期"
private const val SOLD_DATE_TYPE_GET_CAR = "收车日期"
private const val SOLD_DATE_TYPE_IN_USE = "上牌日期"
private val logger = Logger("CommonSoldFilter")
/**
 * Order here is sale, get-car, in-use. The index of the current type in this list is what the
 * label picker preselects.
 */
private val soldDateTypeOptions = listOf(SOLD_DATE_TYPE_SALE, SOLD_DATE_TYPE_GET_CAR, SOLD_DATE_TYPE_IN_USE)
/**
 * Pairs each date type with the format handed to the both-date picker. Only the in-use type is
 * month precision, which matches isYearMonthDateType.
 */
private val soldDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_SALE, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_GET_CAR, "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(SOLD_DATE_TYPE_IN_USE, "yyyy-MM"),
)

// Default range: first day of last month through the last day of the current month.
fun createDefaultSoldParams(): SoldFilterParams {
    // add runs before set(DATE, 1). Rolling back from a 31st is clamped into the previous month,
    // and the date is then pinned to that month's first day. Example: on the 15th of a 30-day
    // month, start is the 1st of the previous month and end is the 30th of the current one.
    val calendarStart = Calendar.getInstance().apply {
        add(Calendar.MONTH, -1)
        set(Calendar.DATE, 1)
    }
    // getActualMaximum gives the length of the current month (28 to 31), so the end date is its
    // last day.
    val calendarEnd = Calendar.getInstance().apply {
        set(Calendar.DATE, getActualMaximum(Calendar.DATE))
    }

    // The year-month values are derived from the same start and end dates as the full dates. A
    // later switch to the in-use type therefore already has a matching month range.
    return SoldFilterParams(
        1,
        "全部",
        "全部",
        emptyList(),
        "全部",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "全部",
        BrandFilterInfo(),
        PersonFilterRef(),
        emptyList(),
        PersonFilterRef(),
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "销售日期从近到远",
        "全部",
        emptyList(),
        "",
        emptyList(),
        emptyList(),
        emptyList(),
        emptyList(),
        "",
        SOLD_DATE_TYPE_SALE,
        DateUtils.formatDate(calendarStart.time),
        DateUtils.formatDate(calendarEnd.time),
        DateUtils.getDateYearMonth(DateUtils.formatDate(calendarStart.time)),
        DateUtils.getDateYearMonth(DateUtils.formatDate(calendarEnd.time)),
        "全部",
    )
}

// Filter bar for sold cars: keeps the filter state, listens for the results of the picker pages
// and lays out the top row, the date row and the row of selected conditions.
@Composable
fun LocalSoldFilter(
    bookId: Long = 0L,
    carType: String = "私家车",
    soldParams: SoldFilterParams = createDefaultSoldParams(),
    condition: SoldCondition = defaultSoldFilterCondition(),
    sharePageFilterStyle: Boolean = false,
    modifier: Modifier = Modifier,
    eventPrefix: String = "",
    onParamsChange: (SoldFilterParams) -> Unit = {},
    onReloadNeeded: () -> Unit = {},
    onPersistDateSelection: (SoldFilterParams) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    // This scope is tied to the composition, so loading jobs started by the buttons are cancelled
    // when the filter leaves the screen.
    val scope = rememberCoroutineScope()
    // A non-positive bookId falls back to the book that is currently open.
    val activeBookId = if (bookId > 0L) bookId else bookManagerService.currentBookId

    // Working copy of the filter. It survives recomposition and is replaced when the caller passes
    // a different soldParams (see the LaunchedEffect below). The helper functions also receive
    // this state object.
    val params = remember { mutableStateOf(soldParams) }
    // Text currently in the search box. It is held apart from params, so typing changes nothing in
    // the filter until the search is submitted.
    val search = remember { mutableStateOf(soldParams.search) }
    // Date picker state: the date type, the two dates and the field being edited
    val pickerDateType = remember { mutableStateOf("") }
    val pickerStartDate = remember { mutableStateOf("") }
    val pickerEndDate = remember { mutableStateOf("") }
    // Holds START_DATE_FIELD or END_DATE_FIELD for the box that opened the picker. The confirm
    // handler reads it to decide which bound to rebuild.
    val pickerField = remember { mutableIntStateOf(START_DATE_FIELD) }

    // Recomputed only when params.value changes. The tags on screen and the list used to resolve a
    // tapped index therefore come from the same snapshot.
    val selectedList = remember(params.value) {
        buildSelectedList(params.value)
    }

    // Each filter's page results arrive only at the listeners registered under its own prefix.
    // Example: with a blank prefix and activeBookId 42, the sort key becomes
    // common-sold-filter|42|sort.
    val normalizedEventPrefix = remember(eventPrefix, activeBookId) {
        eventPrefix.ifBlank { "common-sold-filter|$activeBookId" }
    }
    // The suffixes separate this filter's five result channels under the shared prefix.
    val getCarEventSubID = "$normalizedEventPrefix|getcar-person"
    val salePersonEventSubID = "$normalizedEventPrefix|sale-person"
    val sortEventSubID = "$normalizedEventPrefix|sort"
    val filterEventSubID = "$normalizedEventPrefix|filter"
    val profitEventSubID = "$normalizedEventPrefix|profit"

    // Runs again whenever the caller supplies a different soldParams. It overwrites local changes
    // and the search text with the caller's values.
    LaunchedEffect(soldParams) {
        params.value = soldParams
        search.value = soldParams.search
    }

    // Keyed only on the prefix. The listeners, and the callbacks they captured, are set up again
    // only when the prefix changes, and they are removed when the filter leaves composition.
    DisposableEffect(normalizedEventPrefix) {
        registerSoldFilterEvents(
            getCarEventSubID, salePersonEventSubID, sortEventSubID, filterEventSubID, profitEventSubID,
            params, onParamsChange, onPersistDateSelection, onReloadNeeded, search, scope, activeBookId
        )
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Each action is a lambda over the shared state objects, so a handler reads params.value
        // at click time rather than the value from this composition.
        SoldFilterTopRow(
            search.value,
            sharePageFilterStyle,
            { onGetcarPersonClick(scope, onNavigate, getCarEventSubID, activeBookId, params) },
            { onSalePersonClick(scope, onNavigate, salePersonEventSubID, activeBookId, params) },
            { onSortClick(condition, onNavigate, sortEventSubID, params) },
            { localSoldFilterOnFilterClick(scope, onNavigate, condition, filterEventSubID, carType, activeBookId, params) },
            { onSearchTextChanged(search, it) },
            { onSearchSubmit(onParamsChange, onPersistDateSelection, onReloadNeeded, params, search, it) }
        )
        // The boxes show the in-use pair for the in-use type and the startDate/endDate pair
        // otherwise.
        SoldFilterDateRow(
            resolveDateType(params.value.dateType),
            getDisplayStartDate(params.value),
            getDisplayEndDate(params.value),
            sharePageFilterStyle,
            { localSoldFilterOnDateTypeClick(onShowLabelPicker, params, onParamsChange, onPersistDateSelection, onReloadNeeded, search) },
            {
                // START_DATE_FIELD and END_DATE_FIELD tell the picker which bound the user tapped.
                onDateFieldClick(
                    onShowDatePickerBoth, params, pickerStartDate, pickerEndDate, pickerDateType, pickerField,
                    onParamsChange, onPersistDateSelection, onReloadNeeded, search, START_DATE_FIELD
                )
            },
            {
                onDateFieldClick(
                    onShowDatePickerBoth, params, pickerStartDate, pickerEndDate, pickerDateType, pickerField,
                    onParamsChange, onPersistDateSelection, onReloadNeeded, search, END_DATE_FIELD
                )
            },
            { localSoldFilterOnProfitClick(onNavigate, profitEventSubID, params) }
        )
        // The selected row is left out entirely while no filter differs from its default.
        if (selectedList.isNotEmpty()) {
            // Loan values are passed separately. They have no tag of their own and are appended to
            // the sale-type tag text.
            SoldFilterSelectedRow(
                selectedList,
                params.value.loan,
                { onRemoveSelectedClick(selectedList, params, onParamsChange, onPersistDateSelection, onReloadNeeded, search, it) },
                { onResetClick(onParamsChange, onPersistDateSelection, onReloadNeeded, params, search) }
            )
        }
    }
}

/**
 * Clears the filter behind the tapped tag and commits the result. getOrNull makes an index past
 * the end of the list return without change. Each tag type resets exactly the fields it was built
 * from: the sale-type tag also clears loan, the brand tag resets both the brand label and
 * brandInfo, and the sort tag returns to the default sort. A type with no branch leaves the params
 * as they are, but they are still committed.
 */
private fun onRemoveSelectedClick(selectedItems: (List<SoldSelectedItem>), paramsState: (MutableState<SoldFilterParams>), onParamsChanged: (SoldFilterParams) -> Unit, onParamsCommitted: (SoldFilterParams) -> Unit, onDismiss: () -> Unit, keywordState: MutableState<String>, index: Int) {
	val item = selectedItems.getOrNull(index) ?: return
	var current = paramsState.value
	when (item.type) {
		"出入库状态" -> current = current.copy(churus = emptyList())
		"总览关联账本" -> current = current.copy(links = emptyList())
		"筛选" -> current = current.copy(filters = emptyList())
		"收车人" -> current = current.copy(getcarPersons = emptyList())
		"销售人" -> current = current.copy(salePersons = emptyList())
		"合车人" -> current = current.copy(hechePersons = emptyList())
		"车库位置" -> current = current.copy(carports = emptyList())
		"车辆品牌" -> current = current.copy(brand = "全部", brandInfo = BrandFilterInfo())
		"车辆标签" -> current = current.copy(carLabels = emptyList())
		"销售方式" -> current = current.copy(saletype = "", loan = emptyList())
		"利润分配" -> current = current.copy(profit = "全部")
		"客户来源" -> current = current.copy(customerSources = emptyList())
		"收车渠道" -> current = current.copy(getcarChannels = emptyList())
		"检测报告" -> current = current.copy(reports = emptyList())
		"开票过户" -> current = current.copy(kaipiaos = emptyList())
		"收支账户" -> current = current.copy(payAccounts = emptyList())
		"收支项目" -> current = current.copy(items = emptyList())
		"排序方式" -> current = current.copy(positive = "销售日期从近到远")
	}
	commitParams(onParamsChanged, onParamsCommitted, onDismiss, paramsState, keywordState, current)
}
/**
 * Runs on the keyboard search action. The text is trimmed first, so a query of only spaces counts
 * as empty.
 */
private fun onSearchSubmit(onParamsChanged: (SoldFilterParams) -> Unit, onParamsCommitted: (SoldFilterParams) -> Unit, onDismiss: () -> Unit, paramsState: (MutableState<SoldFilterParams>), keywordState: MutableState<String>, s: String) {
	val s = s.trim()
	// An empty query resets every field, dates included, to the values from
	// createDefaultSoldParams.
	if (s.isEmpty()) {
		commitParams(onParamsChanged, onParamsCommitted, onDismiss, paramsState, keywordState, createDefaultSoldParams())
		return
	}
	// Fields not named in the copy below keep their current values, for example the date type,
	// both date pairs and profit.
	val current = paramsState.value
	// A keyword search clears the other filters and keeps only the keyword.
	commitParams(onParamsChanged, onParamsCommitted, onDismiss, paramsState, keywordState, current.copy(carports = emptyList(), getcarChannels = emptyList(), customerSources = emptyList(), payAccounts = emptyList(), items = emptyList(), brand = "全部", brandInfo = BrandFilterInfo(), getcarPersons = emptyList(), salePersons = emptyList(), churus = emptyList(), reports = emptyList(), carLabels = emptyList(), positive = "销售日期从近到远", filters = emptyList(), saletype = "", loan = emptyList(), links = emptyList(), kaipiaos = emptyList(), hechePersons = emptyList(), search = s))
}
/**
 * Shows a loading indicator, loads the get-car person options on the IO dispatcher, then opens the
 * multi-contact page. The page receives both the options and the current selection as name/userId
 * maps. event and callbackId are both getcarEvent, the key that registerSoldFilterEvents
 * subscribes to, so the page's result returns to this filter.
 */
private fun onGetcarPersonClick(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit, getcarEvent: String, activeBookId: Long, activeParams: MutableState<SoldFilterParams>) { scope.launch {
	Uni.showLoading()
	val options = withContext(Dispatchers.IO) { loadGetcarPersonList(activeBookId, activeParams) }
	Uni.hideLoading()
	// params is read after the load finishes, so the selection sent reflects any change made while
	// the options were loading.
	val params = activeParams.value
	onNavigate("pages/book/common/muti_contact/muti_contact", mapOf("title" to "选择收车人", "itemList" to options.map { it.toMapValue() }, "curList" to params.getcarPersons.map { it.toMapValue() }, "event" to getcarEvent, "callbackId" to getcarEvent, "bookId" to activeBookId))
} }
/**
 * Same flow as onGetcarPersonClick, but for sale persons and with the sale-person key.
 */
private fun onSalePersonClick(scope: CoroutineScope, onNavigate: (String, Map<String, Any?>) -> Unit, saleEvent: String, activeBookId: Long, activeParams: MutableState<SoldFilterParams>) { scope.launch {
	Uni.showLoading()
	val options = withContext(Dispatchers.IO) { loadSalePersonList(activeBookId, activeParams) }
	Uni.hideLoading()
	val params = activeParams.value
	onNavigate("pages/book/common/muti_contact/muti_contact", mapOf("title" to "选择销售人", "itemList" to options.map { it.toMapValue() }, "curList" to params.salePersons.map { it.toMapValue() }, "event" to saleEvent, "callbackId" to saleEvent, "bookId" to activeBookId))
} }
/**
 * Opens the single-choice selector for sorting. An empty option list from the condition falls back
 * to the six default options. A blank current sort is preselected as the default sort.
 */
private fun onSortClick(condition: SoldCondition, onNavigate: (String, Map<String, Any?>) -> Unit, event: String, paramsState: (MutableState<SoldFilterParams>)) {
	val list = condition.positive.takeIf { it.isNotEmpty() } ?: defaultSoldFilterCondition().positive
	val selectValue = paramsState.value.positive.takeIf { it.isNotBlank() } ?: "销售日期从近到远"
	onNavigate("pages/book/common/search_selector/search_selector", mapOf(
		"title" to "排序方式",
		"list" to list,
		"value" to selectValue,
		"event" to event,
		"callbackId" to event,
	))
}

/**
 * Loads three data sets in one IO block before opening the combined filter page: the
 * requestDelFilters result, the hechePersons list and the loans. Keys ending in 2 come from the
 * requestDelFilters result, the plain lists from the condition. Current selections are read from
 * params after loading, so they are up to date.
 */
private fun localSoldFilterOnFilterClick(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    condition: SoldCondition,
    event: String,
    carType: String,
    activeBookId: Long,
    activeParams: MutableState<SoldFilterParams>,
) {
    scope.launch {
        Uni.showLoading()
        val del = withContext(Dispatchers.IO) {
            Triple(requestDelFilters(activeBookId), requestSoldHechePersonList(activeBookId, activeParams.value), requestSoldLoans(activeBookId, activeParams.value))
        }
        Uni.hideLoading()
        // Loans from the request replace the condition's list only when non-empty. An empty result
        // keeps the condition's loans.
        val loanSource = if (del.third.isNotEmpty()) del.third else condition.loan
        onNavigate(
            "pages/book/common/search_filter/search_filter",
            mapOf(
                "title" to "筛选",
                "carportList" to condition.carport,
                "carportList2" to del.first.carport,
                "filterList" to condition.filter,
                "getcarChannelList" to condition.getcarChannel,
                "getcarChannelList2" to del.first.getcarChannel,
                "customerSourcesList" to condition.customerSource,
                "customerSourcesList2" to del.first.customerSource,
                "carLabelList" to condition.carLabel,
                "carLabelList2" to del.first.carLabel,
                "payAccountList2" to del.first.payAccounts,
                "loanList" to loanSource,
                "carports" to activeParams.value.carports,
                "filters" to activeParams.value.filters,
                "getcarChannels" to activeParams.value.getcarChannels,
                "customerSources" to activeParams.value.customerSources,
                "links" to activeParams.value.links.map { it.toMapValue() },
                "kaipiaos" to activeParams.value.kaipiaos,
                "hechePersons" to activeParams.value.hechePersons.map { it.toMapValue() },
                "hechePersonList" to del.second.map { linkUser ->
                    mapOf(
                        "name" to linkUser.name,
                        "userId" to linkUser.userId,
                        "portrait" to linkUser.portrait,
                    )
                },
                "carLabels" to activeParams.value.carLabels,
                "payAccounts" to activeParams.value.payAccounts,
                "churus" to activeParams.value.churus,
                "saletype" to activeParams.value.saletype,
                "loan" to activeParams.value.loan,
                "reports" to activeParams.value.reports,
                "brand" to activeParams.value.brandInfo.toMapValue(),
                "items" to activeParams.value.items,
                "showItems" to "sold",
                "showBrand" to true,
                "showCustomerSource" to true,
                "showSaletype" to true,
                "showChuru" to true,
                "showReports" to true,
                "showHechePersons" to true,
                "event" to event,
                "callbackId" to event,
                "carType" to carType,
            )
        )
    }
}

/**
 * Opens a label picker over the three date types with the current one preselected. resolveDateType
 * always returns one of those three, so indexOf is not negative here. Picking the type already in
 * use returns without committing. Any other type is committed by changing dateType alone, which
 * leaves both stored date pairs untouched.
 */
private fun localSoldFilterOnDateTypeClick(
    pickerOpener: (LabelPickerOptions) -> Unit,
    activeParams: MutableState<SoldFilterParams>,
    onChanged: (SoldFilterParams) -> Unit,
    onFinished: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    dateTypeState: MutableState<String>,
) {
    val list = soldDateTypeOptions
    val selected = list.indexOf(resolveDateType(activeParams.value.dateType)).coerceAtLeast(0)
    pickerOpener(
        LabelPickerOptions(
            data = list.map { PickerItem(it, it) },
            value = listOf(selected),
            onConfirm = onResult@{ result ->
                val selectedDateType = result.label
                if (resolveDateType(activeParams.value.dateType) == selectedDateType) {
                    return@onResult
                }
                commitParams(
                    onChanged,
                    onFinished,
                    onDismiss,
                    activeParams,
                    dateTypeState,
                    activeParams.value.copy(dateType = selectedDateType),
                    true,
                )
            }
        )
    )
}

/**
 * Applies the both-date picker result. Dates that are blank or contain ---- fall back to the
 * values the picker opened with. For the in-use type, both dates are cut to yyyy-MM. The
 * comparison then uses yyyy-MM-01, so months compare like full dates.
 */
private fun localSoldFilterOnDatePickerBothConfirm(
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    selectionState: MutableIntState,
    paramsState: MutableState<SoldFilterParams>,
    onChanged: (SoldFilterParams) -> Unit,
    onFinished: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    dateTypeState: MutableState<String>,
    result: DatePickerBothResult,
) {
    // resolveDateType maps a result carrying an unknown type label to the sale-date type.
    val currentDateType = resolveDateType(result.dateType)
    var startDate = resolveDateTextForPicker(result.startDate, startDateState.value)
    var endDate = resolveDateTextForPicker(result.endDate, endDateState.value)

    val isYearMonthDate = isYearMonthDateType(currentDateType)
    if (isYearMonthDate) {
        startDate = toYearMonthText(startDate)
        endDate = toYearMonthText(endDate)
    }

    // When the pair fails the date check, rebuild the bound that was not being edited
    val startComparable = getComparableDateText(startDate, currentDateType)
    val endComparable = getComparableDateText(endDate, currentDateType)
    if (DateUtils.checkDate(startComparable, endComparable)) {
        // selectionState was set when the picker opened, so it names the box the user tapped, not
        // anything in the result.
        if (selectionState.intValue == 1) {
            startDate = buildRangeStartDateByType(endDate, currentDateType)
        } else {
            endDate = buildRangeEndDateByType(startDate, currentDateType)
        }
    }

    commitParams(
        onChanged,
        onFinished,
        onDismiss,
        paramsState,
        dateTypeState,
        if (isYearMonthDate) {
            // Month-precision types write the in-use pair and all other types write
            // startDate/endDate. Each family therefore keeps its own range across type switches.
            paramsState.value.copy(
                dateType = currentDateType,
                startInuseDate = startDate,
                endInuseDate = endDate,
            )
        } else {
            paramsState.value.copy(
                dateType = currentDateType,
                startDate = startDate,
                endDate = endDate,
            )
        },
        true,
    )
}

/**
 * Prepares the picker state and opens the both-date picker for one box. Empty or placeholder dates
 * are replaced with today, formatted as yyyy-MM for the in-use type. The same range check used on
 * confirm runs before opening, so the picker starts with a range already adjusted around the
 * tapped box.
 */
private fun localSoldFilterOpenDatePickerBothByField(
    onOpenConfig: (DatePickerBothConfig) -> Unit,
    paramsState: MutableState<SoldFilterParams>,
    pickerDateType: MutableState<String>,
    startDateState: MutableState<String>,
    endDateState: MutableState<String>,
    selectionState: MutableIntState,
    onChanged: (SoldFilterParams) -> Unit,
    onFinished: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    dateTypeState: MutableState<String>,
    index: Int,
) {
    val currentDateType = resolveDateType(paramsState.value.dateType)
    val defaultDate = if (isYearMonthDateType(currentDateType)) {
        DateUtils.getDateYearMonth(DateUtils.formatDate(Date()))
    } else {
        DateUtils.formatDate(Date())
    }

    var startDate = resolveDateTextForPicker(getDisplayStartDate(paramsState.value), defaultDate)
    var endDate = resolveDateTextForPicker(getDisplayEndDate(paramsState.value), defaultDate)

    val startComparable = getComparableDateText(startDate, currentDateType)
    val endComparable = getComparableDateText(endDate, currentDateType)
    if (DateUtils.checkDate(startComparable, endComparable)) {
        if (index == 1) {
            startDate = buildRangeStartDateByType(endDate, currentDateType)
        } else {
            endDate = buildRangeEndDateByType(startDate, currentDateType)
        }
    }

    // These four states are written before the config is built. The config reads them back, and
    // the confirm callback later uses the start and end states as fallbacks and the field state as
    // the edited side.
    pickerDateType.value = currentDateType
    startDateState.value = startDate
    endDateState.value = endDate
    // Any index other than 1 counts as the start box.
    selectionState.intValue = if (index == 1) 1 else 0
    onOpenConfig(DatePickerBothConfig(
        soldDateTypeOptions,
        soldDateTypeConfigList,
        pickerDateType.value,
        1999,
        Calendar.getInstance().get(Calendar.YEAR) + 1,
        startDateState.value,
        endDateState.value,
        selectionState.intValue,
        false,
        { result ->
            localSoldFilterOnDatePickerBothConfirm(
                startDateState = startDateState,
                endDateState = endDateState,
                selectionState = selectionState,
                paramsState = paramsState,
                onChanged = onChanged,
                onFinished = onFinished,
                onDismiss = onDismiss,
                dateTypeState = dateTypeState,
                result = result,
            )
        },
        {}
    ))
    // Hides the keyboard after the picker has been requested, which closes it if the search box
    // had focus.
    Uni.hideKeyboard()
}

/**
 * Opens the single-choice selector for profit with seven fixed options. A blank stored profit
 * preselects 全部, which buildSelectedList also treats as no filter.
 */
private fun localSoldFilterOnProfitClick(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    event: String,
    activeParams: MutableState<SoldFilterParams>,
) {
    val values = listOf(
        "全部",
        "显示\"利润未分\"的车辆",
        "显示\"利润已分\"的车辆",
        "显示\"剩余未分配利润\">0的车辆",
        "显示\"剩余未分配利润\"=0的车辆",
        "显示\"剩余未分配利润\"<0的车辆",
        "把所有车辆改成\"利润已分\"状态",
    )
    onNavigate(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "利润分配",
            "list" to values,
            "value" to activeParams.value.profit.ifBlank { "全部" },
            "event" to event,
            "callbackId" to event,
        )
    )
}

/**
 * Top row with four filter buttons on the left and the search bar taking the rest of the width.
 * With sharePageFilterStyle, the buttons drop their outer padding and get inner padding, font size
 * 14 before display scaling and rounded pressed shapes. Otherwise they are spaced by an 11dp start
 * padding, with size 13 and square highlights.
 */
@Composable
private fun SoldFilterTopRow(
    searchText: String,
    sharePageFilterStyle: Boolean,
    onGetcarPersonClick: () -> Unit,
    onSalePersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchSubmit: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The first button's shared-style highlight rounds only its end corners, unlike the
            // other three.
            SoldFilterButton(
                text = "收车人",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp),
                contentStartPadding = if (sharePageFilterStyle) 10.dp else 0.dp,
                contentEndPadding = if (sharePageFilterStyle) 10.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                pressedShape = if (sharePageFilterStyle) RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp) else RoundedCornerShape(0.dp),
                onClick = onGetcarPersonClick
            )
            SoldFilterButton(
                text = "销售人",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp),
                contentStartPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                contentEndPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                pressedShape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
                onClick = onSalePersonClick
            )
            SoldFilterButton(
                text = "排序",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp),
                contentStartPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                contentEndPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                pressedShape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
                onClick = onSortClick
            )
            // Only the last button adds end padding, which separates the group from the search bar
            // in the default style.
            SoldFilterButton(
                text = "筛选",
                modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 11.dp, end = 5.dp),
                contentStartPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                contentEndPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
                fontSize = if (sharePageFilterStyle) 14f else 13f,
                pressedShape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
                onClick = onFilterClick
            )
        }
        // weight(1f) gives the search bar whatever width the four buttons leave. The keyboard
        // search action calls onSearchSubmit.
        SearchInputBar(
            modifier = Modifier.weight(1f).padding(start = 10.dp, end = 10.dp),
            placeholder = "搜索已售",
            text = searchText,
            onTextChange = onSearchTextChange,
            onTextSubmit = onSearchSubmit,
            placeholderColor = colorResource(id = R.color.color_C40000)
        )
    }
}

// Subscribes to the filter events, applies any pending sticky values and unsubscribes on dispose.
private fun DisposableEffectScope.registerSoldFilterEvents(
    getcarKey: String,
    saleKey: String,
    sortKey: String,
    filterKey: String,
    profitKey: String,
    params: MutableState<SoldFilterParams>,
    onCommit: (SoldFilterParams) -> Unit,
    onSearch: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    draft: MutableState<String>,
    scope: CoroutineScope,
    soldCarGuid: Long
): DisposableEffectResult {
    // The handles returned by EventUtil.on are the ones passed to EventUtil.off on dispose. Each
    // subscription can only be removed through its own handle.
    val getcarListener = EventUtil.on(getcarKey) { key ->
        applyGetcarPerson(params, onCommit, onSearch, onDismiss, draft, key)
    }
    val saleListener = EventUtil.on(saleKey) { key ->
        applySalePerson(params, onCommit, onSearch, onDismiss, draft, key)
    }
    val sortListener = EventUtil.on(sortKey) { key ->
        applySort(params, onCommit, onSearch, onDismiss, draft, key)
    }
    val filterListener = EventUtil.on(filterKey) { filterParams ->
        applyFilter(params, onCommit, onSearch, onDismiss, draft, filterParams)
    }
    // Only the profit handler receives the coroutine scope and the book id.
    val profitListener = EventUtil.on(profitKey) { profitParams ->
        applyProfit(scope, params, onCommit, onSearch, onDismiss, draft, soldCarGuid, profitParams)
    }

    // Stored sticky values are read after all five listeners are attached. They go through the
    // same apply functions as live events, so both paths update the state the same way.
    EventUtil.consumeSticky(getcarKey)?.let { applyGetcarPerson(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(saleKey)?.let { applySalePerson(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(sortKey)?.let { applySort(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(filterKey)?.let { applyFilter(params, onCommit, onSearch, onDismiss, draft, it) }
    EventUtil.consumeSticky(profitKey)?.let { applyProfit(scope, params, onCommit, onSearch, onDismiss, draft, soldCarGuid, it) }

    return onDispose {
        EventUtil.off(getcarKey, getcarListener)
        EventUtil.off(saleKey, saleListener)
        EventUtil.off(sortKey, sortListener)
        EventUtil.off(filterKey, filterListener)
        EventUtil.off(profitKey, profitListener)
    }
}

/**
 * Updates only the text state. params change only when the search is submitted.
 */
private fun onSearchTextChanged(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

/**
 * Forwards a date-box tap. index is START_DATE_FIELD or END_DATE_FIELD, and pickerTitle is the
 * state that receives the current date type.
 */
private fun onDateFieldClick(
    showDatePicker: (DatePickerBothConfig) -> Unit,
    params: MutableState<SoldFilterParams>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    pickerTitle: MutableState<String>,
    pickerField: MutableIntState,
    onCommit: (SoldFilterParams) -> Unit,
    onSearch: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    draft: MutableState<String>,
    index: Int
) {
    localSoldFilterOpenDatePickerBothByField(
        showDatePicker, params, pickerTitle, startDate, endDate, pickerField,
        onCommit, onSearch, onDismiss, draft, index
    )
}

/**
 * Restores every field, including the date type and the dates, to the values
 * createDefaultSoldParams gives for today.
 */
private fun onResetClick(
    onCommit: (SoldFilterParams) -> Unit,
    onSearch: (SoldFilterParams) -> Unit,
    onDismiss: () -> Unit,
    params: MutableState<SoldFilterParams>,
    draft: MutableState<String>
) {
    commitParams(onCommit, onSearch, onDismiss, params, draft, createDefaultSoldParams())
}

// The date filter row: the date type button, the start and end date boxes and the profit button.
@Composable
private fun SoldFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    sharePageFilterStyle: Boolean,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onProfitClick: () -> Unit
) {
    // The date boxes sit in an inner Row with weight 1, and each box also has weight 1. Both boxes
    // therefore split the width left between the two buttons evenly.
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only this button uses red bold text. Its height follows sharePageFilterStyle: 40dp when
        // shared, 35dp otherwise.
        SoldFilterButton(
            text = dateType,
            modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 10.dp, end = 5.dp),
            textColor = colorResource(R.color.color_C40000),
            fontWeight = FontWeight.Bold,
            fontSize = if (sharePageFilterStyle) 14f else 13f,
            contentStartPadding = if (sharePageFilterStyle) 3.dp else 0.dp,
            contentEndPadding = if (sharePageFilterStyle) 3.dp else 0.dp,
            pressedShape = if (sharePageFilterStyle) RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp) else RoundedCornerShape(0.dp),
            buttonHeight = if (sharePageFilterStyle) 40.dp else 35.dp,
            onClick = onDateTypeClick
        )
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // compact follows sharePageFilterStyle, so the shared style uses the smaller text and
            // arrow.
            SoldDateBox(startDate, Modifier.weight(1f), sharePageFilterStyle, onStartDateClick)
            Text(
                "-",
                modifier = Modifier.padding(horizontal = (if (sharePageFilterStyle) 1.5f else 2.5f).dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )
            SoldDateBox(endDate, Modifier.weight(1f), sharePageFilterStyle, onEndDateClick)
        }
        SoldFilterButton(
            text = "利润分配",
            modifier = if (sharePageFilterStyle) Modifier else Modifier.padding(start = 5.dp, end = 10.dp),
            fontSize = if (sharePageFilterStyle) 14f else 13f,
            contentStartPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
            contentEndPadding = if (sharePageFilterStyle) 5.dp else 0.dp,
            pressedShape = RoundedCornerShape(if (sharePageFilterStyle) 3.dp else 0.dp),
            buttonHeight = if (sharePageFilterStyle) 40.dp else 35.dp,
            onClick = onProfitClick
        )
    }
}

// ---------- 已选条件栏 ----------

@Composable
private fun SoldFilterSelectedRow(
    selectedList: List<SoldSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (Int) -> Unit,
    onClearClick: () -> Unit,
) {
    // Each tag reports its position in selectedList. The caller maps that index back through the
    // same list instance.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 已选标签横向滚动，点击单个标签移除对应条件
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            selectedList.forEachIndexed { index, item ->
                SoldSelectedTag(getSelectedText(item, currentLoan), { onRemoveSelectedClick(index) })
            }
            // Leaves space after the last tag when the row is scrolled to its end.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // 清空全部已选条件
        Box(
            modifier = Modifier
                .size(30.dp)
                .pressClickable(colorResource(R.color.color_F0F0F0), onClick = onClearClick),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}

// Sold-filter button: a single-line label followed by a filter arrow.
@Composable
private fun SoldFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
    fontWeight: FontWeight? = null,
    fontSize: Float = 13f,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    buttonHeight: Dp = 35.dp,
    onClick: () -> Unit,
) {
    // Modifier order matters. The caller's modifier, with the outer padding, comes first, then
    // height and the press highlight, then the inner content padding. The highlight therefore
    // covers the inner padding but not the outer one.
    Row(
        modifier = modifier
            .height(buttonHeight)
            .pressClickable(
                normalColor = Color.Transparent,
                shape = pressedShape,
                onClick = onClick,
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long labels are cut to one line with an ellipsis. This matters for the date-type button,
        // whose text is whatever type is current.
        Text(
            text = text,
            color = textColor ?: colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        FilterArrow(modifier = Modifier.padding(start = 2.5f.dp))
    }
}

// Bordered date box with a centered label and a filter arrow; compact mode shrinks text and spacing.
@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Background, border and press highlight all use the same 4dp shape, so the pressed color
    // stays inside the border.
    Row(
        modifier = modifier
            .height(30.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .border(0.5f.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .pressClickable(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(4.dp),
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier
                .weight(1f)
                .padding(start = if (compact) 2.dp else 5.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(if (compact) 13f else 14f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Compact mode also shrinks the arrow from 10dp to 8dp and tightens its padding.
        FilterArrow(
            modifier = Modifier.padding(start = if (compact) 1.dp else 2.dp, end = if (compact) 2.dp else 5.dp),
            size = if (compact) 8.dp else 10.dp,
        )
    }
}

// 已选条件标签：color_FFFFFF 底、3dp 圆角，文字最多一行并截断，右侧带关闭图标，点击触发 onClick。
@Composable
private fun SoldSelectedTag(text: String, onClick: () -> Unit) {
    // The first padding comes before the background and forms the 10dp gap between tags. The
    // second padding spaces the text inside the white shape. widthIn caps a tag at 260dp, so one
    // long value cannot fill the whole row.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 260.dp)
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .pressClickable(colorResource(R.color.color_FFFFFF), RoundedCornerShape(3.dp), onClick)
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

// 下拉箭头：book_down 图标按 color_333333 着色。
@Composable
private fun FilterArrow(modifier: Modifier = Modifier, size: Dp = 10.dp) {
    // ContentScale.Fit keeps the icon's proportions inside the square size.
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

// 按压态的点击：按下变色，点击后立即执行动作，并额外显示 100ms 点击反馈色。
@Composable
private fun Modifier.pressClickable(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit
): Modifier {
    // The same interaction source is given to clickable, so pressed follows the real touch state.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    var clickOverlay by remember { mutableStateOf(false) }

    // Restarts whenever clickOverlay changes, and setting it back to false ends the feedback after
    // 100 ms. A second click within that time writes true over true, which does not restart the
    // effect.
    LaunchedEffect(clickOverlay) {
        if (clickOverlay) {
            delay(100)
            clickOverlay = false
        }
    }

    // clip comes first so the color is drawn inside the shape. indication is null, so this color
    // is the only press feedback.
    return this
        .clip(shape)
        .background(
            if (pressed || clickOverlay) colorResource(R.color.color_pressed) else normalColor,
            shape
        )
        .clickable(interactionSource = interactionSource, indication = null) {
            // The action runs at once; the overlay only changes color and does not delay it.
            clickOverlay = true
            onClick()
        }
}

private data class BrandFlatItem(
    val label: String,
    val brand: BrandFilterInfo
)

val soldRevenueItems = listOf(
    "首次购车款",
    "二次购车款",
    "三次购车款",
    "四次购车款",
    "五次购车款",
    "邮寄补车款",
    "购车账户_购车人_收款",
    "购车账户_客户_付款",
    "收诚意金",
    "其"
)

val soldExpenseItems = listOf(
    "买车成本",
    "金融返点",
    "金融提成",
    "旧车置换成本",
    "过桥费",
    "垫付购车款",
    "金融费用",
    "付车易",
    "办证手续费",
    "补充采购",
    "购车补贴",
    "提档费",
    "其"
)

val soldBuyItems = listOf(
    "车款",
    "购置税",
    "保险费",
    "车船税",
    "新车置换",
    "家庭合车",
    "购买挂靠",
    "垫付购车款",
    "一次安装 单杠",
    "购车金补进销差价",
    "购车进销差价",
    "酷雪黑膜",
    "手续费",
    "就是这款升级工艺包",
    "渠道成本",
    "其"
)

val soldExpressItems = listOf(
    "补缴车款",
    "补缴购置税",
    "补缴保险费",
    "补缴车船税",
    "发回代收",
    "快递邮回",
    "快递领出",
    "办证手续费",
    "退佣金",
    "垫付购车款",
    "其"
)

val soldCustomerServiceItems = listOf(
    "贴险费",
    "贴保养",
    "贴代办",
    "贴金融",
    "贴所有",
    "酒店安排",
    "享实物客服津贴",
    "推荐有奖",
    "其"
)

val soldCarMaintenaceItems = listOf(
    "车辆维保",
    "保费",
    "家庭合车",
    "汽车托运",
    "汽车投保",
    "进销差价",
    "押金",
    "服务费",
    "车船税",
    "购置税",
    "更换险费",
    "报税",
    "新车置换",
    "订金",
    "安装",
    "救助",
    "购车补贴",
    "验车费",
    "加装险费",
    "展车金",
    "代办年检",
    "车险过户",
    "进销差升级",
    "车款",
    "货车年审",
    "临牌费用",
    "购车挂靠",
    "飞广百",
    "挂靠费",
    "汇款费",
    "其"
)

val soldExpenseItems2 = listOf(
    "借给他车款",
    "贴险费",
    "贴保养",
    "贴代办",
    "贴金融",
    "贴所有",
    "还房贷",
    "全权委托代办成本",
    "水电费",
    "油费",
    "人工成本",
    "广告费",
    "公账转公账",
    "手续费",
    "回收二手车车款",
    "还借他人资金",
    "分享车主积分"
)

val soldBusinessItems = listOf(
    "借他人资金",
    "借他人车款",
    "借贷款资金",
    "二手车返利",
    "过桥费返款",
    "推荐有奖款项",
    "叉车钢网款项",
    "托车付款款项"
)

private val soldSummaryItems = listOf(
    "车辆成本" to 85800.00,
    "收入" to 0.00,
    "其它成本" to 17539192.53,
    "其它回款" to 1464494.50
)

/**
 * Builds the request map for one page of results. For the brand, only brandInfo is sent, not the
 * brand label. Person and linked-book lists go out as name/userId and bookId/name maps, and
 * pageIndex is sent under currentPage.
 */
internal fun SoldFilterParams.toRequestBody(
    userId: Long,
    bookId: Long,
    pageIndex: Int,
    pageSize: Int
): Map<String, Any?> {
    return mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "brandInfo" to brandInfo.toMapValue(),
        "location" to location,
        "carports" to carports,
        "getcarChannels" to getcarChannels,
        "customerSources" to customerSources,
        "getcarPersons" to getcarPersons.map { it.toMapValue() },
        "salePersons" to salePersons.map { it.toMapValue() },
        "dateType" to dateType,
        "startDate" to startDate,
        "endDate" to endDate,
        "startInuseDate" to startInuseDate,
        "endInuseDate" to endInuseDate,
        "positive" to positive,
        "filters" to filters,
        "carLabels" to carLabels,
        "links" to links.map { it.toMapValue() },
        "kaipiaos" to kaipiaos,
        "hechePersons" to hechePersons.map { it.toMapValue() },
        "churus" to churus,
        "reports" to reports,
        "items" to items,
        "payAccounts" to payAccounts,
        "saletype" to saletype,
        "loan" to loan,
        "search" to search,
        "profit" to profit,
        "currentPage" to pageIndex,
        "pageSize" to pageSize
    )
}

/**
 * Turns the params into the tags of the selected row. The fixed order of the checks sets the tag
 * order on screen. Defaults produce no tag: the default sort, brand 全部, profit 全部, a blank sale
 * type and empty lists. Dates, date type, search and loan never get a tag of their own; loan is
 * shown inside the sale-type tag instead.
 */
private fun buildSelectedList(
    params: SoldFilterParams
): List<SoldSelectedItem> {
    return buildList {
        // A blank sort also counts as the default here.
        if (params.positive.isNotBlank() && params.positive != "销售日期从近到远") {
            add(SoldSelectedItem(type = "排序方式", value = params.positive))
        }
        if (params.getcarPersons.isNotEmpty()) {
            add(SoldSelectedItem(type = "收车人", value = params.getcarPersons))
        }
        if (params.salePersons.isNotEmpty()) {
            add(SoldSelectedItem(type = "销售人", value = params.salePersons))
        }
        if (params.brand.isNotBlank() && params.brand != "全部") {
            add(SoldSelectedItem(type = "车辆品牌", value = params.brand))
        }
        if (params.getcarChannels.isNotEmpty()) {
            add(SoldSelectedItem(type = "收车渠道", value = params.getcarChannels))
        }
        if (params.customerSources.isNotEmpty()) {
            add(SoldSelectedItem(type = "客户来源", value = params.customerSources))
        }
        if (params.carLabels.isNotEmpty()) {
            add(SoldSelectedItem(type = "车辆标签", value = params.carLabels))
        }
        if (params.carports.isNotEmpty()) {
            add(SoldSelectedItem(type = "车库位置", value = params.carports))
        }
        if (params.payAccounts.isNotEmpty()) {
            add(SoldSelectedItem(type = "收支账户", value = params.payAccounts))
        }
        if (params.saletype.isNotBlank()) {
            add(SoldSelectedItem(type = "销售方式", value = params.saletype))
        }
        if (params.churus.isNotEmpty()) {
            add(SoldSelectedItem(type = "出入库状态", value = params.churus))
        }
        if (params.items.isNotEmpty()) {
            add(SoldSelectedItem(type = "收支项目", value = params.items))
        }
        if (params.reports.isNotEmpty()) {
            add(SoldSelectedItem(type = "检测报告", value = params.reports))
        }
        if (params.links.isNotEmpty()) {
            add(SoldSelectedItem(type = "总览关联账本", value = params.links))
        }
        if (params.kaipiaos.isNotEmpty()) {
            add(SoldSelectedItem(type = "开票过户", value = params.kaipiaos))
        }
        if (params.filters.isNotEmpty()) {
            add(SoldSelectedItem(type = "筛选", value = params.filters))
        }
        if (params.hechePersons.isNotEmpty()) {
            add(SoldSelectedItem(type = "合车人", value = params.hechePersons))
        }
        if (params.profit.isNotBlank() && params.profit != "全部") {
            add(SoldSelectedItem(type = "利润分配", value = params.profit))
        }
    }
}

/**
 * Builds a tag's label. Person and linked-book values are decoded and their names joined with 、.
 * Other lists and plain values have the text 只显示 removed.
 */
private fun getSelectedText(
    item: SoldSelectedItem,
    currentLoan: List<String>
): String {
    val text = when (item.type) {
        "收车人", "销售人", "合车人" -> {
            item.value.toPersonFilterRefList().joinToString("、") { it.name }
        }
        "总览关联账本" -> {
            item.value.toLinkBookFilterRefList().joinToString("、") { it.name }
        }
        "收支项目" -> {
            // Item names carry a two-character prefix that is not shown
            item.value.asStringList().joinToString("、") { if (it.length > 2) it.substring(2) else it }
        }
        else -> when (val value = item.value) {
            is List<*> -> value.joinToString("、") { it?.toString().orEmpty().replace("只显示", "") }
            else -> value?.toString().orEmpty().replace("只显示", "")
        }
    }
    // Loans are appended only when the sale type is exactly 贷款 and at least one loan is set.
    // Example: loans A and B give 贷款 A、B.
    return if (item.type == "销售方式" && text == "贷款" && currentLoan.isNotEmpty()) {
        "$text ${currentLoan.joinToString("、")}"
    } else {
        text
    }
}

/**
 * Trims the stored type and returns it if it is one of the three options; a blank or unknown value
 * falls back to the sale-date type. Example: " 上牌日期 " becomes 上牌日期, and an empty value becomes
 * 销售日期.
 */
private fun resolveDateType(sourceDateType: String): String {
    val trimmed = sourceDateType.trim()
    return soldDateTypeOptions.firstOrNull { it == trimmed } ?: "销售日期"
}

/**
 * Only the in-use type reads the month pair. The sale and get-car types share startDate and
 * endDate.
 */
private fun getDisplayStartDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") {
        params.startInuseDate
    } else {
        params.startDate
    }
}

private fun getDisplayEndDate(params: SoldFilterParams): String {
    return if (resolveDateType(params.dateType) == "上牌日期") {
        params.endInuseDate
    } else {
        params.endDate
    }
}

/**
 * Normalizes a stored date for the picker. Slashes become dashes, so yyyy/MM/dd text becomes
 * yyyy-MM-dd. An empty value, or one containing ----, is replaced by the fallback.
 */
private fun resolveDateTextForPicker(sourceDateText: String, fallbackDateText: String): String {
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) return fallbackDateText
    if (normalized.contains("----")) return fallbackDateText
    return normalized
}

private fun isYearMonthDateType(dateType: String): Boolean = dateType == "上牌日期"

/**
 * Keeps the first seven characters, the yyyy-MM part of a dashed date. Text shorter than seven
 * characters is returned unchanged.
 */
private fun toYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    if (normalized.length < 7) return normalized
    return normalized.substring(0, 7)
}

/**
 * For the in-use type, appends -01 so a month range can go through DateUtils.checkDate like full
 * dates. Other types are only normalized.
 */
private fun getComparableDateText(dateText: String, dateType: String): String {
    val normalized = dateText.trim().replace("/", "-")
    return if (isYearMonthDateType(dateType)) {
        "${toYearMonthText(normalized)}-01"
    } else {
        normalized
    }
}

/**
 * For month types, the base month is expanded to a full date first. The start of the
 * DateUtils.getMonthSEDate result is then cut back to year-month. Other types take that start
 * directly from the base date.
 */
private fun buildRangeStartDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType)).start
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).start
    }
}

/**
 * Same as buildRangeStartDateByType, but takes the end of the getMonthSEDate result.
 */
private fun buildRangeEndDateByType(baseDateText: String, dateType: String): String {
    return if (isYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils.getMonthSEDate(getComparableDateText(baseDateText, dateType)).end
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).end
    }
}

/**
 * Fallback sort options used when the caller's condition has none. The first entry equals the
 * default sort used elsewhere in this file.
 */
private fun defaultSoldFilterCondition(): SoldCondition {
    return SoldCondition(
        positive = listOf(
            "销售日期从近到远",
            "销售日期从远到近",
            "收车日期从近到远",
            "收车日期从远到近",
            "利润从高到低",
            "利润从低到高"
        )
    )
}

/**
 * The key names match those read by toPersonFilterRefOrNull, so these maps can be turned back into
 * refs.
 */
private fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

/**
 * The key names match those read by toLinkBookFilterRefOrNull.
 */
private fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

/**
 * The key names match those read by toBrandFilterInfo.
 */
private fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

/**
 * Unlike toPersonFilterRefOrNull, this never drops an entry. A missing name becomes empty, and a
 * missing or non-numeric userId becomes 0.
 */
internal fun Map<String, Any?>.toPersonFilterRef(): PersonFilterRef {
    return PersonFilterRef(
        name = asString(this["name"]),
        userId = asLong(this["userId"])
    )
}

/**
 * Missing values default the same way: empty name and portrait, userId 0.
 */
internal fun Map<String, Any?>.toSoldHechePersonRef(): SoldHechePersonRef {
    return SoldHechePersonRef(
        name = asString(this["name"]),
        userId = asLong(this["userId"]),
        portrait = asString(this["portrait"])
    )
}

/**
 * Each list goes through asStringList, so a missing key gives an empty list and blank entries are
 * dropped.
 */
internal fun Map<String, Any?>.toSoldDelFilters(): SoldDelFilters {
    return SoldDelFilters(
        carport = listStringValue("carport"),
        getcarChannel = listStringValue("getcarChannel"),
        customerSource = listStringValue("customerSource"),
        carLabel = listStringValue("carLabel"),
        payAccounts = listStringValue("payAccounts")
    )
}

// Accepts a map, a JSONObject or a JSON object string; anything else yields null
@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? {
    // The Map branch casts without checking key types. A String that is not a JSON object, such as
    // the text of a JSON array, makes the JSONObject constructor throw, and runCatching turns that
    // into null.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

internal fun Map<String, Any?>.mapValue(key: String): Map<String, Any?>? {
    // Returns null when the key is absent or its value is not map-like.
    return this[key].asMap()
}

internal fun Map<String, Any?>.listValue(key: String): List<Map<String, Any?>> {
    // Returns an empty list rather than null when the key is absent.
    return this[key].asMapList()
}

private fun Map<String, Any?>.listStringValue(key: String): List<String> {
    return this[key].asStringList()
}

// Helpers that read loosely typed values, such as parsed JSON, into filter models.
private fun Any?.asMapList(): List<Map<String, Any?>> {
    // Elements that are not maps or JSON objects are dropped, so the result can be shorter than
    // the input.
    return when (this) {
        is List<*> -> this.mapNotNull { it.asMap() }
        is JSONArray -> buildList {
            for (i in 0 until this@asMapList.length()) {
                this@asMapList.opt(i).asMap()?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

/**
 * Non-string items are converted with toString, and null or blank items are dropped. A single
 * non-blank String becomes a one-element list. Example: ["a", " ", null, 3] gives ["a", "3"].
 */
internal fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> this.mapNotNull { item -> item?.toString()?.takeIf { it.isNotBlank() } }
        is JSONArray -> buildList {
            for (i in 0 until this@asStringList.length()) {
                this@asStringList.opt(i)?.toString()?.takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
        is String -> if (this.isBlank()) emptyList() else listOf(this)
        else -> emptyList()
    }
}

/**
 * Accepts ready-made refs or map-like entries. Map entries with a blank name are dropped.
 */
internal fun Any?.toPersonFilterRefList(): List<PersonFilterRef> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> buildList {
            for (i in 0 until this@toPersonFilterRefList.length()) {
                this@toPersonFilterRefList.opt(i).toPersonFilterRefOrNull()?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

/**
 * Accepts ready-made refs or map-like entries. Entries rejected by toLinkBookFilterRefOrNull are
 * dropped.
 */
internal fun Any?.toLinkBookFilterRefList(): List<LinkBookFilterRef> {
    return when (this) {
        is List<*> -> this.mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> buildList {
            for (i in 0 until this@toLinkBookFilterRefList.length()) {
                this@toLinkBookFilterRefList.opt(i).toLinkBookFilterRefOrNull()?.let { add(it) }
            }
        }
        else -> emptyList()
    }
}

/**
 * An entry is dropped only when it has neither a positive bookId nor a name. Example: {bookId: 5,
 * name: ""} is kept, {bookId: 0, name: ""} is not.
 */
private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    if (this is LinkBookFilterRef) return this
    val map = this.asMap() ?: return null
    val bookId = map["bookId"].asLong()
    val name = map["name"].asString()
    if (bookId <= 0L && name.isBlank()) return null
    return LinkBookFilterRef(bookId, name)
}

/**
 * userId is not checked, so a named person without an id gets 0.
 */
private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    if (this is PersonFilterRef) return this
    val map = this.asMap() ?: return null
    val name = map["name"].asString()
    if (name.isBlank()) return null
    return PersonFilterRef(
        name,
        map["userId"].asLong()
    )
}

/**
 * All four fields are read as strings, so a numeric id such as 12 becomes "12" and a missing key
 * becomes empty. Anything that is not map-like returns null.
 */
internal fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    if (this is BrandFilterInfo) return this
    val map = this.asMap() ?: return null
    return BrandFilterInfo(
        map["brand"].asString(),
        map["carBrandId"].asString(),
        map["series"].asString(),
        map["carSeriesId"].asString()
    )
}

// Falls back to "status" when "code" is missing or not numeric.
internal fun Map<String, Any?>.responseCode(): Int {
    // Example: {code: "x", status: 200} gives 200, and {code: true} gives 1 because asInt maps
    // booleans. With neither key present, the result is 0.
    return this["code"].asInt(this["status"].asInt())
}

// Converts a JSON object into plain maps and lists, with JSONObject.NULL as null.
private fun JSONObject.toMap(): Map<String, Any?> {
    // Recurses into nested objects and arrays, so callers see only maps, lists and plain values.
    val result = mutableMapOf<String, Any?>()
    keys().forEach { key ->
        val value = opt(key)
        result[key] = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMap()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Keeps every position and turns JSONObject.NULL into null. asMapList and asStringList instead
 * drop such entries.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (i in 0 until this@toListValue.length()) {
            when (val value = this@toListValue.opt(i)) {
                JSONObject.NULL -> add(null)
                is JSONObject -> add(value.toMap())
                is JSONArray -> add(value.toListValue())
                else -> add(value)
            }
        }
    }
}

/**
 * Only null takes the default. Any other value, including a number, becomes its toString text.
 */
internal fun Any?.asString(default: String = ""): String {
    return when (this) {
        null -> default
        is String -> this
        else -> this.toString()
    }
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings must be whole numbers, so "4.2" or "" give the
 * default, as do booleans and null.
 */
internal fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Like asLong, but true and false map to 1 and 0. A Long outside the Int range wraps under
 * Kotlin's toInt.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}
