/*
 * Renders the stock list's filter bar: a top row with person, sort and filter buttons and a search
 * box, a date row, and a row of removable tags, one per active filter. All filter state lives in
 * the shared StockFilterParams held by the book manager service. Handlers change it through
 * stockFilterEditParams and then call stockFilterTriggerReload, which sets the keyword-only flag,
 * bumps a local refresh token so the tag list is rebuilt, and asks the refresh service to reload
 * stock. Pickers opened by route answer through a one-shot EventUtil listener keyed by a
 * timestamped callback id. The later helpers normalise date text and turn maps, JSON objects, JSON
 * arrays or JSON strings into person, linked-book and brand filter references.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import cn.valrorio.common.components.DatePickerBothConfig
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.services.getBookManagerService
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.bookStockBillService
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.models.StockFilterParams
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.border
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import cn.valrorio.common.utils.DateUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Top-level filter bar; carType is passed only to the filter-button handler, and refreshSignal
 * lets the caller force the tag list to be rebuilt from outside.
 */
@Composable
fun StockFilter(
    carType: String = "私家车",
    refreshSignal: Long = 0,
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
    onShowDatePickerBoth: (DatePickerBothConfig) -> Unit = {},
    onHideDatePickerBoth: () -> Unit = {},
    onShowLabelPicker: (LabelPickerOptions) -> Unit = {}
) {
    // Scope tied to this composition, used to launch the person-list load so leaving the screen
    // cancels it.
    val scope = rememberCoroutineScope()
    // Local counter whose only job is to change; every stockFilterRecompose call increments it,
    // and it is a key of the selected-list remember below.
    val refreshToken = remember { mutableIntStateOf(0) }
    // Picker working state handed to openDatePickerBothByField; the date row itself reads its text
    // from params, not from these.
    val dateType = remember { mutableStateOf(STOCK_DATE_TYPE_GET_CAR) }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    // Which date box opened the picker, START_DATE_FIELD (0) or END_DATE_FIELD (1).
    val dateFieldIndex = remember { mutableIntStateOf(START_DATE_FIELD) }
    // Read again on every recomposition, so the handlers always receive the service's current
    // params object.
    val params = getBookManagerService().book.stockParams
    // Search text captured when the box gains focus; blur compares against it to decide whether
    // anything changed.
    val lastSubmittedSearch = remember { mutableStateOf(params.search) }

    // The list is rebuilt whenever refreshToken, refreshSignal or params changes as a key, so a
    // bumped token is enough to pick up in-place edits to params fields.
    val selectedList = remember(refreshToken.intValue, refreshSignal, params) {
        buildSelectedList(params)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        StockFilterTopRow(
            searchText = params.search,
            onGetcarPersonClick = { stockFilterOnGetcarPersonClick(scope, params, refreshToken, onNavigate) },
            onSortClick = { stockFilterOnSortClick(params, refreshToken, onNavigate) },
            onFilterClick = { onFilterClick(scope, params, carType, refreshToken, onNavigate) },
            onSearchTextChange = { text -> stockFilterSearchChange(refreshToken, text) },
            onSearchFocus = { stockFilterOnSearchFocus(onHideDatePickerBoth, lastSubmittedSearch) },
            onSearchSubmit = { text -> stockFilterOnSearchSubmit(refreshToken, lastSubmittedSearch, text) },
            onSearchBlur = { text -> stockFilterOnSearchBlur(lastSubmittedSearch, refreshToken, text) }
        )
        // The shown type is normalised, and the start and end text come from either the plain date
        // fields or the in-use date fields depending on that type.
        StockFilterDateRow(
            dateType = stockFilterResolveDateType(params.dateType),
            startDate = getDisplayStartDate(params),
            endDate = getDisplayEndDate(params),
            onDateTypeClick = { onDateTypeClick(params, onShowLabelPicker, refreshToken) },
            onStartDateClick = {
                openDatePickerBothByField(params, onShowDatePickerBoth, dateType, startDate, endDate, dateFieldIndex, refreshToken, START_DATE_FIELD)
            },
            onEndDateClick = {
                openDatePickerBothByField(params, onShowDatePickerBoth, dateType, startDate, endDate, dateFieldIndex, refreshToken, END_DATE_FIELD)
            }
        )
        // The tag row is left out entirely when no filter differs from its default, so the bar
        // shrinks to two rows.
        if (selectedList.isNotEmpty()) {
            // Tags are addressed by their index in selectedList; the remove handler receives the
            // same list, so index and item stay in step for this composition.
            StockFilterSelectedRow(
                selectedList = selectedList,
                currentLoan = params.loan,
                onRemoveSelectedClick = { index -> stockFilterOnRemoveSelectedClick(selectedList, refreshToken, index) },
                onClearClick = {
                    stockFilterEditParams(refreshToken) { inner -> stockFilterClearSelectedParams(inner) }
                    stockFilterTriggerReload(refreshToken)
                }
            )
        }
    }
}

/**
 * Index values that tell the date picker which of the two boxes was tapped.
 */
private const val START_DATE_FIELD = 0
private const val END_DATE_FIELD = 1
/**
 * Default date type; an unknown or blank params.dateType resolves to this text.
 */
private const val STOCK_DATE_TYPE_GET_CAR = "收车日期"
private const val STOCK_DATE_TYPE_IN_USE = "上牌日期"

/**
 * Order of the two choices offered by the date type picker; stockFilterResolveDateType also
 * accepts only these two.
 */
private val stockDateTypeOptions = listOf(STOCK_DATE_TYPE_GET_CAR, STOCK_DATE_TYPE_IN_USE)

/**
 * Per-type picker format: the default type picks a full day, the in-use type picks only a month,
 * which matches stockFilterIsYearMonthDateType.
 */
internal val stockDateTypeConfigList = listOf(
    DatePickerBothDateTypeConfig(dateType = STOCK_DATE_TYPE_GET_CAR, dateFormat = "yyyy-MM-dd"),
    DatePickerBothDateTypeConfig(dateType = STOCK_DATE_TYPE_IN_USE, dateFormat = "yyyy-MM")
)

private fun stockFilterRefreshToken(stockReload: MutableIntState): Int = stockReload.intValue

private fun stockFilterSearchText(searchValue: MutableState<String>): String = searchValue.value

private fun stockFilterSortLabel(sortLabel: MutableState<String>): String = sortLabel.value

private fun stockFilterAdvancedLabel(advancedLabel: MutableState<String>): String = advancedLabel.value

private fun stockFilterReloadCount(stockReload: MutableIntState): Int = stockReload.intValue

private fun stockFilterSearchOnFocus(searchValue: MutableState<String>): String = searchValue.value

// Bumps the refresh token so the filter bar recomposes
private fun stockFilterRecompose(stockReload: MutableIntState) {
    // Reads then writes the state, so each call changes the value by exactly one and triggers
    // recomposition of readers such as the selected-list key.
    stockReload.intValue = stockFilterRefreshToken(stockReload) + 1
}

/**
 * The keyword-only flag is set before the reload starts so the reload request sees it; passing
 * nothing resets it to false, as every filter-change path does.
 */
internal fun stockFilterTriggerReload(stockReload: MutableIntState, searchOnly: Boolean = false) {
    bookStockBillService.setStockKeywordSearchOnly(searchOnly)
    // Recompose happens before the reload so the tag row already reflects the edited params while
    // loading.
    stockFilterRecompose(stockReload)
    billRefreshService.reloadStock("loading")
}

/**
 * Edits go through the bill service rather than touching params directly; the token bump
 * afterwards makes the tag list rebuild, but no reload is started here.
 */
internal fun stockFilterEditParams(stockReload: MutableIntState, edit: (StockFilterParams) -> Unit) {
    bookStockBillService.editStockParams(edit)
    stockFilterRecompose(stockReload)
}

/**
 * Thin wrapper so every picker route is opened the same way with a route string and a parameter
 * map.
 */
internal fun stockFilterOpenFilterRoute(navigate: (String, Map<String, Any>) -> Unit, route: String, params: Map<String, Any>) {
    navigate(route, params)
}

/**
 * Resets every tag-backed filter to its default, including brandInfo replaced by a new empty
 * object, and returns to page 1; search text and dates are not touched.
 */
private fun stockFilterClearSelectedParams(params: StockFilterParams) {
    params.brand = "全部"
    params.brandInfo = BrandFilterInfo()
    params.carLabels = emptyList()
    params.carports = emptyList()
    params.kaipiaos = emptyList()
    params.getcarPersons = emptyList()
    params.links = emptyList()
    params.items = emptyList()
    params.payAccounts = emptyList()
    params.churus = emptyList()
    params.reports = emptyList()
    params.saletype = ""
    params.loan = emptyList()
    params.hechePersons = emptyList()
    params.getcarChannels = emptyList()
    params.filters = emptyList()
    // Same default text that buildSelectedList treats as "no sort tag" and the sort picker falls
    // back to.
    params.positive = "收车日期从近到远"
    // Page 1 so the next reload starts the list from the top instead of appending to an old page.
    params.pageIndex = 1
}

/**
 * Submitting a keyword clears all other filters first, so a search never combines with earlier tag
 * filters.
 */
private fun stockFilterOnSearchSubmit(stockReload: MutableIntState, searchValue: MutableState<String>, keyword: String) {
    stockFilterEditParams(stockReload) { params ->
        stockFilterClearSelectedParams(params)
        params.search = keyword
    }
    // Recording the submitted text means a later blur with the same text compares equal and does
    // not submit twice.
    searchValue.value = keyword
    // Non-blank keyword reloads in keyword-only mode; a blank one reloads normally, e.g. clearing
    // the box gives a full unfiltered list.
    stockFilterTriggerReload(stockReload, keyword.isNotBlank())
}

private fun stockFilterOnSearchFocus(openKeyboard: () -> Unit, searchValue: MutableState<String>) {
    // Snapshot of the committed search at focus time, the baseline for the blur comparison.
    searchValue.value = bookManagerService.book.stockParams.search
    openKeyboard()
}

private fun stockFilterOnSearchBlur(searchValue: MutableState<String>, stockReload: MutableIntState, keyword: String) {
    // Both keyboard-hidden and blur call this; after the first one submits, searchValue equals the
    // keyword, so the second call does nothing.
    if (keyword != stockFilterSearchOnFocus(searchValue)) {
        stockFilterOnSearchSubmit(stockReload, searchValue, keyword)
    }
}

private fun stockFilterOnRemoveSelectedClick(list: List<StockSelectedItem>, stockReload: MutableIntState, index: Int) {
    // An index past the list end, e.g. a tap after the list changed, returns without editing or
    // reloading.
    val item = list.getOrNull(index) ?: return
    stockFilterEditParams(stockReload) { params ->
        when (item.type) {
            "车库位置" -> params.carports = emptyList()
            "总览关联账本" -> params.links = emptyList()
            "开票过户" -> params.kaipiaos = emptyList()
            "收车人" -> params.getcarPersons = emptyList()
            "出入库状态" -> params.churus = emptyList()
            "合车人" -> params.hechePersons = emptyList()
            "排序方式" -> params.positive = "收车日期从近到远"
            "销售方式" -> {
                params.saletype = ""
                // The loan list belongs to the sale type tag, so removing that tag clears both.
                params.loan = emptyList()
            }
            "车辆品牌" -> {
                params.brand = "全部"
                // Unlike the full clear, the existing brandInfo object is kept and its four fields
                // are blanked in place.
                params.brandInfo.brand = ""
                params.brandInfo.carBrandId = ""
                params.brandInfo.series = ""
                params.brandInfo.carSeriesId = ""
            }
            "车辆标签" -> params.carLabels = emptyList()
            "收车渠道" -> params.getcarChannels = emptyList()
            "收支账户" -> params.payAccounts = emptyList()
            "收支项目" -> params.items = emptyList()
            "检测报告" -> params.reports = emptyList()
            "筛选" -> params.filters = emptyList()
        }
        // Runs for every tag type, including any type not listed above, so removal always restarts
        // from page 1.
        params.pageIndex = 1
    }
    stockFilterTriggerReload(stockReload)
}

private fun stockFilterOnGetcarPersonClick(scope: CoroutineScope, params: StockFilterParams, stockReload: MutableIntState, navigate: (String, Map<String, Any>) -> Unit) {
    // Launched on the composition scope; the picker only opens after the person list loads.
    scope.launch {
        Uni.showLoading(timeout = 5000L)
        // The load runs on the IO dispatcher and its result becomes itemList; failure shows a
        // toast and ends the coroutine without opening the picker.
        val itemList = try {
            withContext(Dispatchers.IO) {
                loadGetcarPersonList()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine normally instead of being reported
            // as a load failure by the next catch.
            throw error
        } catch (error: Exception) {
            Uni.showFailToast("加载失败，请重试")
            return@launch
        } finally {
            // Runs on success, failure and cancellation, so the loading indicator started above
            // never stays up.
            Uni.hideLoading()
        }
        // The millisecond timestamp makes each opening use a new event name, so an answer cannot
        // reach a listener from an earlier opening.
        val callbackId = "stock_getcarPersons_cb_${System.currentTimeMillis()}"
        // The listener removes itself after the first result
        var eventName = ""
        eventName = EventUtil.on(callbackId) {
            // The picker's answer is converted leniently; entries without a name are dropped, so
            // an empty answer clears the person filter.
            val selected = stockFilterToPersonFilterRefList(it)
            stockFilterEditParams(stockReload) { inner ->
                inner.getcarPersons = selected
                inner.pageIndex = 1
            }
            stockFilterTriggerReload(stockReload)
            EventUtil.off(callbackId, eventName)
        }
        stockFilterOpenFilterRoute(
            navigate,
            "pages/book/common/muti_contact/muti_contact",
            mapOf(
                "title" to "选择收车人",
                "itemList" to itemList.map { person -> person.toMapValue() },
                "curList" to params.getcarPersons.map { person -> person.toMapValue() },
                "callbackId" to callbackId,
                "bookId" to bookManagerService.currentBookId
            )
        )
    }
}

private fun stockFilterOnSortClick(params: StockFilterParams, stockReload: MutableIntState, navigate: (String, Map<String, Any>) -> Unit) {
    // Same one-shot callback pattern as the person picker, keyed by the current time.
    val callbackId = "stock_sort_cb_${System.currentTimeMillis()}"
    // The listener removes itself after the first result
    var eventName = ""
    eventName = EventUtil.on(callbackId) {
        // A null or blank answer leaves the sort unchanged and starts no reload, but the listener
        // is still removed below.
        val value = it?.toString() ?: ""
        if (value.isNotBlank()) {
            stockFilterEditParams(stockReload) { inner ->
                inner.positive = value
                inner.pageIndex = 1
            }
            stockFilterTriggerReload(stockReload)
        }
        EventUtil.off(callbackId, eventName)
    }
    // Sort choices come from the bill service's stock condition, not from this file.
    val stockCondition = bookStockBillService.getStockCondition()
    stockFilterOpenFilterRoute(
        navigate,
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "排序方式",
            "list" to stockCondition.positive,
            "value" to params.positive.ifBlank { "收车日期从近到远" },
            "callbackId" to callbackId
        )
    )
}

fun stockFilterDatePickerConfirm(
    params: StockFilterParams,
    value1: MutableState<String>,
    value2: MutableState<String>,
    datePickerVersion: MutableIntState,
    datePickerResetKey: MutableIntState,
    result: DatePickerBothResult
) {
    // Forwards every argument unchanged.
    onDatePickerBothConfirm(params, value1, value2, datePickerVersion, datePickerResetKey, result)
}

// Dismissing the date picker needs no action.
fun stockFilterDatePickerDismiss() {
}

fun stockFilterSearchChange(state: MutableIntState, searchText: String) {
    // The text goes straight into the shared stock params rather than a local copy;
    // stockFilterRecompose(state) follows so the UI picks up the change.
    bookManagerService.book.stockParams.search = searchText;
    // Only the token is bumped; no reload starts until the text is submitted or the box loses
    // focus with a changed value.
    stockFilterRecompose(state)
}

@Composable
private fun StockFilterTopRow(
    searchText: String,
    onGetcarPersonClick: () -> Unit,
    onSortClick: () -> Unit,
    onFilterClick: () -> Unit,
    onSearchTextChange: (String) -> Unit,
    onSearchFocus: () -> Unit,
    onSearchSubmit: (String) -> Unit,
    onSearchBlur: (String) -> Unit
) {
    // Fixed 35dp white bar: the three buttons take their natural width and the search box takes
    // the rest through weight(1f).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(35.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // First button is flush with the left edge, so only its right corners round when
            // pressed.
            StockFilterButton(
                text = "收车人",
                modifier = Modifier.padding(start = 10.dp, end = 5.dp),
                pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onGetcarPersonClick
            )
            StockFilterButton(
                text = "排序",
                modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                pressedShape = RoundedCornerShape(3.dp),
                onClick = onSortClick
            )
            StockFilterButton(
                text = "筛选",
                modifier = Modifier.padding(start = 5.dp, end = 5.dp),
                pressedShape = RoundedCornerShape(3.dp),
                onClick = onFilterClick
            )
        }
        // onSearchBlur is wired to both keyboard hiding and losing focus; the change check inside
        // the handler keeps this from submitting twice.
        SearchInputBar(
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 10.dp),
            placeholder = "搜索库存",
            text = searchText,
            onTextChange = onSearchTextChange,
            onTextFocus = onSearchFocus,
            onTextSubmit = onSearchSubmit,
            onKeyboardHidden = onSearchBlur,
            onTextBlur = onSearchBlur
        )
    }
}

// Date row: the date type button, then the start and end date boxes separated by "-".
@Composable
private fun StockFilterDateRow(
    dateType: String,
    startDate: String,
    endDate: String,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    // 40dp white row; the two date boxes share the space after the type button equally through
    // weight(1f) each.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Positional arguments are text, modifier, 10dp start padding, 5dp end padding, and a
        // shape rounding only the top-end and bottom-end corners.
        StockFilterButton(
            dateType, Modifier, 10.dp, 5.dp,
            RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp), onDateTypeClick
        )
        Row(
            Modifier
                .weight(1f)
                .padding(end = 10.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            StockDateBox(startDate, Modifier.weight(1f), onStartDateClick)
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.5.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )
            StockDateBox(endDate, Modifier.weight(1f), onEndDateClick)
        }
    }

}

// This part of the file holds the stock filter's selected-items row: a scrolling list of
// selected tags, a spacer and a clear button. Members it uses that other parts declare:
//   @Composable private fun StockSelectedTag(s: String, function: () -> Unit)
//   @Composable private fun Modifier.clickablePressed(color: Color, shape: RoundedCornerShape = ..., function: () -> Unit): Modifier
//   private fun getSelectedText(item: StockSelectedItem, currentLoan: List<String>): String
@Composable
private fun StockFilterSelectedRow(
    selectedList: List<StockSelectedItem>,
    currentLoan: List<String>,
    onRemoveSelectedClick: (index: Int) -> Unit,
    onClearClick: () -> Unit
) {
    // 30dp grey strip; clip with a zero radius does not change the shape.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(30.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
            .clip(RoundedCornerShape(0.dp)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tags scroll horizontally inside the weighted part, so the clear box at the end stays
        // fixed and always visible.
        Row(
            modifier = Modifier.weight(1f)
                .horizontalScroll(
                    rememberScrollState()
                ), verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tag passes its own index, which stockFilterOnRemoveSelectedClick uses to find
            // the tag again.
            selectedList.forEachIndexed { index, selected ->
                val s = getSelectedText(selected, currentLoan)
                StockSelectedTag(s) { onRemoveSelectedClick(index) }
            }
            // Trailing room after the last tag, the same width as the clear box.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // Clear box; clickablePressed draws its pressed colour with the default 3dp corners.
        Box(
            modifier = Modifier.size(30.dp).clickablePressed(
                colorResource(R.color.color_F0F0F0),
                onClick = onClearClick
            ),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

@Composable
private fun StockFilterButton(
    text: String,
    modifier: Modifier = Modifier,
    contentStartPadding: Dp = 0.dp,
    contentEndPadding: Dp = 0.dp,
    pressedShape: RoundedCornerShape = RoundedCornerShape(0.dp),
    onClick: () -> Unit,
) {
    //全部 下拉
    Row(
        modifier = modifier
            .height(35.dp)
            .clip(pressedShape)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = pressedShape,
                onClick = onClick
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        //标题
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
        //下拉箭头
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(
                color = colorResource(id = R.color.color_333333)
            )
        )
    }
}

@Composable
private fun StockDateBox(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    //日期选择
    Row(
        modifier = modifier
            .height(30.dp)
            .background(
                color = colorResource(id = R.color.color_FFFFFF),
                shape = RoundedCornerShape(4.dp)
            )
            .border(
                width = 0.5.dp,
                color = colorResource(id = R.color.color_F0F0F0),
                shape = RoundedCornerShape(4.dp)
            )
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(4.dp),
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        //标题
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        //下拉箭头
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(
                color = colorResource(id = R.color.color_333333)
            )
        )
    }
}

@Composable
private fun StockSelectedTag(text: String, onClick: () -> Unit) {
    // The first padding is a gap outside the white background; the second is inside the clickable
    // area, so its 10dp on each side is part of the tap target. Width is capped at 220dp, and the
    // text ellipsises beyond that.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .widthIn(max = 220.dp)
            .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                onClick = onClick
            )
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            fontSize = getDisplayService().getFontSize(11f).sp,
            color = colorResource(id = R.color.color_000000),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp)
        )
    }
}

@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    // Remembered so the same source survives recomposition; collectIsPressedAsState needs that to
    // track a press that is still in progress.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A tap can finish before a press frame is drawn, so this flag gives every tap a visible
    // pressed state.
    var showTapFeedback by remember { mutableStateOf(false) }
    // Pressed colour while the finger is down or during the short feedback window, otherwise the
    // caller's normal colour.
    val backgroundColor = if (isPressed || showTapFeedback) {
        colorResource(id = R.color.color_pressed)
    } else {
        normalColor
    }
    // Keep the pressed color visible briefly after a quick tap.
    LaunchedEffect(showTapFeedback) {
        if (showTapFeedback) {
            delay(100)
            showTapFeedback = false
        }
    }
    // indication null turns off the default ripple, leaving the background colour as the only
    // press feedback.
    return this
        .background(backgroundColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                showTapFeedback = true
                onClick()
            }
        )
}

/**
 * One tag per non-default filter, in this fixed order, which is also the left-to-right order
 * shown.
 */
private fun buildSelectedList(params: StockFilterParams): List<StockSelectedItem> {
    return buildList {
        // The default sort text and a blank sort both count as no sort tag, matching the reset
        // value used elsewhere.
        if (params.positive.isNotBlank() && params.positive != "收车日期从近到远") add(StockSelectedItem("排序方式", params.positive))
        if (params.getcarPersons.isNotEmpty()) add(StockSelectedItem("收车人", params.getcarPersons))
        if (params.hechePersons.isNotEmpty()) add(StockSelectedItem("合车人", params.hechePersons))
        // Only the brand name decides the tag; brandInfo is cleared alongside it on removal.
        if (params.brand.isNotBlank() && params.brand != "全部") add(StockSelectedItem("车辆品牌", params.brand))
        if (params.getcarChannels.isNotEmpty()) add(StockSelectedItem("收车渠道", params.getcarChannels))
        if (params.carLabels.isNotEmpty()) add(StockSelectedItem("车辆标签", params.carLabels))
        if (params.carports.isNotEmpty()) add(StockSelectedItem("车库位置", params.carports))
        if (params.payAccounts.isNotEmpty()) add(StockSelectedItem("收支账户", params.payAccounts))
        if (params.saletype.isNotBlank()) add(StockSelectedItem("销售方式", params.saletype))
        if (params.churus.isNotEmpty()) add(StockSelectedItem("出入库状态", params.churus))
        if (params.items.isNotEmpty()) add(StockSelectedItem("收支项目", params.items))
        if (params.reports.isNotEmpty()) add(StockSelectedItem("检测报告", params.reports))
        if (params.links.isNotEmpty()) add(StockSelectedItem("总览关联账本", params.links))
        if (params.kaipiaos.isNotEmpty()) add(StockSelectedItem("开票过户", params.kaipiaos))
        if (params.filters.isNotEmpty()) add(StockSelectedItem("筛选", params.filters))
    }
}

/**
 * Same text as STOCK_DATE_TYPE_GET_CAR, so values from either constant compare equal.
 */
private const val DATE_TYPE_IN_DATE = "收车日期"

private const val DATE_TYPE_IN_USE_DATE = "上牌日期"


private fun getSelectedText(
    item: StockSelectedItem,
    currentLoan: List<String>,
): String {
    // The value is whatever buildSelectedList stored, a string, a list or filter refs, so each
    // branch converts it leniently.
    val value = item.value
    val text =
        when {
            item.type == "收车人" || item.type == "合车人" ->
                stockFilterToPersonFilterRefList(value).joinToString("、") { it.name }
            item.type == "总览关联账本" ->
                stockFilterToLinkBookFilterRefList(value).joinToString("、") { it.name }
            item.type == "收支项目" ->
                // Drops the first two characters of each entry longer than two characters.
                stockFilterAsStringList(value).joinToString("、") {
                    // For example a five-character entry shows its last three characters, while an
                    // entry of two characters or fewer is shown whole.
                    if (it.length > 2) it.substring(2) else it
                }
            else ->
                when (value) {
                    is List<*> -> value.joinToString("、") { it?.toString().orEmpty().replace("只显示", "") }
                    else -> value?.toString().orEmpty().replace("只显示", "")
                }
        }
    // A sale type of "贷款" with loan values appends them after a space, e.g. loans A and B give "贷款
    // A、B"; with no loan values, only the sale type is shown.
    return if (item.type == "销售方式" && text == "贷款" && currentLoan.isNotEmpty()) {
        "$text ${currentLoan.joinToString("、")}"
    } else {
        text
    }
}

internal fun stockFilterResolveDateType(sourceDateType: String): String {
    val normalized = sourceDateType.trim()
    // Exact match after trimming, so " 上牌日期 " resolves to the in-use type, while blank or unknown
    // text falls back to the default type.
    return stockDateTypeOptions.firstOrNull { it == normalized } ?: DATE_TYPE_IN_DATE
}

/**
 * In-use types read startInuseDate; every other value, including unknown ones, reads startDate.
 */
internal fun getDisplayStartDate(params: StockFilterParams): String =
    if (stockFilterResolveDateType(params.dateType) == DATE_TYPE_IN_USE_DATE) {
        params.startInuseDate
    } else {
        params.startDate
    }

/**
 * Same choice as the start date, so both boxes always show the same kind of date.
 */
internal fun getDisplayEndDate(params: StockFilterParams): String =
    if (stockFilterResolveDateType(params.dateType) == DATE_TYPE_IN_USE_DATE) {
        params.endInuseDate
    } else {
        params.endDate
    }

internal fun stockFilterResolveDateTextForPicker(
    sourceDateText: String,
    fallbackDateText: String,
): String {
    // Slashes become dashes so that both separators are handled the same way below.
    val normalized = sourceDateText.trim().replace("/", "-")
    if (normalized.isEmpty()) {
        return fallbackDateText
    }
    // Text containing four dashes in a row is treated like empty and replaced by the fallback.
    if (normalized.contains("----")) {
        return fallbackDateText
    }
    return normalized
}

/**
 * Only the in-use type works in months; every other type works in full days.
 */
internal fun stockFilterIsYearMonthDateType(dateType: String): Boolean = dateType == DATE_TYPE_IN_USE_DATE

internal fun stockFilterToYearMonthText(dateText: String): String {
    val normalized = dateText.trim().replace("/", "-")
    // Text shorter than 7 characters is returned as is; longer text such as a 10-character
    // yyyy-MM-dd keeps its first 7, the yyyy-MM part.
    if (normalized.length < 7) {
        return normalized
    }
    return normalized.substring(0, 7)
}

internal fun stockFilterGetComparableDateText(
    dateText: String,
    dateType: String,
): String {
    val normalized = dateText.trim().replace("/", "-")
    // Month-only dates get "-01" added, so a yyyy-MM value becomes yyyy-MM-01 and can be handled
    // like a full day; other types keep the normalised text.
    return if (stockFilterIsYearMonthDateType(dateType)) "${stockFilterToYearMonthText(normalized)}-01" else normalized
}

/**
 * For the month type, the base is turned into a full day, the start of DateUtils.getMonthSEDate is
 * taken, and getDateYearMonth reduces it back to a month; other types pass baseDateText to
 * getMonthSEDate as given.
 */
internal fun stockFilterBuildRangeStartDateByType(
    baseDateText: String,
    dateType: String,
): String =
    if (stockFilterIsYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils
                .getMonthSEDate(
                    stockFilterGetComparableDateText(baseDateText, dateType),
                ).start,
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).start
    }

/**
 * Mirror of the start builder, using the end value of DateUtils.getMonthSEDate.
 */
internal fun stockFilterBuildRangeEndDateByType(
    baseDateText: String,
    dateType: String,
): String =
    if (stockFilterIsYearMonthDateType(dateType)) {
        DateUtils.getDateYearMonth(
            DateUtils
                .getMonthSEDate(
                    stockFilterGetComparableDateText(baseDateText, dateType),
                ).end,
        )
    } else {
        DateUtils.getMonthSEDate(baseDateText).end
    }

/**
 * Key names match what toPersonFilterRefOrNull reads, but reading back keeps only name and userId.
 */
private fun toMapValue(ref: PersonFilterRef): Map<String, Any?> {
    return mapOf(
        "name" to ref.name,
        "userId" to ref.userId,
        "portrait" to ref.portrait,
        "noMember" to ref.noMember,
        "remarks" to ref.remarks,
        "overview" to ref.overview,
    )
}

/**
 * Keys match toLinkBookFilterRefOrNull, so a round trip keeps both fields.
 */
private fun toMapValue(ref: LinkBookFilterRef): Map<String, Any?> {
    return mapOf(
        "bookId" to ref.bookId,
        "name" to ref.name,
    )
}

/**
 * Keys match stockFilterToBrandFilterInfo, so a round trip keeps all four fields.
 */
private fun toMapValue(ref: BrandFilterInfo): Map<String, Any?> {
    return mapOf(
        "brand" to ref.brand,
        "carBrandId" to ref.carBrandId,
        "series" to ref.series,
        "carSeriesId" to ref.carSeriesId,
    )
}

internal fun stockFilterAsMap(value: Any?): Map<String, Any?>? {
    if (value is Map<*, *>) {
        // Unchecked: a map whose keys are not strings passes this cast, and lookups by string key
        // then return null.
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }
    if (value is JSONObject) {
        return value.toMap()
    }
    if (value is String) {
        // A string is parsed as a JSON object; malformed text or a JSON array string gives null
        // instead of throwing.
        return runCatching { JSONObject(value).toMap() }.getOrNull()
    }
    return null
}

/**
 * Blank and null entries are dropped, so a list holding "a", "" and null becomes just "a"; a
 * single non-blank string becomes a one-item list, and anything else becomes empty.
 */
internal fun stockFilterAsStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> ->
            value.mapNotNull { item ->
                item?.toString()?.takeIf { it.isNotBlank() }
            }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index ->
                val item = value.opt(index)
                item?.toString()?.takeIf { it.isNotBlank() }
            }
        }
        is String ->
            if (value.isBlank()) {
                emptyList()
            } else {
                listOf(value)
            }
        else -> emptyList()
    }
}

/**
 * Each element goes through toPersonFilterRefOrNull, and any it rejects is left out; a lone string
 * or map is not a list, so it gives an empty list.
 */
internal fun stockFilterToPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> ->
            value.mapNotNull { item ->
                toPersonFilterRefOrNull(item)
            }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index ->
                toPersonFilterRefOrNull(value.opt(index))
            }
        }
        else -> emptyList()
    }
}

private fun toPersonFilterRefOrNull(value: Any?): PersonFilterRef? {
    if (value is PersonFilterRef) {
        return value
    }
    // Maps, JSON objects and JSON object strings are accepted; anything else is rejected.
    val map = stockFilterAsMap(value) ?: return null
    val name = map["name"]?.toString().orEmpty()
    // A person with a blank or missing name is dropped rather than kept as an empty tag.
    if (name.isBlank()) {
        return null
    }
    return PersonFilterRef(
        name = name,
        userId = asLong(map["userId"]),
    )
}

/**
 * Same lenient element handling as the person list, applied to linked books.
 */
internal fun stockFilterToLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> ->
            value.mapNotNull { item ->
                toLinkBookFilterRefOrNull(item)
            }
        is JSONArray -> {
            (0 until value.length()).mapNotNull { index ->
                toLinkBookFilterRefOrNull(value.opt(index))
            }
        }
        else -> emptyList()
    }
}

private fun toLinkBookFilterRefOrNull(value: Any?): LinkBookFilterRef? {
    if (value is LinkBookFilterRef) {
        return value
    }
    val map = stockFilterAsMap(value) ?: return null
    val bookName = map["name"]?.toString().orEmpty()
    // Books are kept only when they have a non-blank name, while bookId falls back to 0.
    if (bookName.isBlank()) {
        return null
    }
    return LinkBookFilterRef(
        bookId = asLong(map["bookId"]),
        name = bookName,
    )
}

/**
 * Unlike the list converters, a map with missing keys still produces an info with empty strings;
 * only a value that cannot become a map gives null.
 */
internal fun stockFilterToBrandFilterInfo(value: Any?): BrandFilterInfo? {
    if (value is BrandFilterInfo) {
        return value
    }
    val map = stockFilterAsMap(value) ?: return null
    return BrandFilterInfo(
        brand = map["brand"]?.toString().orEmpty(),
        carBrandId = map["carBrandId"]?.toString().orEmpty(),
        series = map["series"]?.toString().orEmpty(),
        carSeriesId = map["carSeriesId"]?.toString().orEmpty(),
    )
}

/**
 * Nested objects and arrays are converted recursively, and JSONObject.NULL becomes a real null, so
 * callers only ever see Kotlin maps, lists and plain values.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        result[key] =
            when (val item = opt(key)) {
                JSONObject.NULL -> null
                is JSONObject -> item.toMap()
                is JSONArray -> item.toListValue()
                else -> item
            }
    }
    return result
}

/**
 * Same conversion as toMap for array elements, keeping their order and positions, including nulls.
 */
private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index ->
        when (val item = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }

/**
 * Numbers are truncated by toLong, so 3.9 gives 3; a numeric string such as "12" parses to 12;
 * other strings, null and any other type give defaultValue, 0 unless one is passed.
 */
private fun asLong(
    value: Any?,
    defaultValue: Long = 0L,
): Long =
    when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
