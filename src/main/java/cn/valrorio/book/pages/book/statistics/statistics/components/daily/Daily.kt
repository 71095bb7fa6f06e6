/*
 * Shows the daily bookkeeping statistics for one book: a filter panel, a summary card and a paged
 * list of bills. Each piece of panel state is a remembered MutableState keyed by the cache book
 * id. It is seeded from dailyPanelStateCache and handed to DailyPanelDisposeEffect together with
 * the list state when the effect leaves. Each filter edit goes through editAndReload. That copies
 * the parameters, resets them to page 1 and runs loadFirstPage, which calls getDailyStatisticsList
 * on the IO dispatcher and fills the condition, the summary, billList and the
 * SmoothPagedListDataSource. Later pages come from SmoothPagedList through requestSmoothPage and
 * onSmoothPageLoaded. The loading and loadingMore flags keep first-page loads from overlapping,
 * and picker pages send their answers back through one-shot EventUtil listeners.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.CashbookStatisticsDailyFilterPanel
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.CashbookStatisticsDailyStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailyFilterPanelParamView
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySelectedTagItem
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailyStatisticsLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.daily.components.DailySummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.home.components.DailyItem
import cn.valrorio.book.services.DailyStatisticsLinkRef
import cn.valrorio.book.services.DailyStatisticsParams
import cn.valrorio.book.services.DailyStatisticsParamsUpdate
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asInt
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.asStringList
import cn.valrorio.book.services.bookStatisticsDailyService
import cn.valrorio.book.services.listValue
import cn.valrorio.book.services.mapValue
import cn.valrorio.book.services.responseCode
import cn.valrorio.book.services.toDailyItemData
import cn.valrorio.book.services.toDailyPersonFilterRefList
import cn.valrorio.book.services.toMapValue
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.components.SmoothPagedListSkeletonType
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Used both as the requested page size and as the last-page test: any page that returns fewer than
 * 20 bills is treated as the last one, whatever the server says.
 */
private const val PAGE_SIZE = 20

/**
 * The route onNavigate receives when a bill is opened for editing from this panel.
 */
private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"

private val logger = Logger("CashbookStatisticsDailyPanel")

/**
 * The chosen string itself is stored as dateType and sent to the server, and openDateTypePicker
 * maps the tapped index back to it.
 */
private val dailyDateTypeOptions = listOf("收支日期", "创建日期")

/**
 * Gives every date type the same yyyy-MM-dd format in DatePickerBoth.
 */
private val dailyDateTypeConfigList = dailyDateTypeOptions.map { DatePickerBothDateTypeConfig(it, "yyyy-MM-dd") }

/**
 * The first option is stored as an empty saletype rather than as its text, and
 * toFilterPanelParamView shows a blank saletype as that first option again.
 */
private val dailySaleTypeOptions = listOf("全部", "支出", "收入")

/**
 * Maps approval codes to tag text in buildSelectedList; a code that is not in the map is shown as
 * it stands.
 */
private val dailyApprovalTextMap = mapOf("1" to "已审批账单", "2" to "等待审批中账单", "3" to "未申请报销的账单")

/**
 * Per book id, the list position and the panel state saved by DailyPanelDisposeEffect; both live
 * until resetDailyStatisticsPanelCache.
 */
internal val dailyListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()

internal val dailyPanelStateCache = mutableMapOf<Long, DailyPanelStateCache>()

/**
 * After this runs, a panel for any book starts at the top of its list with fresh parameters from
 * the service and an empty data source.
 */
fun resetDailyStatisticsPanelCache() {
    dailyListScrollCache.clear()
    dailyPanelStateCache.clear()
}

/**
 * 日常记账统计面板：筛选、汇总卡片与日常账单列表
 */
@Composable
fun CashbookStatisticsDailyPanel(
    modifier: Modifier = Modifier,
    activeBookId: Long = 0L,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    isPageActive: Boolean = true,
    customController: KeyboardCustomController? = null
) {
    val scope = rememberCoroutineScope()
    // A positive activeBookId wins, otherwise the current book from bookService is used. Every
    // remember below that is keyed on this id starts over when it changes, so switching books
    // swaps in that book's cached state.
    val cacheBookId = remember(activeBookId) { if (activeBookId > 0L) activeBookId else bookService.getBookId() }
    // With nothing cached, the list starts at index 0 with offset 0.
    val savedScroll = remember(cacheBookId) { dailyListScrollCache[cacheBookId] ?: (0 to 0) }
    // Null when nothing is cached for this book; each state below then falls back to its own
    // default.
    val saved = remember(cacheBookId) { dailyPanelStateCache[cacheBookId] }

    val defaultFlingBehavior = ScrollableDefaults.flingBehavior()
    // 3500dp in pixels for the current density, handed to CappedFlingBehavior together with the
    // default fling behavior.
    val maxFlingVelocityPx = with(LocalDensity.current) { 3500.dp.toPx() }
    val flingBehavior = remember(defaultFlingBehavior, maxFlingVelocityPx) {
        CappedFlingBehavior(maxFlingVelocityPx, defaultFlingBehavior)
    }
    // Restores the saved first visible index and scroll offset; this only takes effect when the
    // list state is first created.
    val listState = rememberLazyListState(savedScroll.first, savedScroll.second)
    val smoothList = remember(cacheBookId) {
        // Reuses the cached data source, so pages loaded earlier come back without a request. A
        // new one is keyed by billId and uses PAGE_SIZE.
        saved?.smoothList ?: SmoothPagedListDataSource<DailyItemData>(PAGE_SIZE, false, true) { it.billId }
    }

    // rememberUpdatedState lets listeners and coroutines created once, such as the show event
    // listener and openPicker, read the latest callback and active flag rather than the ones from
    // their first composition.
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val latestActive = rememberUpdatedState(isPageActive)
    // The states from here to pageNum are book-scoped and restored from the cache; the parameters
    // fall back to the service's current daily statistics parameters.
    val billList = remember(cacheBookId) { mutableStateOf(saved?.billList ?: emptyList()) }
    val summaryData = remember(cacheBookId) { mutableStateOf(saved?.summaryData ?: DailySummaryData()) }
    val condition = remember(cacheBookId) { mutableStateOf(saved?.condition ?: DailyStatisticsCondition()) }
    val param = remember(cacheBookId) { mutableStateOf(saved?.param ?: bookStatisticsDailyService.getDailyStatParams()) }
    val showMore = remember(cacheBookId) { mutableStateOf(saved?.showMore ?: false) }
    val lastPage = remember(cacheBookId) { mutableStateOf(saved?.lastPage ?: false) }
    val initialLoaded = remember(cacheBookId) { mutableStateOf(saved?.initialLoaded ?: false) }
    val pageNum = remember(cacheBookId) { mutableIntStateOf(saved?.pageNum ?: 1) }
    // These five are transient: they are not keyed by book and are not passed to
    // DailyPanelDisposeEffect, so they start false or 0 after each recreation.
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val showDatePicker = remember { mutableStateOf(false) }
    // 0 opens the picker on the start date and 1 on the end date, as passed by onStartDateChange
    // and onEndDateChange.
    val datePickerField = remember { mutableIntStateOf(0) }

    // Recomputed only when param.value is replaced. editAndReload always assigns the result of
    // copyData, which is what lets the tags and the filter view follow each edit.
    val selectedList = remember(param.value) { param.value.buildSelectedList() }
    val filterView = remember(param.value) { param.value.toFilterPanelParamView() }
    // derivedStateOf recomposes only when the boolean flips, not on every scroll offset change.
    val showGoTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    // Restarts whenever isPageActive changes and passes every piece of state to
    // cashbookStatisticsDailyPanelInitialLoad.
    LaunchedEffect(isPageActive) {
        cashbookStatisticsDailyPanelInitialLoad(
            isPageActive, cacheBookId, initialLoaded, param, smoothList, loading, loadingMore,
            refreshing, pageNum, condition, summaryData, billList, lastPage
        )
    }

    // Keyed by book id, so switching books removes the old listener and registers a new one.
    // DailyPanelDisposeEffect is the last expression, so its result is the DisposableEffectResult
    // this effect returns.
    DisposableEffect(cacheBookId) {
        // The statistics page sends the show event when this tab is shown again; only the active
        // panel reloads.
        val showEventSubscriptionId = EventUtil.on("statistics-daily-show") {
            // The listener was registered once, so the active flag is read through latestActive to
            // get its current value.
            if (latestActive.value) scope.launch {
                loadNormalFirstPage(param, smoothList, loading, loadingMore, refreshing, pageNum, condition, summaryData, billList, lastPage)
            }
        }
        DailyPanelDisposeEffect(
            cacheBookId, listState, smoothList, showEventSubscriptionId, billList, summaryData,
            condition, param, showMore, lastPage, initialLoaded, pageNum
        )
    }

    // Every filter change starts again from page 1 and reloads the list and the summary.
    fun editAndReload(block: (DailyStatisticsParams) -> Unit) {
        // block edits the object returned by copyData before that object is assigned. pageIndex is
        // set to 1 after block runs, so nothing block does can change the page.
        param.value = param.value.copyData().also {
            block(it)
            it.pageIndex = 1
        }
        // DIALOG mode waits for any running load to finish, so an edit made during a load is still
        // applied rather than dropped.
        scope.launch {
            loadFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage, LoadMode.DIALOG)
        }
    }

    // The date range is also kept in the service, which syncParam reads on the next first load.
    fun editDates(dateType: String, startDate: String, endDate: String) {
        // The date range is stored in the service as well as in the local parameters, so syncParam
        // reads the same range later.
        bookStatisticsDailyService.updateDailyStatParams(
            DailyStatisticsParamsUpdate(dateType = dateType, startDate = startDate, endDate = endDate)
        )
        editAndReload {
            it.dateType = dateType
            it.startDate = startDate
            it.endDate = endDate
        }
    }

    // getOrNull turns a cancel or an out-of-range index into null. Picking the type already in use
    // does nothing and causes no reload.
    fun openDateTypePicker() {
        Uni.showActionSheet(dailyDateTypeOptions, title = "选择日期类型", success = { res ->
            val selected = dailyDateTypeOptions.getOrNull(res.tapIndex)
            if (selected != null && selected != param.value.dateType) {
                editDates(selected, param.value.startDate, param.value.endDate)
            }
        })
    }

    // The keyboard is hidden before the picker opens, and the field decides which end of the range
    // starts active.
    fun openDatePicker(field: Int) {
        datePickerField.intValue = field
        Uni.hideKeyboard()
        showDatePicker.value = true
    }

    // Among bills the select-all mode marks, ignore names the ones left out; otherwise the ones
    // picked. Flipping the mode starts with an empty ignore list.
    fun onSelectAllClick() {
        editAndReload {
            it.selectAll = !it.selectAll
            it.ignore = emptyList()
        }
    }

    fun onBillSelectClick(bill: DailyItemData) {
        // A bill whose id is not numeric cannot be toggled, and the tap is ignored.
        val billId = bill.billId.toLongOrNull() ?: return
        editAndReload {
            // Toggles the bill's id in ignore. For example, with ignore [5], tapping bill 5 gives
            // [] and tapping bill 7 gives [5, 7]; markSelected then decides from selectAll what
            // that membership means.
            it.ignore = if (billId in it.ignore) it.ignore - billId else it.ignore + billId
        }
    }

    // Blank input clears that bound. Any other text that does not parse as a number shows a toast
    // and leaves the parameters unchanged.
    fun commitPrice(isStart: Boolean, raw: String) {
        val value = raw.trim()
        if (value.isNotEmpty() && value.toDoubleOrNull() == null) {
            Uni.showToast("请输入正确金额")
            return
        }
        var start = if (isStart) value else param.value.startPrice
        var end = if (isStart) param.value.endPrice else value
        val startValue = start.toDoubleOrNull()
        val endValue = end.toDoubleOrNull()
        // Keeps the range ordered: a minimum above the maximum swaps the two.
        if (startValue != null && endValue != null && startValue > endValue) {
            // Swaps the two values through also: start takes end, and end takes the old start. For
            // example, entering a minimum of "50" while the maximum is "20" stores a start of "20"
            // and an end of "50".
            start = end.also { end = start }
        }
        editAndReload {
            it.startPrice = start
            it.endPrice = end
        }
    }

    fun openPriceKeyboard(isStart: Boolean) {
        // With a custom keyboard controller the numeric panel is used, otherwise an editable
        // system modal. Both cap the input at 10 characters and go through commitPrice.
        val title = if (isStart) "收支金额最小值" else "收支金额最大值"
        val currentValue = if (isStart) param.value.startPrice else param.value.endPrice
        if (customController != null) {
            customController.open(
                KeyboardCustomOptions(
                    type = KeyboardCustomPanelType.NUMX,
                    inputType = KeyboardCustomInputType.DIGIT,
                    title = title,
                    defaultValue = currentValue,
                    placeholder = "请输入金额",
                    maxlength = 10,
                    unit = "元",
                    autoFocus = true,
                    autoClose = true,
                    onConfirm = { value -> commitPrice(isStart, value) }
                )
            )
            // Returning here keeps the modal from opening as well as the keyboard.
            return
        }
        Uni.showModal(title = title, content = currentValue, editable = true, placeholderText = "请输入金额", maxLength = 10, success = { res ->
            if (res.confirm) commitPrice(isStart, res.content)
        })
    }

    fun openSaleTypePicker() {
        Uni.showActionSheet(dailySaleTypeOptions, title = "选择收支类型", success = { res ->
            val selected = dailySaleTypeOptions.getOrNull(res.tapIndex) ?: return@showActionSheet
            val saleType = if (selected == "全部") "" else selected
            if (saleType != param.value.saletype) editAndReload { it.saletype = saleType }
        })
    }

    // Registers a one-shot listener under a fresh id, then opens the picker page that answers on it.
    fun openPicker(route: String, routeParams: Map<String, Any?>, onResult: (Any?) -> Unit) {
        // The id is built from the current time in milliseconds and serves as both the event name
        // and the callbackId sent to the picker page.
        val callbackId = "statistics_daily_cb_${System.currentTimeMillis()}"
        // Declared before on() so the listener can remove itself; by the time the event fires,
        // this var holds the id that on() returned.
        var subscriptionId = ""
        subscriptionId = EventUtil.on(callbackId) { data ->
            EventUtil.off(callbackId, subscriptionId)
            onResult(data)
        }
        // The route parameters are merged with the book id and the callback id. The callback id
        // goes under both "callbackId" and "event", so the picker page can read it under either
        // key.
        latestOnNavigate.value(route, routeParams + mapOf("bookId" to cacheBookId, "callbackId" to callbackId, "event" to callbackId))
    }

    fun openPersonPicker() {
        // The loading overlay is hidden in finally even when loading the list fails, and the
        // picker page opens only after the person list has loaded.
        scope.launch {
            Uni.showLoading()
            val persons = try {
                withContext(Dispatchers.IO) { loadDailyPersonList() }
            } finally {
                Uni.hideLoading()
            }
            openPicker(
                "pages/book/common/muti_contact/muti_contact",
                mapOf(
                    "title" to "选择收/付款人",
                    "itemList" to persons.map { it.toMapValue() },
                    "curList" to param.value.payPersons.map { it.toMapValue() }
                )
            ) { data ->
                val picked = data.toDailyPersonFilterRefList()
                // Lists are compared by equality, so returning the same selection does not start a
                // reload.
                if (picked != param.value.payPersons) editAndReload { it.payPersons = picked }
            }
        }
    }

    fun openPayTypePicker() {
        openPicker(
            "pages/book/common/filter_items/filter_items",
            mapOf("type" to "payType", "title" to "选择收支账户", "items" to param.value.payAccounts)
        ) { data ->
            val picked = data.asStringList()
            // Same as for persons: an unchanged account list causes no reload.
            if (picked != param.value.payAccounts) editAndReload { it.payAccounts = picked }
        }
    }

    fun openDailyFilter() {
        openPicker(
            "pages/book/common/daily_filter/daily_filter",
            mapOf(
                "title" to "筛选",
                "item" to param.value.item,
                "appr" to param.value.appr,
                "payAccounts" to param.value.payAccounts,
                "links" to param.value.links.map { mapOf("bookId" to it.bookId, "name" to it.name) },
                "linksObject" to true
            )
        ) { data ->
            val source = data.asMap() ?: emptyMap()
            // Replaces item, appr, payAccounts and links all at once from the picker's map, and a
            // null result is read as an empty map. Each link's bookId is read with asString and
            // parsed, and becomes 0 when it does not parse.
            editAndReload {
                it.item = source["item"].asStringList()
                it.appr = source["appr"].asStringList()
                it.payAccounts = source["payAccounts"].asStringList()
                it.links = source["links"].asMapList().map { link ->
                    DailyStatisticsLinkRef(bookId = link["bookId"].asString().toLongOrNull() ?: 0L, name = link["name"].asString())
                }
            }
        }
    }

    fun onRemoveSelectedClick(index: Int) {
        // type is the tag label built by buildSelectedList, and the branches below must use the
        // same labels. An index past the list does nothing.
        val type = selectedList.getOrNull(index)?.type ?: return
        editAndReload {
            when (type) {
                "收/付款人" -> it.payPersons = emptyList()
                "收支账户" -> it.payAccounts = emptyList()
                "收支项目" -> it.item = emptyList()
                "总览关联账本" -> it.links = emptyList()
                "审批" -> it.appr = emptyList()
            }
        }
    }

    fun onClearSelectedClick() {
        // Clears only the filters that show as tags. Dates, price bounds, saletype, selectAll and
        // ignore are kept.
        editAndReload {
            it.payPersons = emptyList()
            it.payAccounts = emptyList()
            it.item = emptyList()
            it.links = emptyList()
            it.appr = emptyList()
        }
    }

    // Opens the bill in the daily editor, with its full detail when that loads.
    fun openDailyBill(bill: DailyItemData) {
        val targetBillId = bill.billId.toLongOrNull() ?: 0L
        // For a refund row with a positive refundId, refundId is loaded and edited instead of the
        // row's own id. For example, refund 1 with refundId 88 on bill "12" opens bill 88.
        val billId = if (bill.refund == 1 && bill.refundId > 0) bill.refundId.toLong() else targetBillId
        if (billId <= 0L) {
            Uni.showFailToast("账单参数异常")
            return
        }
        scope.launch {
            var billForEditor: Any = bill
            var detailLoaded = false
            Uni.showLoading()
            try {
                // billForEditor prefers the raw detail, then the parsed bill, then the list row.
                // detailLoaded is true only when the detail gave one of the first two.
                val detail = withContext(Dispatchers.IO) { loadBillDetail(billId) }
                if (detail.success) {
                    billForEditor = detail.raw ?: detail.bill ?: bill
                    detailLoaded = detail.raw != null || detail.bill != null
                } else if (detail.msg.isNotBlank()) {
                    Uni.showFailToast(detail.msg)
                }
            } catch (_: Exception) {
                Uni.showFailToast("网络异常，请重试")
            } finally {
                Uni.hideLoading()
            }
            // Navigation happens even when the detail failed or threw; in that case the editor
            // gets the list row with detailLoaded false.
            latestOnNavigate.value(
                DAILY_CREATE_ROUTE,
                mapOf(
                    "title" to "修改账单",
                    "from" to "日常记账统计",
                    "goHome" to false,
                    "startDate" to param.value.startDate,
                    "endDate" to param.value.endDate,
                    "billId" to billId,
                    "bill" to billForEditor,
                    "detailLoaded" to detailLoaded
                )
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        // Pull-to-refresh goes through refreshFirstPage, and refreshing.value drives the
        // indicator.
        Refresher(
            refreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    refreshFirstPage(smoothList, loading, loadingMore, refreshing, pageNum, param, condition, summaryData, billList, lastPage)
                }
            },
            modifier = Modifier.fillMaxSize()
        ) {
            // The data source asks for pages 2 and on through requestSmoothPage, and onPageLoaded
            // copies the loaded items back into billList.
            SmoothPagedList(
                dataSource = smoothList,
                requestPage = { page -> requestSmoothPage(param, page) },
                modifier = Modifier.fillMaxSize(),
                state = listState,
                flingBehavior = flingBehavior,
                skeletonType = SmoothPagedListSkeletonType.DAILY,
                onPageLoaded = { page, result -> onSmoothPageLoaded(smoothList, billList, pageNum, lastPage, page, result) },
                headerContent = {
                    item {
                        CashbookStatisticsDailyFilterPanel(
                            view = filterView,
                            selectedList = selectedList,
                            onDateTypeClick = ::openDateTypePicker,
                            onStartDateChange = { openDatePicker(0) },
                            onEndDateChange = { openDatePicker(1) },
                            onSelectAllClick = ::onSelectAllClick,
                            onStartPricePicker = { openPriceKeyboard(true) },
                            onEndPricePicker = { openPriceKeyboard(false) },
                            onSaleTypePick = ::openSaleTypePicker,
                            onPersonPick = ::openPersonPicker,
                            onPayTypePick = ::openPayTypePicker,
                            onItemPick = ::openDailyFilter,
                            onRemoveSelectedClick = ::onRemoveSelectedClick,
                            onClearSelectedClick = ::onClearSelectedClick
                        )
                        CashbookStatisticsDailyStatCard(
                            summaryData = summaryData.value,
                            showMore = showMore.value,
                            onShowTip = { EventUtil.fire("statistics-showTip", emptyMap<String, Any>()) },
                            onToggleShowMore = { showMore.value = !showMore.value }
                        )
                    }
                },
                footerContent = { item { Spacer(modifier = Modifier.height(120.dp)) } },
                emptyContent = { DailyPanelEmptyState(loading.value) }
            ) { _, bill ->
                Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        DailyItem(item = bill, showDate = true, onItemClick = ::openDailyBill)
                        // The toggle shows the click flag that markSelected set, and a tap edits
                        // ignore, which reloads from page 1.
                        CashbookStatisticsToggle(click = bill.click, onTap = { onBillSelectClick(bill) })
                    }
                    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
                }
            }
        }

        // Shown only after the first item has scrolled out of view and only when there are bills.
        if (showGoTop && billList.value.isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 80.dp)
                    .size(45.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable { scope.launch { scrollListToTop(listState) } },
                contentScale = ContentScale.Fit
            )
        }

        // Years run from 1999 through next year. A blank date type from the picker keeps the
        // current one.
        if (showDatePicker.value) {
            DatePickerBoth(
                dateTypeOptions = dailyDateTypeOptions,
                dateTypeConfigList = dailyDateTypeConfigList,
                dateType = param.value.dateType,
                startYear = 1999,
                endYear = Calendar.getInstance().get(Calendar.YEAR) + 1,
                initialStartDate = param.value.startDate,
                initialEndDate = param.value.endDate,
                initialActiveDateField = datePickerField.intValue,
                onConfirm = { result ->
                    showDatePicker.value = false
                    editDates(result.dateType.ifBlank { param.value.dateType }, result.startDate, result.endDate)
                },
                onHide = { showDatePicker.value = false }
            )
        }
    }
}

@Composable
private fun DailyPanelEmptyState(loading: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(if (loading) 75.dp else 55.dp))
        if (loading) {
            GifResourceImage(resId = R.drawable.loading2, modifier = Modifier.size(90.dp, 60.dp), contentScale = ContentScale.FillBounds)
        } else {
            Image(
                painter = painterResource(R.drawable.no_bill_date3),
                contentDescription = null,
                modifier = Modifier.size(150.dp, 75.dp),
                contentScale = ContentScale.Fit
            )
        }
        Spacer(modifier = Modifier.height(60.dp))
    }
}

/**
 * Takes the date range the service keeps for the book (the home daily card sets it before opening
 * the statistics page); the panel's other filters stay as they are.
 */
internal fun syncParam(param: MutableState<DailyStatisticsParams>) {
    // Only dateType, startDate and endDate come from the service. The result of copyData is
    // assigned, so remembered values keyed on param.value are recomputed.
    val shared = bookStatisticsDailyService.getDailyStatParams()
    param.value = param.value.copyData().also {
        it.dateType = shared.dateType
        it.startDate = shared.startDate
        it.endDate = shared.endDate
    }
}

/**
 * Loads page 1 for the current parameters, then fills the condition, the summary, billList and the
 * data source. A failure resets the list and summary to empty, and the finally block clears every
 * loading flag whatever the outcome.
 */
internal suspend fun loadFirstPage(
    smoothList: SmoothPagedListDataSource<DailyItemData>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    param: MutableState<DailyStatisticsParams>,
    condition: MutableState<DailyStatisticsCondition>,
    summaryData: MutableState<DailySummaryData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    mode: LoadMode
) {
    // A filter change waits for a running load; otherwise a load already running wins, and a
    // pull-to-refresh still clears its indicator.
    if (mode == LoadMode.DIALOG) {
        // snapshotFlow emits the current flag state and first suspends until both flags are false.
        // The while loop checks again after resuming, in case another load started in the
        // meantime.
        while (loading.value || loadingMore.value) snapshotFlow { loading.value || loadingMore.value }.first { !it }
    }
    // In DIALOG mode nothing suspends between the loop and this check, so the early return can
    // only happen in the other modes.
    if (loading.value || loadingMore.value) {
        if (mode == LoadMode.REFRESH) refreshing.value = false
        return
    }
    loading.value = true
    // Only a pull-to-refresh shows the indicator, and only DIALOG mode shows the loading overlay.
    refreshing.value = mode == LoadMode.REFRESH
    if (mode == LoadMode.DIALOG) Uni.showLoading()
    try {
        smoothList.beginFirstPage()
        pageNum.intValue = 1
        // The page-1 request reads param.value at this moment, after any waiting above.
        val result = withContext(Dispatchers.IO) { getDailyStatisticsList(param.value, 1) }
        condition.value = result.condition
        summaryData.value = result.data.toDailySummaryData()
        billList.value = result.list.markSelected(param.value)
        // total is raised to at least the number of items received; for example, a server total of
        // 0 with 20 bills becomes 20. The page is last when the server says so or when fewer than
        // 20 bills came back.
        smoothList.initialize(
            SmoothPagedListPage(
                items = billList.value,
                total = result.total.coerceAtLeast(billList.value.size),
                totalPage = result.totalPage,
                pageSize = PAGE_SIZE,
                lastPage = result.lastPage || billList.value.size < PAGE_SIZE
            )
        )
        lastPage.value = result.lastPage || billList.value.size < PAGE_SIZE
    } catch (e: Exception) {
        // CancellationException is rethrown so that cancelling the coroutine still cancels it
        // instead of being logged as a load error.
        if (e is CancellationException) throw e
        logger.error("[CashbookStatisticsDailyPanel] loadFirstPage error", e.message)
        // On error the list, the data source and the summary all go back to empty.
        billList.value = emptyList()
        smoothList.restoreCached(emptyList())
        summaryData.value = DailySummaryData()
        lastPage.value = false
    } finally {
        // loadingMore is reset here as well, so a DIALOG load that waited for paging leaves both
        // flags cleared.
        if (mode == LoadMode.DIALOG) Uni.hideLoading()
        loading.value = false
        refreshing.value = false
        loadingMore.value = false
    }
}

/**
 * Fetches one later page for SmoothPagedList. total is raised to at least the bills counted so
 * far; for example, page 3 returning 7 bills gives at least 2 × 20 + 7 = 47.
 */
internal suspend fun requestSmoothPage(
    param: MutableState<DailyStatisticsParams>,
    page: Int
): SmoothPagedListPage<DailyItemData> {
    val result = withContext(Dispatchers.IO) { getDailyStatisticsList(param.value, page) }
    // Each page is marked with the current selection parameters, just like page 1.
    val items = result.list.markSelected(param.value)
    return SmoothPagedListPage(
        items = items,
        total = result.total.coerceAtLeast((page - 1) * PAGE_SIZE + items.size),
        totalPage = result.totalPage,
        pageSize = PAGE_SIZE,
        lastPage = result.lastPage || items.size < PAGE_SIZE
    )
}

internal fun onSmoothPageLoaded(
    smoothList: SmoothPagedListDataSource<DailyItemData>,
    billList: MutableState<List<DailyItemData>>,
    pageNum: MutableIntState,
    lastPage: MutableState<Boolean>,
    page: Int,
    loadedPage: SmoothPagedListPage<DailyItemData>
) {
    // billList is rebuilt from everything the data source has loaded, not only the new page.
    billList.value = smoothList.loadedItems()
    // pageNum only grows: loading page 2 after page 3 keeps it at 3.
    pageNum.intValue = maxOf(pageNum.intValue, page)
    lastPage.value = loadedPage.lastPage
}

/**
 * One page of the book's daily bills under the statistics filter, with the summary of all of
 * them (data) and the filter counts (condition). No user or book gives an empty last page.
 */
internal suspend fun getDailyStatisticsList(params: DailyStatisticsParams, pageIndex: Int): DailyStatisticsListResult {
    // The book id comes from bookStatisticsDailyService, not from the panel's cache book id.
    val userId = userService.getRuntimeUserId()
    val bookId = bookStatisticsDailyService.currentBookId
    if (userId <= 0L || bookId <= 0L) return DailyStatisticsListResult(lastPage = true)
    val response = httpManager.post<Map<String, Any?>>(
        "daily/get/statistic",
        mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "priceType" to params.priceType,
            "startPrice" to params.startPrice,
            "endPrice" to params.endPrice,
            "saletype" to params.saletype,
            "payPersons" to params.payPersons.map { it.toMapValue() },
            "payAccounts" to params.payAccounts,
            "links" to params.links.map { mapOf("bookId" to it.bookId, "name" to it.name) },
            "item" to params.item,
            "appr" to params.appr,
            "selectAll" to params.selectAll,
            "ignore" to params.ignore,
            "currentPage" to pageIndex,
            "pageSize" to PAGE_SIZE
        )
    )
    // A response code other than 200 also gives an empty last page, so paging stops.
    if (responseCode(response) != 200) return DailyStatisticsListResult(lastPage = true)
    // Missing data, pageInfo or condition maps are read as empty, so their fields fall back to
    // whatever the as* helpers give for null.
    val data = response["data"].asMap() ?: emptyMap()
    val pageInfo = data.mapValue("pageInfo") ?: emptyMap()
    val counts = data.mapValue("condition") ?: emptyMap()
    return DailyStatisticsListResult(
        list = listValue(data, "bills").map { it.toDailyItemData() },
        data = data.mapValue("data") ?: emptyMap(),
        condition = DailyStatisticsCondition(
            payPersons = counts["payPersons"].asInt(),
            payAccounts = counts["payAccounts"].asInt(),
            items = counts["items"].asInt(),
            links = counts["links"].asInt(),
            appr = counts["appr"].asInt()
        ),
        total = pageInfo["total"].asInt(),
        totalPage = pageInfo["totalPage"].asInt(),
        pageSize = pageInfo["pageSize"].asInt(PAGE_SIZE),
        lastPage = pageInfo["lastPage"].asBoolean()
    )
}

// A bill is marked when select-all leaves it out of ignore, or when ignore picks it otherwise.
private fun List<DailyItemData>.markSelected(params: DailyStatisticsParams): List<DailyItemData> = map { bill ->
    val ignored = (bill.billId.toLongOrNull() ?: 0L) in params.ignore
    // click is selectAll XOR ignored. With selectAll true and ignore [5], bill 5 is unmarked and
    // every other bill is marked; with selectAll false, only bill 5 is marked. A non-numeric id is
    // looked up as 0.
    bill.copy(click = params.selectAll != ignored)
}

private fun Map<String, Any?>.toDailySummaryData(): DailySummaryData = DailySummaryData(
    count = this["count"].asString("0笔"),
    allSale = this["allSale"].asString("0元"),
    allCost = this["allCost"].asString("0元"),
    allProfit = this["allProfit"].asString("0元"),
    allProfitVal = this["allProfitVal"].asString().toDoubleOrNull() ?: 0.0,
    costItems = this["costItems"].asString("0项"),
    costCount = this["costCount"].asString("0笔"),
    saleItems = this["saleItems"].asString("0项"),
    saleCount = this["saleCount"].asString("0笔"),
    refundCost = this["refundCost"].asString("0元"),
    refundCostCount = this["refundCostCount"].asString("0笔"),
    refundSale = this["refundSale"].asString("0元"),
    refundSaleCount = this["refundSaleCount"].asString("0笔"),
    list = this["list"].asMapList().map { it.toDailyStatisticsLineItem() },
    list2 = this["list2"].asMapList().map { it.toDailyStatisticsLineItem() }
)

/**
 * All four fields are read as strings, including money and per.
 */
private fun Map<String, Any?>.toDailyStatisticsLineItem(): DailyStatisticsLineItem = DailyStatisticsLineItem(
    name = this["name"].asString(),
    money = this["money"].asString(),
    per = this["per"].asString(),
    count = this["count"].asString()
)

/**
 * Adds one tag for each non-empty filter, in a fixed order. onRemoveSelectedClick indexes into
 * this list and matches on these labels, so the two must stay in step.
 */
private fun DailyStatisticsParams.buildSelectedList(): List<DailySelectedTagItem> = buildList {
    if (payPersons.isNotEmpty()) add(DailySelectedTagItem("收/付款人", payPersons.map { it.name }))
    if (payAccounts.isNotEmpty()) add(DailySelectedTagItem("收支账户", payAccounts))
    if (item.isNotEmpty()) add(DailySelectedTagItem("收支项目", item))
    if (links.isNotEmpty()) add(DailySelectedTagItem("总览关联账本", links.map { it.name }))
    // Approval codes are shown through dailyApprovalTextMap, and unknown codes as they are.
    if (appr.isNotEmpty()) add(DailySelectedTagItem("审批", appr.map { dailyApprovalTextMap[it] ?: it }))
}

/**
 * The filter panel's view of the parameters, where a blank saletype is shown as "全部".
 */
private fun DailyStatisticsParams.toFilterPanelParamView(): DailyFilterPanelParamView = DailyFilterPanelParamView(
    dateTypeText = dateType,
    startDate = startDate,
    endDate = endDate,
    selectAll = selectAll,
    startPrice = startPrice,
    endPrice = endPrice,
    saleTypeText = saletype.ifBlank { "全部" }
)
