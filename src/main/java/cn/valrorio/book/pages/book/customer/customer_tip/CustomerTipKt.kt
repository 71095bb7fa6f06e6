/*
 * Builds a three-tab customer reminder screen. Route params are parsed into a route state. A page
 * state, fetched from the store by user id and book id, picks the starting tab and holds each
 * tab's list and filter state. A horizontal pager hosts Success on tab 0 and My on tabs 1 and 2.
 * All three tabs share one date-range picker overlay, driven by the nullable datePickerRequest.
 * Before a tab navigates to a child page it records the current tab in the page state. Exiting
 * clears that stored state and then calls onBack.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.customer.customer.components.my.MyDateRangeResult
import cn.valrorio.book.pages.book.customer.customer.components.my.My
import cn.valrorio.book.pages.book.customer.customer.components.my.MyPersonInfo
import cn.valrorio.book.pages.book.customer.customer.components.success.SuccessDateRangeResult
import cn.valrorio.book.pages.book.customer.customer.components.success.Success
import cn.valrorio.book.pages.book.customer.customer.components.success.SuccessPersonInfo
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point with the same signature as the full page; it only forwards every argument to
 * CashbookCustomerCustomerTipCustomerTipPage.
 */
@Composable
fun CustomerTip(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerCustomerTipCustomerTipPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * A second alias that forwards unchanged to the same page composable, so either name renders an
 * identical screen.
 */
@Composable
fun CustomerTipCustomerTipPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCustomerCustomerTipCustomerTipPage(
        params = params,
        modifier = modifier,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * Wires the route state, the stored page state, the pager, the tab bar and the date picker overlay
 * together; every tab callback below reads the currentTab, pageState and routeState values
 * captured here.
 */
@Composable
fun CashbookCustomerCustomerTipCustomerTipPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so the route is parsed again only when a different params map arrives, not
    // on every recomposition.
    val routeState = remember(params) { params.toCustomerTipRouteState() }
    val currentUserId = userService.getUser().userId
    // Keyed on user id and book id, so opening another book or logging in as another user fetches
    // a different page state instead of reusing this one.
    val pageState = remember(currentUserId, routeState.bookId) {
        CustomerTipPageStateStore.get(currentUserId, routeState.bookId)
    }
    // The stored page state decides which tab to reopen when coming back from a child page.
    val initialTab = remember(routeState, pageState) { pageState.consume(routeState.index) }
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets effects and long-lived lambdas call the newest onBack and
    // onNavigate without restarting when the caller passes new lambdas.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    // The page count comes from customerTipTabs, so adding a tab there also grows the pager; the
    // pager starts on the tab chosen by the stored page state.
    val pagerState = rememberPagerState(initialPage = initialTab) { customerTipTabs.size }
    // Tab bar selection kept apart from the pager so a click can highlight a tab before the scroll
    // animation ends; it resets whenever initialTab changes.
    var currentTab by remember(initialTab) { mutableIntStateOf(initialTab) }
    // Null means the picker is hidden; a non-null request both shows the overlay and carries its
    // inputs and confirm callback.
    var datePickerRequest by remember { mutableStateOf<CustomerTipDatePickerRequest?>(null) }

    // Runs on first composition and again if validity or initialTab changes; an invalid route
    // shows a failure toast and leaves through onBack directly, without the store clearing that
    // exitPage performs.
    LaunchedEffect(routeState.valid, initialTab) {
        if (!routeState.valid) {
            Uni.showFailToast("页面参数异常")
            currentOnBack.value()
            return@LaunchedEffect
        }
        currentTab = initialTab
        // scrollToPage jumps without animation, so a restored tab appears already selected instead
        // of sliding into view.
        pagerState.scrollToPage(initialTab)
    }

    // Copies the pager's current page back into currentTab so that swiping also moves the tab bar
    // highlight and the tabs' active flags.
    LaunchedEffect(pagerState.currentPage) {
        currentTab = pagerState.currentPage
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "客户提醒",
                onBackClick = {
                    exitPage(currentUserId, routeState, currentOnBack)
                }
            )

            // onTabClick builds a handler from the scope and pager, and the handler is invoked at
            // once with the clicked index.
            CustomerTipTabBar(
                currentTab = currentTab,
                onTabClick = { index ->
                    onTabClick(scope, pagerState) { nextTab ->
                        currentTab = nextTab
                    }.invoke(index)
                }
            )

            // beyondViewportPageCount equals the tab count, so every tab stays composed off screen
            // and keeps its list state while another tab is shown.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0)),
                beyondViewportPageCount = customerTipTabs.size
            ) { page ->
                val tabItem = customerTipTabs.getOrNull(page) ?: return@HorizontalPager
                // Keying by tab index and name gives each tab a stable identity inside the pager.
                key("customer_tip_${tabItem.index}_${tabItem.name}") {
                    Box(modifier = Modifier.fillMaxSize()) {
                        when (page) {
                            TAB_AFTER_SALE -> {
                                // Route filters (sale persons, date type, dates) reach Success
                                // only when the route's index is the after-sale tab; otherwise
                                // null is passed so the tab uses its own defaults or the preserved
                                // filter state.
                                Success(
                                    selected = currentTab == TAB_AFTER_SALE,
                                    bookId = routeState.bookId,
                                    initialSalePersons = if (routeState.index == TAB_AFTER_SALE) routeState.salePersons else null,
                                    initialDateType = if (routeState.index == TAB_AFTER_SALE) routeState.dateType else null,
                                    initialStartDate = if (routeState.index == TAB_AFTER_SALE) routeState.startDate else null,
                                    initialEndDate = if (routeState.index == TAB_AFTER_SALE) routeState.endDate else null,
                                    tipMode = true,
                                    preserveFilterState = true,
                                    filterStateTabType = FILTER_STATE_AFTER_SALE,
                                    listUiState = pageState.afterSaleListUiState,
                                    modifier = Modifier.fillMaxSize(),
                                    onBack = {
                                        exitPage(currentUserId, routeState, currentOnBack)
                                    },
                                    onNavigate = { route, navigateParams ->
                                        navigateFromCurrentTab(pageState, currentTab, currentOnNavigate, route, navigateParams)
                                    },
                                    onOpenDateRange = { current, onConfirm ->
                                        openDatePicker(
                                            datePickerRequest = { datePickerRequest = it },
                                            dateTypeOptions = SUCCESS_DATE_TYPE_OPTIONS,
                                            dateType = current.dateType,
                                            startDate = current.startDate,
                                            endDate = current.endDate,
                                            activeDateField = current.activeDateField,
                                            onConfirm = { result -> onConfirm(SuccessDateRangeResult(result.dateType, result.startDate, result.endDate)) }
                                        )
                                    }
                                )
                            }

                            TAB_FOLLOW -> {
                                // The follow tab; it shares the My composable with the order tab
                                // and differs only by tipType, title, filter index and the
                                // page-state slots it reads.
                                My(
                                    isActive = currentTab == TAB_FOLLOW,
                                    bookId = routeState.bookId,
                                    initialFollowPerson = if (routeState.index == TAB_FOLLOW) routeState.followPerson else null,
                                    followCustomerTip = true,
                                    followCustomerTipIndex = FILTER_STATE_FOLLOW,
                                    tipType = "alarm",
                                    title = "跟进客户",
                                    pageState = pageState.followPageState,
                                    uiState = pageState.followListUiState,
                                    modifier = Modifier.fillMaxSize(),
                                    onBack = {
                                        exitPage(currentUserId, routeState, currentOnBack)
                                    },
                                    onNavigate = { route, navigateParams ->
                                        navigateFromCurrentTab(pageState, currentTab, currentOnNavigate, route, navigateParams)
                                    },
                                    onDatePickerClick = { current, onConfirm ->
                                        openDatePicker(
                                            datePickerRequest = { datePickerRequest = it },
                                            dateTypeOptions = MY_DATE_TYPE_OPTIONS,
                                            dateType = current.dateType,
                                            startDate = current.startDate,
                                            endDate = current.endDate,
                                            activeDateField = current.activeDateField,
                                            onConfirm = { result -> onConfirm(MyDateRangeResult(result.dateType, result.startDate, result.endDate)) }
                                        )
                                    }
                                )
                            }

                            TAB_ORDER -> {
                                // The order tab reuses My with tipType "order", FILTER_STATE_ORDER
                                // and its own page and list state, so the two My tabs never share
                                // filters or scroll position.
                                My(
                                    isActive = currentTab == TAB_ORDER,
                                    bookId = routeState.bookId,
                                    initialFollowPerson = if (routeState.index == TAB_ORDER) routeState.followPerson else null,
                                    followCustomerTip = true,
                                    followCustomerTipIndex = FILTER_STATE_ORDER,
                                    tipType = "order",
                                    title = "预约客户",
                                    pageState = pageState.orderPageState,
                                    uiState = pageState.orderListUiState,
                                    modifier = Modifier.fillMaxSize(),
                                    onBack = {
                                        exitPage(currentUserId, routeState, currentOnBack)
                                    },
                                    onNavigate = { route, navigateParams ->
                                        navigateFromCurrentTab(pageState, currentTab, currentOnNavigate, route, navigateParams)
                                    },
                                    onDatePickerClick = { current, onConfirm ->
                                        openDatePicker(
                                            datePickerRequest = { datePickerRequest = it },
                                            dateTypeOptions = MY_DATE_TYPE_OPTIONS,
                                            dateType = current.dateType,
                                            startDate = current.startDate,
                                            endDate = current.endDate,
                                            activeDateField = current.activeDateField,
                                            onConfirm = { result -> onConfirm(MyDateRangeResult(result.dateType, result.startDate, result.endDate)) }
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Drawn after the Column inside the same Box, so the picker sits on top of the whole page
        // while a request is pending.
        datePickerRequest?.let { request ->
            val dateTypeConfig = request.dateTypeOptions.map {
                // Every date type option gets the same day-level pattern, matching the ISO strings
                // built in createCustomerTipDatePickerRequest.
                DatePickerBothDateTypeConfig(it, "yyyy-MM-dd")
            }
            // The selectable years run from 1999 through next year, computed from the device clock
            // each time the picker composes.
            DatePickerBoth(
                dateTypeOptions = request.dateTypeOptions,
                dateTypeConfigList = dateTypeConfig,
                dateType = request.dateType,
                startYear = 1999,
                endYear = LocalDate.now().year + 1,
                initialStartDate = request.startDate,
                initialEndDate = request.endDate,
                initialActiveDateField = request.activeDateField,
                onConfirm = request.onConfirm,
                onHide = {
                    datePickerRequest = null
                }
            )
        }
    }
}

/**
 * Returns a click handler that ignores indices outside customerTipTabs; a valid index updates the
 * highlight at once and then animates the pager in the given scope, after which the currentPage
 * effect writes the same value again.
 */
private fun onTabClick(scope: CoroutineScope, pagerState: PagerState, currentTab: (Int) -> Unit): (Int) -> Unit {
    return { index ->
        if (index in customerTipTabs.indices) {
            currentTab(index)
            scope.launch {
                pagerState.animateScrollToPage(index)
            }
        }
    }
}

/**
 * Hides the soft keyboard first so it does not cover the picker, then publishes a normalized
 * request through the setter the caller passed in.
 */
private fun openDatePicker(
    datePickerRequest: (CustomerTipDatePickerRequest?) -> Unit,
    dateTypeOptions: List<String>,
    dateType: String,
    startDate: String,
    endDate: String,
    activeDateField: Int,
    onConfirm: (DatePickerBothResult) -> Unit
) {
    Uni.hideKeyboard()
    datePickerRequest(
        createCustomerTipDatePickerRequest(
            dateTypeOptions = dateTypeOptions,
            dateType = dateType,
            startDate = startDate,
            endDate = endDate,
            activeDateField = activeDateField,
            onConfirm = onConfirm
        )
    )
}

/**
 * Marks the current tab in the page state before navigating, so that the state already holds it
 * when the page is rebuilt on return; calling onNavigate first would miss that mark.
 */
private fun navigateFromCurrentTab(
    pageState: CustomerTipPageState,
    currentTab: Int,
    onNavigate: State<(String, Map<String, Any?>) -> Unit>,
    route: String,
    params: Map<String, Any?>
) {
    pageState.markChildNavigation(currentTab)
    onNavigate.value(route, params)
}

/**
 * Shared exit path: removes the stored page state for this user and book before calling the latest
 * onBack, so later entries do not get this page's saved tab and lists.
 */
internal fun exitPage(
    currentUserId: Long,
    routeState: CustomerTipRouteState,
    currentOnBack: State<() -> Unit>
) {
    CustomerTipPageStateStore.clear(currentUserId, routeState.bookId)
    currentOnBack.value()
}

@Composable
private fun CustomerTipTabBar(
    currentTab: Int,
    onTabClick: (Int) -> Unit
) {
    // A fixed-height white row of 100dp cells aligned to the start; it does not scroll.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        customerTipTabs.forEach { tab ->
            CustomerTipTabCell(
                tab = tab,
                selected = currentTab == tab.index,
                onClick = { onTabClick(tab.index) },
                modifier = Modifier.width(100.dp)
            )
        }
    }
}

@Composable
private fun CustomerTipTabCell(
    tab: CustomerTipTab,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole 44dp cell is clickable, not just the label text.
    Column(
        modifier = modifier
            .height(44.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = tab.name,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_606060),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
        // Underline indicator: in the selected color when active, otherwise in color_FFFFFF, the
        // same resource as the bar background, so the slot keeps its height and the layout does
        // not shift.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .width(36.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    colorResource(
                        if (selected) R.color.color_C40000 else R.color.color_FFFFFF
                    )
                )
        )
    }
}

/**
 * Parses loosely typed route params into a CustomerTipRouteState. For example, {"data":
 * "{\"index\":5,\"bookId\":\"12\"}"} parses the JSON string and gives index 2 and bookId 12.
 */
private fun Map<String, Any?>.toCustomerTipRouteState(): CustomerTipRouteState {
    // Route params may be nested under "data"; an unreadable "data" value marks the route as invalid.
    val data = this["data"]
    val params = if (data != null) data.asMap() ?: return CustomerTipRouteState(valid = false) else this
    // followPersonInfo may be a map, a JSONObject or a JSON string; anything else gives null and
    // the flat followId path is tried next.
    val followPersonInfo = params["followPersonInfo"].asMap()
    val followPerson = when {
        // Nested person fields fall back to the top-level followId and followPerson values when
        // the nested ones are missing.
        followPersonInfo != null -> MyPersonInfo(
            userId = followPersonInfo["userId"].asLong(params["followId"].asLong()),
            name = followPersonInfo["name"].asString(params["followPerson"].asString()),
            portrait = followPersonInfo["portrait"].asString()
        )
        // Only the presence of the followId key matters here; a value that cannot be read still
        // yields a person with userId 0.
        params.containsKey("followId") -> MyPersonInfo(
            userId = params["followId"].asLong(),
            name = params["followPerson"].asString(),
            portrait = ""
        )
        else -> null
    }
    // Three outcomes: a list (possibly empty) when the route names sale persons, an empty list
    // when salePersonId is zero or negative, and null when neither key is present.
    val salePersons = when {
        // List entries that cannot be turned into a map are dropped, not turned into empty
        // persons.
        params.containsKey("salePersons") -> params["salePersons"].asRecordList().map {
            SuccessPersonInfo(
                userId = it["userId"].asLong(),
                name = it["name"].asString(),
                portrait = it["portrait"].asString()
            )
        }
        params.containsKey("salePersonId") -> {
            val saleId = params["salePersonId"].asLong()
            if (saleId > 0L) {
                listOf(
                    SuccessPersonInfo(userId = saleId)
                )
            } else {
                emptyList()
            }
        }
        else -> null
    }
    return CustomerTipRouteState(
        index = normalizeTipIndex(params["index"].asInt()),
        bookId = params["bookId"].asLong(),
        followPerson = followPerson,
        salePersons = salePersons,
        dateType = if (params.containsKey("dateType")) params["dateType"].asString() else null,
        startDate = if (params.containsKey("startDate")) params["startDate"].asString() else null,
        endDate = if (params.containsKey("endDate")) params["endDate"].asString() else null
    )
}

/**
 * Clamps any tab index into 0..2, so -1 becomes 0 and 7 becomes 2; a missing or unreadable index
 * reads as 0.
 */
fun normalizeTipIndex(index: Int): Int = index.coerceIn(0, 2)

/**
 * Builds the picker request from a tab's current range after repairing bad or reversed dates.
 */
private fun createCustomerTipDatePickerRequest(
    dateTypeOptions: List<String>,
    dateType: String,
    startDate: String,
    endDate: String,
    activeDateField: Int,
    onConfirm: (DatePickerBothResult) -> Unit
): CustomerTipDatePickerRequest {
    // Today's date stands in for any start or end value that cannot be parsed.
    val today = LocalDate.now()
    var normalizedStartDate = normalizeCustomerTipPickerDate(startDate, isEndDate = false, fallback = today)
    var normalizedEndDate = normalizeCustomerTipPickerDate(endDate, isEndDate = true, fallback = today)
    // Any field value other than DATE_PICKER_END_FIELD is treated as the start field.
    val activeField = if (activeDateField == DATE_PICKER_END_FIELD) {
        DATE_PICKER_END_FIELD
    } else {
        DATE_PICKER_START_FIELD
    }
    // Keep the range ordered by moving the date that is not being edited.
    if (normalizedStartDate.isAfter(normalizedEndDate)) {
        if (activeField == DATE_PICKER_END_FIELD) {
            // Example: start on the 20th of month 5 and end on the 10th of month 3 with the end
            // field active moves the start to the 1st of month 3.
            normalizedStartDate = normalizedEndDate.withDayOfMonth(1)
        } else {
            // With the start field active, the same input instead moves the end to the last day of
            // month 5, the 31st.
            normalizedEndDate = normalizedStartDate.withDayOfMonth(normalizedStartDate.lengthOfMonth())
        }
    }
    return CustomerTipDatePickerRequest(
        dateTypeOptions = dateTypeOptions,
        dateType = dateType,
        startDate = normalizedStartDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
        endDate = normalizedEndDate.format(DateTimeFormatter.ISO_LOCAL_DATE),
        activeDateField = activeField,
        onConfirm = onConfirm
    )
}

/**
 * Lenient parse of year-month or year-month-day text, with '/' accepted as a separator. Month and
 * day are clamped rather than rejected, and a missing day becomes the 1st for a start date or the
 * month's last day for an end date.
 */
private fun normalizeCustomerTipPickerDate(
    source: String,
    isEndDate: Boolean,
    fallback: LocalDate
): LocalDate {
    val normalized = source.trim().replace('/', '-')
    // Blank text, or text containing four dashes in a row, goes straight to the fallback.
    if (normalized.isBlank() || normalized.contains("----")) {
        return fallback
    }
    val parts = normalized.split('-')
    // Needs at least a year and a month; text with a single part falls back.
    if (parts.size < 2) {
        return fallback
    }
    val year = parts.getOrNull(0)?.toIntOrNull() ?: return fallback
    val month = parts.getOrNull(1)?.toIntOrNull() ?: return fallback
    // Month 13 becomes 12 and month 0 becomes 1; a year that YearMonth.of rejects makes it throw,
    // which is caught here and turns into the fallback.
    val yearMonth = runCatching { YearMonth.of(year, month.coerceIn(1, 12)) }.getOrNull() ?: return fallback
    // A day that does not parse counts as missing; parts after the third are ignored. For example,
    // day 40 in a 31-day month is clamped to 31.
    val day = if (parts.size >= 3 && parts[2].toIntOrNull() != null) {
        parts[2].toInt().coerceIn(1, yearMonth.lengthOfMonth())
    } else {
        if (isEndDate) yearMonth.lengthOfMonth() else 1
    }
    return yearMonth.atDay(day)
}

/**
 * Each tab's index must equal its position here, because the pager, the tab bar and the when
 * branches all treat the position and the index as the same number.
 */
private val customerTipTabs = listOf(
    CustomerTipTab("售后提醒", TAB_AFTER_SALE),
    CustomerTipTab("跟进提醒", TAB_FOLLOW),
    CustomerTipTab("预约提醒", TAB_ORDER)
)

private const val TAB_AFTER_SALE = 0
private const val TAB_FOLLOW = 1
private const val TAB_ORDER = 2
/**
 * Filter state ids passed to the child tabs; they are a separate range from the tab indices.
 */
private const val FILTER_STATE_FOLLOW = 101
private const val FILTER_STATE_ORDER = 102
private const val FILTER_STATE_AFTER_SALE = 103
/**
 * Picker field ids; createCustomerTipDatePickerRequest uses them to choose which end of a reversed
 * range is kept.
 */
private const val DATE_PICKER_START_FIELD = 0
private const val DATE_PICKER_END_FIELD = 1

/**
 * Date type choices for both My tabs; the picker builds one date config per entry.
 */
private val MY_DATE_TYPE_OPTIONS = listOf("新建日期", "最近跟进")
/**
 * Date type choices for the Success tab only.
 */
private val SUCCESS_DATE_TYPE_OPTIONS = listOf("销售日期", "收车日期")

/**
 * Turns a Map, a JSONObject or a JSON object string into a string-keyed map. Map keys pass through
 * toString, JSONObject entries are copied with opt, so JSONObject.NULL values stay as they are,
 * and text that is not valid JSON gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            buildMap {
                val keys = keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, opt(key))
                }
            }
        }
        is String -> runCatching { JSONObject(this).asMap() }.getOrNull()
        else -> null
    }
}

/**
 * Numbers are truncated with toInt, numeric strings are trimmed first, true and false give 1 and
 * 0, and anything else, null included, gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Same rules as asInt but for Long, so ids such as "12" or 12.0 both read as 12.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Only null and JSONObject.NULL give the default; every other value, numbers included, is rendered
 * with toString.
 */
private fun Any?.asString(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        else -> toString()
    }
}

/**
 * Accepts a JSONArray, a Collection or an Array and keeps only the elements asMap can convert; any
 * other value gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is JSONArray -> (0 until length()).mapNotNull { opt(it).asMap() }
        is Collection<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        else -> emptyList()
    }
}
