package cn.valrorio.finance.pages.bookset.stat.subledger

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerItemData
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.Item
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException
import cn.valrorio.common.components.LabelPickerOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.subledger.components.item.SubledgerChildItemData
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

private const val PROPERTY_DETAIL_ROUTE = "pages/bookset/stat/subjects/components/propertydetail"

// 辅助账页面
@Composable
fun StatSubledgerPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Remembered, so one logger, scope and picker controller live as long as the page stays in
    // composition.
    val logger = remember { Logger("StatSubledger") }
    val coroutineScope = rememberCoroutineScope()
    // The handlers call open() on this controller, and LabelPicker(edit) at the end of the page
    // renders that picker.
    val edit = remember { LabelPickerController() }
    // Read once when the page first composes; a later change of user is not picked up while the
    // page stays composed.
    val userId = remember { userService.getRuntimeUserId() }

    // Passed to the date pickers as their field state, so it ends up holding "sdate" or "edate" to
    // tell onDatePicked which end of the range is being edited.
    val searchText = remember { mutableStateOf("") }
    // 参数
    val subjectParam = remember { mutableStateOf(SubledgerParam()) }
    // 数据
    val subledgers = remember { mutableStateOf(listOf<SubledgerItemData>()) }
    // Year-month strings that have vouchers; they feed the date picker options.
    val dates = remember { mutableStateOf(listOf<String>()) }
    // isLoading is true while a request is in flight; isRefreshing also serves as the busy flag
    // that loadList clears when it finishes.
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // 账簿
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }

    // params only serves as the key, so initialize runs again whenever a different params map
    // arrives; its contents are never read.
    LaunchedEffect(params) {
        initialize(
            bsId,
            subjectParam,
            subledgers,
            dates,
            isLoading,
            isRefreshing,
            userId,
            logger
        )
    }

    // Each callback forwards the page's state holders to a top-level handler, so the handlers
    // mutate the same states this composable reads.
    StatSubledgerContent(
        subledgerParam = subjectParam.value,
        subledgers = subledgers.value,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        onBack = { leavePage(onBack) },
        onKeywordChange = {
            onKeywordChange(
                subjectParam,
                bsId,
                subledgers,
                dates,
                it
            )
        },
        onSearch = {
            onSearch(
                coroutineScope,
                subjectParam,
                bsId,
                subledgers,
                dates,
                userId,
                logger,
                isLoading,
                isRefreshing,
                it
            )
        },
        onStartDateClick = {
            openStartDatePicker(
                edit,
                subjectParam,
                searchText,
                dates,
                coroutineScope,
                bsId,
                subledgers,
                userId,
                logger,
                isLoading,
                isRefreshing
            )
        },
        onEndDateClick = {
            openEndDatePicker(
                edit,
                subjectParam,
                searchText,
                dates,
                coroutineScope,
                bsId,
                subledgers,
                userId,
                logger,
                isLoading,
                isRefreshing
            )
        },
        onRefresh = {
            onRefresh(
                coroutineScope,
                isRefreshing,
                userId,
                logger,
                bsId,
                isLoading,
                subledgers,
                subjectParam,
                dates
            )
        },
        onItemClick = {
            openSubledgerDetail(onNavigate, bsId, subjectParam, subledgers, dates, it)
        }
    )

    // 标签选择器
    LabelPicker(edit)
}

/**
 * Thin accessors that the handlers use instead of touching .value directly.
 */
private fun readParam(state: MutableState<SubledgerParam>): SubledgerParam = state.value

private fun readItems(state: MutableState<List<SubledgerItemData>>): List<SubledgerItemData> = state.value

private fun readNames(state: MutableState<List<String>>): List<String> = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun readBsId(state: MutableLongState): Long = state.longValue

private fun savePageState(
    bsIdState: MutableLongState,
    paramState: MutableState<SubledgerParam>,
    itemsState: MutableState<List<SubledgerItemData>>,
    keywordsState: MutableState<List<String>>
) {
    // A snapshot is only cached under a real bookset id; with no bookset the call does nothing.
    val bsId = readBsId(bsIdState)
    if (bsId <= 0L) return
    SubledgerPageStateCache.save(
        SubledgerPageSnapshot(
            bsId,
            readParam(paramState),
            readItems(itemsState),
            readNames(keywordsState)
        )
    )
}

// Uses the active bookset, or falls back to the last stored bookset id.
private suspend fun ensureContext(bsIdState: MutableLongState): Long {
    // Resolving the id writes it into the state as well, so later loads reuse it without asking
    // again.
    val mgr = booksetManagerService
    val currentBsId = mgr.getCurrentBsId()
    if (currentBsId > 0L) {
        writeBsId(bsIdState, currentBsId)
        return currentBsId
    }
    // A storage failure or an odd stored type falls back to 0, which callers treat as "no
    // bookset".
    val storedBsId = runCatching {
        asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L))
    }.getOrDefault(0L)
    // Even 0 is written, so the next readBsId(...).takeIf { it > 0L } fails and ensureContext is
    // tried again.
    writeBsId(bsIdState, storedBsId)
    return storedBsId
}

private suspend fun loadList(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    loadingState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    itemsState: MutableState<List<SubledgerItemData>>,
    paramState: MutableState<SubledgerParam>,
    keywordsState: MutableState<List<String>>,
    showLoading: Boolean = false
) {
    // The stored id is preferred; only a non-positive id triggers the lookup in ensureContext.
    val targetBsId = readBsId(bsIdState).takeIf { it > 0L } ?: ensureContext(bsIdState)
    // Without a user or a bookset no request is sent: the rows are cleared and both flags are
    // reset so no spinner is left running.
    if (userId <= 0L || targetBsId <= 0L) {
        writeLoading(loadingState, false)
        writeBusy(busyState, false)
        writeItems(itemsState, emptyList())
        return
    }

    // Date picks and searches pass true to show the blocking indicator; initial loads and
    // pull-to-refresh pass false.
    if (showLoading) {
        Uni.showLoading()
    }

    writeLoading(loadingState, true)
    try {
        // The post runs on the IO dispatcher, and the state writes after it resume on the caller's
        // dispatcher.
        val body = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/stat/subledger/query",
                mapOf(
                    "uid" to userId,
                    "bsId" to targetBsId,
                    "sdate" to readParam(paramState).sdate,
                    "edate" to readParam(paramState).edate,
                    "keyword" to readParam(paramState).keyword
                )
            )
        }
        // A non-200 code shows the server's msg, or a fixed fallback when msg is missing or blank.
        // The early return still runs the finally block, so the flags are reset.
        if (responseCode(body) != 200) {
            Uni.showToast(asString(body["msg"], "加载失败"))
            return
        }
        val data = asMap(body["data"])
        // Entries that are not maps, or not JSON object strings, are dropped instead of failing
        // the whole list.
        val next = asList(data?.get("subledgers")).mapNotNull { asMap(it)?.toSubledgerItemData() }
        writeItems(itemsState, next)
        // The cache is updated only after a successful load, so a failed query keeps the last good
        // rows both on screen and in the snapshot.
        savePageState(bsIdState, paramState, itemsState, keywordsState)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[StatSubledger] getList failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        if (showLoading) {
            Uni.hideLoading()
        }
        writeLoading(loadingState, false)
        // busyState is the isRefreshing state at every call site, so this clears the
        // pull-to-refresh indicator whatever the outcome.
        writeBusy(busyState, false)
    }
}

private fun emptyCallback() = Unit

private fun ignoreChange(@Suppress("UNUSED_PARAMETER") value: String, @Suppress("UNUSED_PARAMETER") map: Map<String, Any>) = Unit

private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    isLoadingState: MutableState<Boolean>,
    datesState: MutableState<List<String>>,
    isBusyState: MutableState<Boolean>,
    subledgersState: MutableState<List<SubledgerItemData>>,
    paramState: MutableState<SubledgerParam>,
    onDatesLoaded: ((List<String>) -> Unit)? = null
) {
    // Same bookset resolution as loadList: the stored id first, otherwise ensureContext.
    val currentBsId = bsIdState.longValue.takeIf { it > 0L } ?: ensureContext(bsIdState)
    if (userId <= 0L || currentBsId <= 0L) {
        isLoadingState.value = false
        return
    }
    isLoadingState.value = true
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/voucher/date/get",
                mapOf("uid" to userId, "bsId" to currentBsId)
            )
        }
        // On a non-200 reply the dates and rows stay as they were, and only the loading flag is
        // cleared.
        if (responseCode(response) != 200) {
            isLoadingState.value = false
            return
        }

        // Blank and non-scalar entries are dropped by asStringList, so only usable year-month
        // strings reach the picker.
        val loadedDates = asStringList(asMap(response["data"])?.get("dates"))
        datesState.value = loadedDates
        // The callback runs before loadList, so any range change it makes (initialize moves it to
        // the latest month) is the range the list query uses.
        onDatesLoaded?.invoke(loadedDates)
        // The dates state fills loadList's keywordsState slot, which savePageState stores as the
        // snapshot's dates.
        loadList(
            userId,
            logger,
            bsIdState,
            isLoadingState,
            isBusyState,
            subledgersState,
            paramState,
            datesState,
            false
        )
        // Saves again after loadList; by then the rows reflect the final range or the last good
        // result.
        savePageState(bsIdState, paramState, subledgersState, datesState)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.error("[StatSubledger] getDate failed", error.message ?: error)
        isLoadingState.value = false
        Uni.showToast("网络异常，请稍后再试")
    }
}

private suspend fun initialize(
    bsIdState: MutableLongState,
    paramState: MutableState<SubledgerParam>,
    subledgersState: MutableState<List<SubledgerItemData>>,
    datesState: MutableState<List<String>>,
    isLoadingState: MutableState<Boolean>,
    isBusyState: MutableState<Boolean>,
    userId: Long,
    logger: Logger
) {
    // The cache is keyed by bookset id, so switching booksets never restores another bookset's
    // snapshot.
    val contextId = ensureContext(bsIdState)
    val snapshot = SubledgerPageStateCache.get(contextId)
    // A cached snapshot restores the range, rows and dates with no network call, and both flags
    // are cleared in case a previous run left them set.
    if (snapshot != null) {
        bsIdState.longValue = snapshot.bsId
        paramState.value = snapshot.subledgerParam
        subledgersState.value = snapshot.subledgers
        datesState.value = snapshot.dates
        isLoadingState.value = false
        isBusyState.value = false
        return
    }
    // Provisional range of the current month; it stays in effect when no voucher dates come back.
    val month = currentYearMonth()
    paramState.value = SubledgerParam(sdate = month, edate = month)
    loadDates(
        userId,
        logger,
        bsIdState,
        isLoadingState,
        datesState,
        isBusyState,
        subledgersState,
        paramState
    ) { loadedDates ->
        // Default the range to the latest month that has vouchers.
        val latest = loadedDates.lastOrNull() ?: ""
        // Because the dates are forwarded in server order, lastOrNull is the last month the server
        // listed.
        if (latest.isNotBlank()) {
            paramState.value = paramState.value.copy(sdate = latest, edate = latest)
        }
        // This save runs before loadList; loadList saves again once the list is loaded.
        savePageState(bsIdState, paramState, subledgersState, datesState)
    }
}

private fun openDatePicker(
    controller: LabelPickerController,
    datesState: MutableState<List<String>>,
    pickerFieldState: MutableState<String>,
    paramState: MutableState<SubledgerParam>,
    scope: CoroutineScope,
    bsIdState: MutableLongState,
    subledgersState: MutableState<List<SubledgerItemData>>,
    userId: Long,
    logger: Logger,
    isLoadingState: MutableState<Boolean>,
    isBusyState: MutableState<Boolean>,
    field: String
) {
    // The keyboard from the search box is dismissed before the picker opens over the page.
    Uni.hideKeyboard()
    val options = toDateOptions(datesState.value)
    // With no voucher months there is nothing to choose, so the picker is not opened at all.
    if (options.isEmpty()) {
        return
    }
    pickerFieldState.value = field
    val current = if (field == "sdate") paramState.value.sdate else paramState.value.edate
    // A blank bound preselects the current month; if that month is not among the options,
    // resolvePickerIndexes falls back to the first entry.
    val selected = current.ifBlank { currentYearMonth() }
    // onConfirm captures this exact options list, so indexes in the result are resolved against
    // the same list the user saw.
    controller.open(
        LabelPickerOptions(
            options,
            resolvePickerIndexes(selected, options),
            onConfirm = { result ->
                onDatePicked(options, scope, pickerFieldState, paramState, bsIdState, subledgersState, datesState, userId, logger, isLoadingState, isBusyState, result)
            }
        )
    )
}

private fun onDatePicked(
    options: List<PickerItem>,
    scope: CoroutineScope,
    pickField: MutableState<String>,
    param: MutableState<SubledgerParam>,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    result: PickerResult
) {
    Uni.hideKeyboard()
    // If neither the picked values nor the indexes give a positive year and month, the pick is
    // ignored and nothing reloads.
    val (year, month) = toPickedYearMonth(result, options) ?: return
    // For year Y and month 3 this builds "Y-03", the same padded form the server dates and
    // currentYearMonth use.
    val picked = "$year-${padMonth(month)}"
    // The start month never goes past the end month and the end month never goes before the start month
    val next = when (readPickField(pickField)) {
        "sdate" -> {
            // Example: the end is Y-03 and the user picks Y-05 as the start. compareYearMonth
            // returns a positive value, so the start becomes Y-03 and the range is a single month.
            val sdate = if (compareYearMonth(picked, readParam(param).edate) > 0) readParam(param).edate else picked
            readParam(param).copy(sdate = sdate)
        }
        "edate" -> {
            val edate = if (compareYearMonth(readParam(param).sdate, picked) > 0) readParam(param).sdate else picked
            readParam(param).copy(edate = edate)
        }
        else -> readParam(param)
    }
    // The new filter is written and cached before the reload, so the cache holds the chosen range
    // even if the query then fails.
    writeParam(param, next)
    savePageState(bsId, param, subledgers, dates)
    // The reload shows the blocking indicator; isRefreshing is passed as the busy flag so loadList
    // clears it when done.
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, subledgers, param, dates, true)
    }
}

private fun onSearch(
    scope: CoroutineScope,
    param: MutableState<SubledgerParam>,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    keyword: String
) {
    Uni.hideKeyboard()
    // The submitted text replaces the keyword, even if it differs from what onKeywordChange last
    // stored.
    writeParam(param, readParam(param).copy(keyword = keyword))
    savePageState(bsId, param, subledgers, dates)
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, subledgers, param, dates, true)
    }
}

private fun onRefresh(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    subledgers: MutableState<List<SubledgerItemData>>,
    param: MutableState<SubledgerParam>,
    dates: MutableState<List<String>>
) {
    // While a refresh is still running, further pulls are ignored so that requests don't overlap.
    if (refreshInFlight(isRefreshing)) {
        return
    }
    // The flag is set before launching, so a second pull in the same frame is already blocked;
    // loadList's finally clears it.
    setRefreshInFlight(isRefreshing, true)
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, subledgers, param, dates, false)
    }
}

private fun openSubledgerDetail(
    navigate: (String, Map<String, Any?>) -> Unit,
    bsId: MutableLongState,
    param: MutableState<SubledgerParam>,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    data: SubledgerItemData
) {
    // The snapshot is saved first, so a later initialize for the same bookset finds this range and
    // these rows instead of reloading.
    savePageState(bsId, param, subledgers, dates)
    // The detail page gets the row's code and subject plus the current range, so it can show the
    // same period.
    navigate(
        "pages/bookset/stat/subjects/components/propertydetail",
        mapOf(
            "code" to data.code,
            "subject" to data.subject,
            "sdate" to readParam(param).sdate,
            "edate" to readParam(param).edate
        )
    )
}

private fun leavePage(onBack: () -> Unit) {
    // Clearing the cache means the next visit starts fresh from the voucher months instead of the
    // last filter.
    SubledgerPageStateCache.clear()
    onBack()
}

private fun onKeywordChange(
    param: MutableState<SubledgerParam>,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    dates: MutableState<List<String>>,
    value: String
) {
    // Typing only updates and caches the keyword; no query runs until the search is submitted.
    writeParam(param, readParam(param).copy(keyword = value))
    savePageState(bsId, param, subledgers, dates)
}

private fun openStartDatePicker(
    controller: LabelPickerController,
    param: MutableState<SubledgerParam>,
    pickField: MutableState<String>,
    dates: MutableState<List<String>>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    // The field name picks which end of the range the shared picker edits; openEndDatePicker
    // differs only in passing "edate".
    openDatePicker(
        controller, dates, pickField, param, scope, bsId, subledgers, userId, logger, isLoading, isRefreshing,
        "sdate"
    )
}

private fun openEndDatePicker(
    controller: LabelPickerController,
    param: MutableState<SubledgerParam>,
    pickField: MutableState<String>,
    dates: MutableState<List<String>>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    subledgers: MutableState<List<SubledgerItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>
) {
    openDatePicker(
        controller, dates, pickField, param, scope, bsId, subledgers, userId, logger, isLoading, isRefreshing,
        "edate"
    )
}

/**
 * Stat content of the subledger screen: nav bar, filter row, table header,
 * and either the refreshable list or the empty state.
 */
@Composable
private fun StatSubledgerContent(
    subledgerParam: SubledgerParam,
    subledgers: List<SubledgerItemData>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onRefresh: () -> Unit,
    onItemClick: (SubledgerItemData) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "科目总账",
            onBackClick = onBack
        )
        SubledgerFilterRow(
            param = subledgerParam,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        SubledgerTableHeader()
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // The Refresher wraps only a non-empty list, so pull-to-refresh is not offered while
            // there are no rows.
            if (subledgers.isEmpty()) {
                EmptyState(isLoading = isLoading)
            } else {
                Refresher(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
                        // The index is part of the key so that two rows with the same code and
                        // subject still get the unique keys LazyColumn requires.
                        itemsIndexed(
                            items = subledgers,
                            key = { index, item -> "${item.code}_${item.subject}_${index}" }
                        ) { index, item ->
                            Item(item, onClickItem = onItemClick)
                        }
                        // Trailing spacer with navigation bar padding, so the last row is not
                        // hidden under the system bar.
                        item {
                            Spacer(
                                modifier = Modifier
                                    .navigationBarsPadding()
                                    .fillMaxWidth()
                                    .height(8.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

// Filter row: start/end date buttons on the left, keyword search box on the right.
@Composable
private fun SubledgerFilterRow(param: SubledgerParam, onKeywordChange: (String) -> Unit, onSearch: (String) -> Unit, onStartDateClick: () -> Unit, onEndDateClick: () -> Unit) {
    // Fixed 40dp bar: the date buttons keep their intrinsic width and the search box takes the
    // remaining space through weight(1f).
    Row(modifier = Modifier.fillMaxWidth().height(40.dp).background(color = colorResource(id = R.color.color_FFFFFF)), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.height(40.dp).padding(start = 15.dp, end = 7.5.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            DateButton(text = toPeriodText(param.sdate), onClick = onStartDateClick)
            Spacer(modifier = Modifier.padding(start = 5.dp, end = 5.dp).width(5.dp).height(1.5.dp).background(color = colorResource(id = R.color.color_333333)))
            DateButton(text = toPeriodText(param.edate), onClick = onEndDateClick)
        }
        // onTextChange only stores the keyword, while onTextSubmit, fired by the Search IME
        // action, runs the query.
        SearchInputBar(text = param.keyword, placeholder = "搜索", modifier = Modifier.weight(1f).padding(end = 15.dp), inputBarBorderRadius = 80f, enterKeyType = ImeAction.Search, onTextChange = onKeywordChange, onTextSubmit = onSearch)
    }
}

@Composable
private fun DateButton(text: String, onClick: () -> Unit) {
    // Fixed 110x30dp button; the clip applies before PressableBox draws its background, so the
    // pressed color keeps the rounded corners.
    PressableBox(
        modifier = Modifier.width(110.dp).height(30.dp).clip(shape = RoundedCornerShape(4.dp)).border(width = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC), shape = RoundedCornerShape(4.dp)),
        normalBackground = colorResource(id = R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The font size goes through the display service, so it follows the app's font
            // scaling; long period text is cut with an ellipsis on one line.
            Text(text = text, color = colorResource(id = R.color.color_000000), fontSize = getDisplayService().getFontSize(12f).sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Image(painter = painterResource(id = R.drawable.book_down), contentDescription = null, modifier = Modifier.padding(start = 2.5.dp).size(11.dp), contentScale = ContentScale.Fit)
        }
    }
}

@Composable
private fun SubledgerTableHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 7.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the first column is start-aligned; the amount columns use the default end alignment
        // so figures line up on the right.
        HeaderCell("日期/科目", Modifier.width(60.dp), alignEnd = false)
        HeaderCell("借方", Modifier.width(75.dp))
        HeaderCell("贷方", Modifier.width(75.dp))
        HeaderCell("方向/余额", Modifier.width(100.dp))
    }
}

@Composable
private fun HeaderCell(
    text: String,
    modifier: Modifier,
    alignEnd: Boolean = true
) {
    Row(
        modifier = modifier,
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

// Box that swaps its background while pressed; falls back to the shared pressed color.
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = androidx.compose.runtime.remember {
        MutableInteractionSource()
    }
    // Press state comes from the shared interaction source; with indication set to null, the
    // background swap is the only press feedback.
    val isPressed by interactionSource.collectIsPressedAsState()

    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)

    Box(modifier = modifier
        .background(if (isPressed) pressedColor else normalBackground)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )) {
        content()
    }
}

/**
 * Missing code or subject become empty strings, and children that are not maps are skipped, so a
 * malformed row still yields an item.
 */
private fun Map<String, Any?>.toSubledgerItemData(): SubledgerItemData {
    return SubledgerItemData(
        asString(this["code"]),
        asString(this["subject"]),
        asList(this["children"])
            .mapNotNull { asMap(it)?.let { toSubledgerChildItemData(it) } },
    )
}

/**
 * Fields are read by server key and passed by position; amounts keep their number or string form
 * through asSubledgerValue instead of being parsed.
 */
private fun toSubledgerChildItemData(map: Map<String, Any?>): SubledgerChildItemData {
    return SubledgerChildItemData(
        asString(map["date"]),
        asString(map["summary"]),
        asSubledgerValue(map["jie"]),
        asSubledgerValue(map["dai"]),
        asString(map["orien"]),
        asSubledgerValue(map["balance"]),
    )
}

// Groups "year-month" strings into year options with their months, newest year first.
private fun toDateOptions(dates: List<String>): List<PickerItem> {
    // Insertion-ordered map: months within a year keep the order in which they first appear in the
    // input.
    val monthsByYear = linkedMapOf<Int, MutableList<Int>>()
    dates.forEach { date ->
        val parts = date.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull()
        val month = parts.getOrNull(1)?.toIntOrNull()
        // Strings without a positive numeric year and month are dropped, and so are duplicate
        // months.
        if (year != null && month != null && year > 0 && month > 0) {
            val months = monthsByYear.getOrPut(year) { mutableListOf() }
            if (!months.contains(month)) {
                months.add(month)
            }
        }
    }
    // Example: input Y-01, Y-03, Y-01 gives one option labelled "Y年" with children "1期" and "3期".
    // Years are sorted ascending and then reversed, so the newest year comes first.
    return monthsByYear.keys
        .sorted()
        .map { year ->
            val months = monthsByYear[year].orEmpty()
            PickerItem(
                "${year}年",
                year.toString(),
                months.map { month -> PickerItem("${month}期", month.toString()) },
            )
        }
        .asReversed()
}

private fun resolvePickerIndexes(text: String, options: List<PickerItem>): List<Int> {
    // Empty options preselect 0/0; the caller already returns earlier in that case.
    if (options.isEmpty()) return listOf(0, 0)
    val parts = text.split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0
    // If the year is absent both indexes stay 0; if the year matches but the month does not, the
    // month index stays 0 within that year.
    options.forEachIndexed { optionIndex, item ->
        if (item.value.toIntOrNull() == year) {
            item.children.forEachIndexed { childIndex, child ->
                if (child.value.toIntOrNull() == month) {
                    monthIndex = childIndex
                }
            }
            yearIndex = optionIndex
        }
    }
    return listOf(yearIndex, monthIndex)
}

private fun toPickedYearMonth(pickerResult: PickerResult, options: List<PickerItem>): Pair<Int, Int>? {
    // The picker's value strings come first; the index path below is only a fallback when they are
    // not positive numbers.
    val year = pickerResult.value.getOrNull(0)?.toIntOrNull()
    val month = pickerResult.value.getOrNull(1)?.toIntOrNull()
    if (year != null && month != null && year > 0 && month > 0) return year to month

    val yearIndex = pickerResult.index.getOrElse(0) { 0 }
    val monthIndex = pickerResult.index.getOrElse(1) { 0 }
    // Out-of-range indexes give null, and onDatePicked then ignores the pick.
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    return yearItem.value.toIntOrNull()
        ?.takeIf { it > 0 }
        ?.let { yearValue ->
            monthItem.value.toIntOrNull()
                ?.takeIf { it > 0 }
                ?.let { monthValue -> yearValue to monthValue }
        }
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    // Calendar.MONTH is zero-based, hence the +1; month 3 is padded to "03".
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

// Call forms the handlers above use for the helpers of this file.
private fun padMonth(month: Int): String = month.padMonth()
/**
 * The refresh-in-flight check reads the same isRefreshing state that loadList clears.
 */
private fun refreshInFlight(state: MutableState<Boolean>): Boolean = state.value

/**
 * A member padMonth(Int) and an extension on Int would both compile to padMonth(int) on the JVM,
 * so the extension gets a distinct JVM name.
 */
@JvmName("padMonthExt") private fun Int.padMonth(): String {
    return if (this < 10) "0$this" else "$this"
}

private fun toPeriodText(text: String): String {
    // A blank bound shows the current month, matching the preselection used by openDatePicker.
    val value = text.ifBlank { currentYearMonth() }
    val parts = value.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    // Example: "Y-03" gives "Y年第03期"; a value without "-" has no month part and gives an empty
    // label.
    return if (year.isBlank() || month.isBlank()) "" else "${year}年第${month}期"
}

/**
 * Compares year first, then month; a part that does not parse counts as 0. Example: Y-05 against
 * Y-03 returns a positive value.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (leftYear != rightYear) {
        leftYear.compareTo(rightYear)
    } else {
        leftMonth.compareTo(rightMonth)
    }
}

private fun responseCode(map: Map<String, Any?>): Int {
    // "code" wins when it parses; if it is missing or not numeric, "status" is used, and then 0,
    // which never equals 200.
    return asInt(map["code"], asInt(map["status"]))
}

@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? {
    // Keys are stringified and values are converted recursively, so nested JSONObject/JSONArray
    // values become maps and lists. A string that is not a JSON object gives null.
    return when (value) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to toJsonValue(it.value) }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

@Suppress("UNCHECKED_CAST")
private fun asList(value: Any?): List<Any?> {
    // Every element goes through toJsonValue; a string that is not a JSON array, or any other
    // type, gives an empty list.
    return when (value) {
        is Collection<*> -> value.map(::toJsonValue)
        is Array<*> -> value.map(::toJsonValue)
        is JSONArray -> toListValue(value)
        is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

private fun asString(value: Any?, default: String = ""): String {
    // JSON null and Kotlin null both give the default, as does a blank string.
    if (value == null || value == JSONObject.NULL) return default
    return when (value) {
        is String -> value.ifBlank { default }
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Numeric strings with a fraction are truncated: "12.7" fails toLongOrNull, parses as a double and
 * gives 12. true maps to 1 and false to 0.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (value) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong, with the result narrowed to Int.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (value) 1 else 0
        else -> default
    }
}

/**
 * Items are kept only when asString gives non-blank text, so maps, lists and blanks are dropped.
 */
private fun asStringList(value: Any?): List<String> {
    return asList(value).mapNotNull { item ->
        asString(item).takeIf(String::isNotBlank)
    }
}

private fun asSubledgerValue(value: Any?): Any {
    // Scalars pass through unchanged; null, JSON null and nested structures become an empty
    // string.
    return when (value) {
        null, JSONObject.NULL -> ""
        is Number -> value
        is String -> value
        is Boolean -> value
        else -> ""
    }
}

@Suppress("UNCHECKED_CAST")
private fun toMap(obj: JSONObject): Map<String, Any?> {
    // Insertion-ordered, so entries follow the key order that keys() yields.
    val map = linkedMapOf<String, Any?>()
    val keys = obj.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = toJsonValue(obj.opt(key))
    }
    return map
}

@Suppress("UNCHECKED_CAST")
private fun toListValue(array: JSONArray): List<Any?> {
    // opt returns JSON null for null slots, and toJsonValue turns that into Kotlin null.
    return (0 until array.length()).map { index ->
        toJsonValue(array.opt(index))
    }
}

@Suppress("UNCHECKED_CAST")
private fun toJsonValue(value: Any?): Any? {
    return when (value) {
        // The recursion ends at scalars, which are returned as they are; only JSON containers and
        // JSON null are converted.
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> readPickField(state: androidx.compose.runtime.State<T>): T = state.value

private fun <T> setRefreshInFlight(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

/**
 * The bookset state is a MutableLongState, which is also a MutableState<Long>, so this generic
 * setter accepts it and boxes the value.
 */
private fun <T> writeBsId(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeParam(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}
