/*
 * Shows a subject balance report for the current book set, filtered by a start and end accounting
 * period, one detail subject and a keyword. On first entry the page either restores a cached
 * snapshot or fetches the available periods and then the balance list through httpManager. Every
 * filter change follows the same order: update the MutableState holders, call savePageState, then
 * launch loadList in the page's coroutine scope. The detail-subject choice comes back from a
 * separate selector page as an EventUtil event, or as a sticky event if it arrived earlier, and is
 * applied by statBalancePageApplySubject. The helpers at the end turn loose JSON-like values
 * (maps, JSONObject, JSONArray, strings) into typed Kotlin values.
 */
package cn.valrorio.finance.pages.bookset.stat.balance

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.BalanceItemData
import cn.valrorio.finance.pages.bookset.stat.balance.components.item.Item
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.LabelPickerOptions
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import cn.valrorio.common.components.PickerItem
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.common.components.PickerResult
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Event name used for both the live listener and the sticky read. openSubjectSelector and
 * listenSubject repeat the same text as literals, so all three must stay equal.
 */
private const val BALANCE_SUBJECT_EVENT = "bookset.stat.balance.subject"
private const val PROPERTY_DETAIL_ROUTE = "pages/bookset/stat/subjects/components/propertydetail"
private const val SEARCH_SELECTOR_ROUTE = "pages/book/common/search_selector/search_selector"

/**
 * Holds all page state in remembered MutableState holders and passes those holders, not their
 * values, to the top-level handlers, which read and write them directly.
 */
@Composable
fun StatBalancePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  val logger = remember { Logger("StatBalance") }
  val scope = rememberCoroutineScope()
  // Shared by openDatePicker, which opens it, and LabelPicker at the end of the page, which draws
  // it.
  val datePickerState = remember { LabelPickerController() }
  // Read once per composition lifetime; statBalancePageLoadDates skips all network work when this
  // id is zero or negative.
  val runtimeUserId = remember { userService.getRuntimeUserId() }
  val dates = remember { mutableStateOf(emptyList<String>()) }
  val balanceSearch = remember { mutableStateOf(BalanceParam()) }
  val selectedSubjects = remember { mutableStateOf(emptyList<SubjectOption>()) }
  val selected = remember { mutableStateOf(emptyList<SelectedItem>()) }
  val balances = remember { mutableStateOf(emptyList<BalanceItemData>()) }
  val loading = remember { mutableStateOf(false) }
  val refreshing = remember { mutableStateOf(false) }
  val keyword = remember { mutableStateOf("") }
  // Starts from the service's current book set; initialize may overwrite it with the id stored in
  // a cached snapshot.
  val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }

  // Keyed on scope and logger only. All other arguments are stable remembered holders, so the
  // lambda never captures stale state.
  val onSubjectSelected = remember(scope, logger) {
    { result: Any? ->
      statBalancePageHandleSubjectSelection(scope, balanceSearch, selected, bsId, dates, selectedSubjects, balances, runtimeUserId, logger, loading, refreshing, result)
    }
  }
  // Lets the listener, which is registered once, always call the newest handler without being
  // registered again.
  val latestSubjectSelection = rememberUpdatedState(onSubjectSelected)
  // Keyed on Unit, so the listener is added once when the page enters composition and removed by
  // the onDispose in listenSubject when it leaves.
  DisposableEffect(Unit) {
    listenSubject(latestSubjectSelection)
  }
  // Runs again whenever params changes. The sticky event is read only after initialize has
  // finished, so a pending subject is applied on top of the restored or freshly loaded state, not
  // overwritten by it.
  LaunchedEffect(params) {
    initialize(bsId, dates, balanceSearch, selectedSubjects, selected, balances, loading, refreshing, runtimeUserId, logger)
    // Apply a subject selection that is still pending as a sticky event.
    EventUtil.consumeSticky(BALANCE_SUBJECT_EVENT)?.let(latestSubjectSelection.value)
  }

  // Values are unwrapped here so the content composable stays stateless; every callback sends its
  // work back to a handler that owns the MutableState holders.
  StatBalanceContent(
    balanceSearch.value,
    selected.value,
    balances.value,
    loading.value,
    refreshing.value,
    { leavePage(onBack) },
    { value -> onKeywordChange(balanceSearch, value) },
    { value ->
      onSearch(scope, balanceSearch, bsId, dates, selectedSubjects, selected, balances, runtimeUserId, logger, loading, refreshing, value)
    },
    {
      // The last argument tells the picker which end of the period range it edits. The keyword
      // holder is passed as the editing-field store.
      openDatePicker(datePickerState, dates, keyword, balanceSearch, scope, bsId, selectedSubjects, selected, balances, runtimeUserId, logger, loading, refreshing, "sdate")
    },
    {
      openDatePicker(datePickerState, dates, keyword, balanceSearch, scope, bsId, selectedSubjects, selected, balances, runtimeUserId, logger, loading, refreshing, "edate")
    },
    { openSubjectSelector(onNavigate, selectedSubjects, balanceSearch) },
    { index ->
      // Dropping a chip clears that filter: an empty option removes it and reloads.
      selected.value.getOrNull(index)?.let {
        statBalancePageApplySubject(scope, balanceSearch, selected, bsId, dates, selectedSubjects, balances, runtimeUserId, logger, loading, refreshing, it.type, SubjectOption())
      }
    },
    { clearSelected(scope, selected, balanceSearch, bsId, dates, selectedSubjects, balances, runtimeUserId, logger, loading, refreshing) },
    { onRefresh(scope, refreshing, runtimeUserId, logger, bsId, loading, balances, balanceSearch, selectedSubjects, dates, selected) },
    { item -> openBalanceDetail(onNavigate, bsId, dates, balanceSearch, selectedSubjects, selected, balances, item) },
  )
  // Drawn after the content so the picker appears above the page when the controller is opened.
  LabelPicker(datePickerState)
}

/**
 * Applies or clears the detail-subject filter. Other types return at once because "明细科目" is the
 * only chip type this page handles.
 */
private fun statBalancePageApplySubject(
    scope: CoroutineScope,
    balanceParam: MutableState<BalanceParam>,
    selectedList: MutableState<List<SelectedItem>>,
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    subjectItems: MutableState<List<SubjectOption>>,
    balances: MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    type: String,
    option: SubjectOption
) {
    // Example: a chip of another type removed through the filter bar reaches this line and changes
    // nothing.
    if (type != "明细科目") return
    val prev = balanceParamOf(balanceParam).subject
    setBalanceParam(balanceParam, balanceParamOf(balanceParam).copy(subject = option))
    val currentList = selectedList.value
    // A blank code means "no subject". The "全部" entry in the selector and the empty SubjectOption
    // used for chip removal both take the else branch and drop the chip.
    val newList = if (option.code.isNotBlank()) {
        val newItem = SelectedItem(type, option)
        val idx = currentList.indexOfFirst { it.type == type }
        // Replacing in place keeps the chip's position in the bar; a first selection is added at
        // the end.
        if (idx >= 0) currentList.toMutableList().also { it[idx] = newItem } else currentList + newItem
    } else {
        currentList.filter { it.type != type }
    }
    setSelectedList(selectedList, newList)
    // Saved before the reload starts, so the cache already holds the new filter even if loadList
    // is cancelled.
    savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    // Reload only when the chosen subject actually changed
    if (prev != option) {
        scope.launch {
            loadList(userId, logger, bsId, isLoading, isRefreshing, balances, balanceParam, subjectItems, dates, selectedList, true)
        }
    }
}

// 处理 key-value 返回的科目选择事件
private fun statBalancePageHandleSubjectSelection(
    scope: kotlinx.coroutines.CoroutineScope,
    balanceParam: androidx.compose.runtime.MutableState<BalanceParam>,
    selectedList: androidx.compose.runtime.MutableState<List<SelectedItem>>,
    bsId: androidx.compose.runtime.MutableLongState,
    dates: androidx.compose.runtime.MutableState<List<String>>,
    subjectItems: androidx.compose.runtime.MutableState<List<SubjectOption>>,
    balances: androidx.compose.runtime.MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    data: Any?
) {
    // A payload that is neither a map nor JSON-object text becomes an empty SubjectOption, which
    // clears the subject filter.
    val dataMap = data.asMap()
    val option = dataMap?.let { it.toSubjectOption() } ?: SubjectOption()
    statBalancePageApplySubject(
        scope = scope,
        balanceParam = balanceParam,
        selectedList = selectedList,
        bsId = bsId,
        dates = dates,
        subjectItems = subjectItems,
        balances = balances,
        userId = userId,
        logger = logger,
        isLoading = isLoading,
        isRefreshing = isRefreshing,
        type = "明细科目",
        option = option
    )
}

/**
 * Fetches the periods that have vouchers, stores them in dates, reports the newest one through
 * onDate, then loads the balance list for the resulting filter.
 */
private suspend fun statBalancePageLoadDates(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    isLoading: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    isRefreshing: MutableState<Boolean>,
    balances: MutableState<List<BalanceItemData>>,
    balanceParam: MutableState<BalanceParam>,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    onDate: ((String) -> Unit)? = null
) {
    // The context id, not bsId.value directly, is what goes into the request.
    val contextBsId = ensureContext(bsId)
    // With no user or no book set, nothing is requested and the loading flag is left as it was.
    if (userId <= 0 || contextBsId <= 0) return
    setLoading(isLoading, true)
    // The global loading indicator is separate from isLoading; each path below hides it exactly
    // once.
    Uni.showLoading()
    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>("finance/voucher/date/get", mapOf(
                "uid" to userId,
                "bsId" to contextBsId
            ))
        }
        // Hidden before the response is parsed, so a parse failure in the catch block hides it a
        // second time.
        Uni.hideLoading()
        // responseCode reads "code" first and falls back to "status"; anything other than 200 only
        // clears the loading flag, and dates and balances stay unchanged.
        val success = response.responseCode() == 200
        if (success) {
            val data = response["data"].asMap()
            val dateList = data?.get("dates").asStringList()
            setDates(dates, dateList)
            // onDate runs before loadList, so initialize can move both period ends to the newest
            // period before the list is requested. An empty date list passes "" to it.
            onDate?.invoke(dateList.lastOrNull() ?: "")
            // On success this function does not clear isLoading itself; it moves straight to
            // loadList with the flag still set.
            loadList(userId, logger, bsId, isLoading, isRefreshing, balances, balanceParam, subjectItems, dates, selectedList, false)
            savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
        } else {
            setLoading(isLoading, false)
        }
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        // Every other failure, including a non-JSON response, is logged and shown as a network
        // toast, and the list is left as it was.
        logger.error("[StatBalance] getDate failed", e.message ?: e)
        Uni.hideLoading()
        setLoading(isLoading, false)
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Page start-up: a cached snapshot for the book set restores everything without any request;
 * otherwise both period ends default to the current month before the dates are fetched.
 */
private suspend fun initialize(
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    balanceParam: MutableState<BalanceParam>,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    userId: Long,
    logger: Logger
) {
    val contextBsId = ensureContext(bsId)
    // Restore the cached page state for this book set, if there is one
    val snapshot = BalancePageStateCache.get(contextBsId)
    // The early return skips the network entirely, so a restored page shows the cached balances
    // until the user refreshes or changes a filter.
    if (snapshot != null) {
        setBsId(bsId, snapshot.bsId)
        setDates(dates, snapshot.dates)
        setBalanceParam(balanceParam, snapshot.balanceParam)
        setSubjectItems(subjectItems, snapshot.subjectItems)
        setSelectedList(selectedList, snapshot.selectedList)
        setBalances(balances, snapshot.balances)
        setLoading(isLoading, false)
        setRefreshing(isRefreshing, false)
        return
    }
    // Set before loading, so if the date request fails or returns no dates, the filter still shows
    // the current month.
    val month = currentYearMonth()
    setBalanceParam(balanceParam, BalanceParam(month, month))
    statBalancePageLoadDates(
        userId,
        logger,
        bsId,
        isLoading,
        dates,
        isRefreshing,
        balances,
        balanceParam,
        subjectItems,
        selectedList
    ) { latestDate ->
        if (latestDate.isNotBlank()) {
            // Example: dates ending in "9-04" set both sdate and edate to "9-04" before loadList
            // reads balanceParam.
            setBalanceParam(
                balanceParam,
                balanceParamOf(balanceParam).copy(sdate = latestDate, edate = latestDate)
            )
        }
        savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    }
}

/**
 * Opens the year/period picker for one end of the range and, on confirm, stores the clamped value
 * and reloads the list.
 */
private fun openDatePicker(
    controller: LabelPickerController,
    dates: MutableState<List<String>>,
    editingField: MutableState<String>,
    balanceParam: MutableState<BalanceParam>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    field: String
) {
    // Closes the soft keyboard that the keyword field may have opened, so it does not cover the
    // picker.
    Uni.hideKeyboard()
    val options = dates.value.toDateOptions()
    // With no loaded periods the picker never opens, for example while the date request has
    // failed.
    if (options.isEmpty()) return
    // Stored before opening because onConfirm reads the field from this holder rather than from
    // the captured parameter.
    setEditingField(editingField, field)
    // A blank end is shown as the current month, which may not be among the options;
    // resolvePickerIndexes then falls back to index 0.
    val value = if (field == "sdate") {
        balanceParamOf(balanceParam).sdate.ifBlank { currentYearMonth() }
    } else {
        balanceParamOf(balanceParam).edate.ifBlank { currentYearMonth() }
    }
    // On confirm, the picked year and period become "year-MM". Example: picking "9-07" as start
    // while the end is "9-05" stores sdate "9-05"; picking end "9-02" while the start is "9-04"
    // stores edate "9-04". An unreadable result returns without any change.
    controller.open(
        LabelPickerOptions(
            data = options,
            value = value.resolvePickerIndexes(options),
            onConfirm = { result ->
                Uni.hideKeyboard()
                val picked = result.toPickedYearMonth(options) ?: return@LabelPickerOptions
                val next = "${picked.first}-${picked.second.padMonth()}"
                val current = balanceParamOf(balanceParam)
                // Keep the start month not after the end month
                val nextParam = when (editingField.value) {
                    "sdate" -> current.copy(sdate = if (compareYearMonth(next, current.edate) > 0) current.edate else next)
                    "edate" -> current.copy(edate = if (compareYearMonth(current.sdate, next) > 0) current.sdate else next)
                    else -> current
                }
                setBalanceParam(balanceParam, nextParam)
                savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
                scope.launch {
                    loadList(
                        userId,
                        logger,
                        bsId,
                        isLoading,
                        isRefreshing,
                        balances,
                        balanceParam,
                        subjectItems,
                        dates,
                        selectedList,
                        false
                    )
                }
            }
        )
    )
}

/**
 * Opens the shared search selector; its result returns as the event named below and is handled by
 * statBalancePageHandleSubjectSelection.
 */
private fun openSubjectSelector(
    navigateTo: (String, Map<String, Any?>) -> Unit,
    subjectItems: MutableState<List<SubjectOption>>,
    balanceParam: MutableState<BalanceParam>
) {
    Uni.hideKeyboard()
    // The leading "全部" entry has an empty code, so choosing it clears the subject filter in
    // statBalancePageApplySubject.
    val subjectOptions = listOf(SubjectOption("全部", "")) + subjectItems.value
    // The "key" map tells the selector which fields of each entry give the label and the value,
    // matching toRouteMap's name and code.
    navigateTo(
        "pages/book/common/search_selector/search_selector",
        mapOf(
            "title" to "选择明细科目",
            "event" to "bookset.stat.balance.subject",
            "callbackId" to "bookset.stat.balance.subject",
            "value" to balanceParamOf(balanceParam).subject.toRouteMap(),
            "list" to subjectOptions.map { it.toRouteMap() },
            "key" to mapOf("name" to "name", "value" to "code")
        )
    )
}

/**
 * Runs on keyboard submit: stores the submitted text as the keyword, saves state and reloads the
 * list.
 */
private fun onSearch(
    scope: CoroutineScope,
    balanceParam: MutableState<BalanceParam>,
    bsId: MutableLongState,
    dates: MutableState<List<String>>,
    subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>,
    balances: MutableState<List<BalanceItemData>>,
    userId: Long,
    logger: Logger,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    keyword: String
) {
    Uni.hideKeyboard()
    val current = balanceParamOf(balanceParam)
    setBalanceParam(
        balanceParam,
        current.copy(
            keyword = keyword
        )
    )
    // Saved before launching so the cached keyword matches what the reload uses.
    savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    scope.launch {
        loadList(
            userId,
            logger,
            bsId,
            isLoading,
            isRefreshing,
            balances,
            balanceParam,
            subjectItems,
            dates,
            selectedList,
            true
        )
    }
}

/** 清空已选类型与科目筛选，并重新加载列表 */
private fun clearSelected(
    scope: CoroutineScope, selectedList: MutableState<List<SelectedItem>>, balanceParam: MutableState<BalanceParam>,
    bsId: MutableLongState, dates: MutableState<List<String>>, subjectItems: MutableState<List<SubjectOption>>,
    balances: MutableState<List<BalanceItemData>>, userId: Long, logger: Logger,
    isLoading: MutableState<Boolean>, isRefreshing: MutableState<Boolean>
) {
    // Clears both the chips and the subject and keyword they mirror, so the filter bar and the
    // request filter stay in step.
    selectedList.value = emptyList()
    balanceParam.value = balanceParam.value.copy(subject = SubjectOption(), keyword = "")
    savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, balances, balanceParam, subjectItems, dates, selectedList, true)
    }
}

/** 打开科目余额明细页，合计行不可点击 */
private fun openBalanceDetail(
    route: (String, Map<String, Any?>) -> Unit, bsId: MutableLongState, dates: MutableState<List<String>>,
    balanceParam: MutableState<BalanceParam>, subjectItems: MutableState<List<SubjectOption>>,
    selectedList: MutableState<List<SelectedItem>>, balances: MutableState<List<BalanceItemData>>,
    item: BalanceItemData
) {
    // The summary row labelled "合计" has no detail page, so a tap on it is ignored.
    if (item.subject == "合计") return
    // State is stored before leaving; initialize later looks up the cache by book set id.
    savePageState(bsId, dates, balanceParam, subjectItems, selectedList, balances)
    route(
        "pages/bookset/stat/subjects/components/propertydetail",
        mapOf(
            "code" to item.code, "subject" to item.subject,
            "sdate" to balanceParam.value.sdate, "edate" to balanceParam.value.edate
        )
    )
}

/** 下拉刷新，刷新中时忽略重复触发 */
private fun onRefresh(
    scope: CoroutineScope, isRefreshing: MutableState<Boolean>, userId: Long, logger: Logger,
    bsId: MutableLongState, isLoading: MutableState<Boolean>, balances: MutableState<List<BalanceItemData>>,
    balanceParam: MutableState<BalanceParam>, subjectItems: MutableState<List<SubjectOption>>,
    dates: MutableState<List<String>>, selectedList: MutableState<List<SelectedItem>>
) {
    // A second pull while a refresh is running is dropped.
    if (isRefreshing.value) return
    // Set synchronously before the launch so a trigger arriving before the coroutine starts is
    // also dropped.
    isRefreshing.value = true
    scope.launch {
        loadList(userId, logger, bsId, isLoading, isRefreshing, balances, balanceParam, subjectItems, dates, selectedList, false)
    }
}

/** 离开页面时清除页面状态缓存 */
private fun leavePage(route: () -> Unit) {
    // The cache is cleared before onBack runs.
    BalancePageStateCache.clear()
    route()
}

/** 监听科目选择事件，离开页面时取消监听 */
private fun DisposableEffectScope.listenSubject(
    onSubject: State<(Any?) -> Unit>
): DisposableEffectResult {
    // The literal must equal BALANCE_SUBJECT_EVENT. The handler is read from State when each event
    // fires, not when the listener is registered.
    val listenerId = EventUtil.on("bookset.stat.balance.subject") { onSubject.value(it) }
    // Unregistering by id removes only this page's listener.
    return onDispose { EventUtil.off(listenerId) }
}

/** 关键字输入变化 */
private fun onKeywordChange(balanceParam: MutableState<BalanceParam>, keyword: String) {
    // Only tracks typing; no save or reload happens until onSearch runs on submit.
    balanceParam.value = balanceParam.value.copy(keyword = keyword)
}

/**
 * Stateless layout: nav bar, filter panel, an optional chip bar, then either the balance list or
 * the empty state.
 */
@Composable
private fun StatBalanceContent(
    balanceParam: BalanceParam,
    selectedList: List<SelectedItem>,
    balances: List<BalanceItemData>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onSubjectClick: () -> Unit,
    onRemoveSelected: (Int) -> Unit,
    onClearSelected: () -> Unit,
    onRefresh: () -> Unit,
    onItemClick: (BalanceItemData) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "科目余额表",
            onBackClick = onBack
        )
        BalanceFilterPanel(
            balanceParam = balanceParam,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick,
            onSubjectClick = onSubjectClick
        )

        // The chip bar takes no space when no filter is selected.
        if (selectedList.isNotEmpty()) {
            SelectedFilterBar(
                selectedList = selectedList,
                onRemoveSelected = onRemoveSelected,
                onClearSelected = onClearSelected,
            )
        }

        // 内容区域
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            // Pull-to-refresh wraps only a non-empty list, so the empty state offers no refresh
            // gesture.
            if (balances.isNotEmpty()) {
                Refresher(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                            .background(colorResource(R.color.color_F0F0F0)),
                    ) {
                        // The index is part of the key so rows with the same code and subject,
                        // such as repeated summary rows, never collide.
                        itemsIndexed(
                            items = balances,
                            key = { index, item -> "${item.code}_${item.subject}_$index" }
                        ) { _, item ->
                            Item(
                                item = item,
                                onClickItem = onItemClick
                            )
                        }
                        // Trailing space so the last row is not flush with the bottom edge.
                        item {
                            Spacer(modifier = Modifier.height(48.dp))
                        }
                    }
                }
            } else {
                // 空状态
                EmptyState(isLoading = isLoading)
            }
        }

    }
}

// Filter panel of the balance report: the accounting period dates and the subject search field.
@Composable
private fun BalanceFilterPanel(
    balanceParam: BalanceParam,
    onKeywordChange: (String) -> Unit,
    onSearch: (String) -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onSubjectClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FilterLabel(text = "会计期间", showArrow = false, onClick = {})
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .padding(end = 15.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DateButton(
                    text = balanceParam.sdate.toPeriodText(),
                    modifier = Modifier.weight(1f),
                    onClick = onStartDateClick,
                )
                // A short horizontal bar between the two date buttons acts as the range dash.
                Spacer(modifier = Modifier.padding(start = 4.dp, end = 4.dp).width(5.dp).height(1.5.dp).background(colorResource(R.color.color_333333)))
                DateButton(
                    text = balanceParam.edate.toPeriodText(),
                    modifier = Modifier.weight(1f),
                    onClick = onEndDateClick,
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only this label is clickable; "会计期间" above passes an empty click handler.
            FilterLabel(text = "明细科目", showArrow = true, isLeftEdge = true, onClick = onSubjectClick)
            // Typing updates the keyword through onKeywordChange; the list reloads only on the IME
            // search action through onSearch.
            SearchInputBar(
                modifier = Modifier.weight(1f).padding(end = 15.dp),
                placeholder = "搜索科目",
                text = balanceParam.keyword,
                enterKeyType = ImeAction.Search,
                onTextChange = onKeywordChange,
                onTextSubmit = onSearch,
            )
        }
    }
}

/** 筛选标签：文字加可隐藏的下拉箭头 */
@Composable
private fun FilterLabel(text: String, showArrow: Boolean, isLeftEdge: Boolean = false, onClick: () -> Unit) {
    // The left-edge label uses pressEffectClickable with its own inset settings; other labels use
    // PressableBox with a transparent normal background.
    if (isLeftEdge) {
        Box(
            modifier = Modifier
                .width(90.dp)
                .height(30.dp)
                .pressEffectClickable(
                    position = PressPosition.Left,
                    tightSides = setOf(PressSide.Right),
                    edgeContentInset = 10.dp,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            FilterLabelContent(text, showArrow, Arrangement.Start)
        }
    } else {
        PressableBox(
            modifier = Modifier
                .width(90.dp)
                .height(30.dp),
            normalBackground = Color.Transparent,
            onClick = onClick,
        ) {
            FilterLabelContent(text, showArrow, Arrangement.Center)
        }
    }
}

@Composable
private fun BoxScope.FilterLabelContent(
    text: String,
    showArrow: Boolean,
    horizontalArrangement: Arrangement.Horizontal,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 14-unit size passes through the display service before becoming sp, so the text
        // follows the app's font scaling.
        val fontSize = displayService.getFontSize(14f).sp
        Text(
            text = text,
            fontSize = fontSize,
            color = colorResource(R.color.color_000000),
            maxLines = 1,
        )
        val imgResId = R.drawable.book_down
        val img = painterResource(imgResId)
        // The arrow keeps its space when hidden so the label width stays the same
        Image(
            painter = img,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(11.dp)
                .then(if (!showArrow) Modifier.background(Color.Transparent) else Modifier),
            contentScale = ContentScale.Fit,
            alpha = if (showArrow) 1f else 0f,
        )
    }
}

/** 带边框的日期按钮 */
@Composable
private fun DateButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Clipping comes before the border, so the pressed background and the border share the same
    // rounded corners.
    PressableBox(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        normalBackground = colorResource(R.color.color_FFFFFF),
        onClick = onClick,
    ) {
        val fontSize = displayService.getFontSize(14f).sp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = text,
                fontSize = fontSize,
                color = colorResource(R.color.color_000000),
                maxLines = 1,
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Same text-and-arrow layout as DateButton's content, but at font size 12 and with ellipsis on
 * overflow.
 */
val dateButtonContent: @Composable BoxScope.(String) -> Unit = { date ->
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = date,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(11.dp)
        )
    }
}

// Item key built from the item's type, value code and position.
val selectedFilterBarKey: (Int, SelectedItem) -> Any =
    { index, item -> "${item.type}_${item.value.code}_$index" }

/**
 * Shows one removable chip per selected filter plus a trailing button that clears them all.
 */
@Composable
private fun SelectedFilterBar(
    selectedList: List<SelectedItem>,
    onRemoveSelected: (Int) -> Unit,
    onClearSelected: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        LazyRow(
            modifier = Modifier
                .weight(1f)
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Chips pass their list index upward; the page maps it back to the SelectedItem and
            // clears that type's filter.
            itemsIndexed(
                items = selectedList,
                key = selectedFilterBarKey,
            ) { index, selected ->
                SelectedFilterChip(
                    text = selected.value.name,
                    onClick = { onRemoveSelected(index) }
                )
            }
        }
        // Its content comes from ComposableSingletonsBalance.deleteIcon.
        PressableBox(
            modifier = Modifier
                .width(30.dp)
                .height(30.dp),
            normalBackground = colorResource(R.color.color_F0F0F0),
            onClick = onClearSelected,
            content = ComposableSingletonsBalance.deleteIcon
        )
    }
}

@Composable
internal fun SelectedFilterChip(
    text: String,
    onClick: () -> Unit,
) {
    // Padding is applied before the clip, so the start gap stays outside the rounded white chip.
    PressableBox(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp)),
        normalBackground = colorResource(R.color.color_FFFFFF),
        onClick = onClick,
        content = { SelectedFilterChipContent(text) }
    )
}

@Composable
private fun BoxScope.SelectedFilterChipContent(text: String) {
    Row(
        modifier = Modifier
            .height(22.dp)
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(9.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

/**
 * A box that swaps its background while pressed instead of showing a ripple.
 */
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The same interaction source feeds both the pressed state and the clickable, so the
    // background follows this box's own presses.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    // With pressedBackground null the pressed colour falls back to R.color.color_pressed.
    Box(
        modifier = modifier
            .background(if (isPressed) pressedBackground ?: colorResource(R.color.color_pressed) else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.TopStart,
        content = content
    )
}

/**
 * Missing or blank code and subject become "", and each amount keeps its number, string or boolean
 * value, otherwise "", through asBalanceValue.
 */
internal fun Map<String, Any?>.toBalanceItemData(): BalanceItemData = BalanceItemData(
    code = get("code").asString(),
    subject = get("subject").asString(),
    sjie = get("sjie").asBalanceValue(),
    sdai = get("sdai").asBalanceValue(),
    cjie = get("cjie").asBalanceValue(),
    cdai = get("cdai").asBalanceValue(),
    ejie = get("ejie").asBalanceValue(),
    edai = get("edai").asBalanceValue(),
)

/**
 * Missing fields become "", so an incomplete payload gives a blank code, which
 * statBalancePageApplySubject treats as clearing the filter.
 */
internal fun Map<String, Any?>.toSubjectOption(): SubjectOption = SubjectOption(
    name = get("name").asString(),
    code = get("code").asString(),
)

// Groups "year-period" strings by year into picker items with the periods as children, newest year first.
private fun List<String>.toDateOptions(): List<PickerItem> {
    // The linked map keeps periods in the order they first appear within each year.
    val groupedPeriods = linkedMapOf<Int, MutableList<Int>>()
    forEach { period ->
        val parts = period.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull()
        val month = parts.getOrNull(1)?.toIntOrNull()
        // Entries that do not split into a positive year and a positive number are skipped, for
        // example "9" or "9-x".
        if (year != null && month != null && year > 0 && month > 0) {
            val months = groupedPeriods.getOrPut(year) { mutableListOf() }
            // Duplicate periods are dropped. Example: ["5-11", "6-01", "5-11", "5-12"] gives 6年
            // with 1期, then 5年 with 11期 and 12期.
            if (month !in months) months += month
        }
    }
    // Years are sorted ascending and then reversed, so the newest year is at index 0. Period
    // values stay unpadded, for example "1", not "01".
    return groupedPeriods.keys.sorted().map { year ->
        PickerItem(
            label = "${year}年",
            value = year.toString(),
            children = (groupedPeriods[year] ?: emptyList())
                .map { month ->
                    PickerItem(
                        label = "${month}期",
                        value = month.toString()
                    )
                }
        )
    }.asReversed()
}

// Maps a "parent-child" value string to the matching picker indexes.
private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    // With no options the picker still gets two zero indexes.
    if (options.isEmpty()) {
        return listOf(0, 0)
    }
    // Example: "5-03" against options [6年, 5年 with 11期 and 3期] gives parent 1 and child 1, because
    // "03" and "3" both parse to 3.
    val parts = split("-")
    val parent = parts.getOrNull(0)?.toIntOrNull()
    val child = parts.getOrNull(1)?.toIntOrNull()
    var parentIndex = 0
    var childIndex = 0
    // If the year is not found, both indexes stay 0; if the year is found but the period is not,
    // the child index stays 0.
    options.forEachIndexed { index, item ->
        if (item.value.toIntOrNull() == parent) {
            item.children.forEachIndexed { childPos, childItem ->
                if (childItem.value.toIntOrNull() == child) {
                    childIndex = childPos
                }
            }
            parentIndex = index
        }
    }
    return listOf(parentIndex, childIndex)
}

// Prefers the picked values; falls back to resolving the picked indexes against the options.
private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    // Uses the picked values when both parse to positive numbers, for example ["5", "3"] gives (5,
    // 3).
    val year = value.getOrNull(0)?.toIntOrNull()
    val month = value.getOrNull(1)?.toIntOrNull()
    if (year != null && month != null && year > 0 && month > 0) {
        return year to month
    }
    // Otherwise uses the picked indexes, defaulting missing entries to 0, and reads the year and
    // period values from the options at those positions.
    val indexYear = index.getOrElse(0) { 0 }
    val indexMonth = index.getOrElse(1) { 0 }
    val indexedYear = options.getOrNull(indexYear) ?: return null
    val indexedMonth = indexedYear.children.getOrNull(indexMonth) ?: return null
    val fallbackYear = indexedYear.value.toIntOrNull() ?: return null
    val fallbackMonth = indexedMonth.value.toIntOrNull() ?: return null
    // Returns null for a non-positive pair or an unreadable value, and onConfirm then keeps the
    // current range.
    return if (fallbackYear > 0 && fallbackMonth > 0) fallbackYear to fallbackMonth else null
}

/**
 * Calendar.MONTH counts from 0, so 1 is added; the third month of the year gives "year-03".
 */
private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

/**
 * Pads single digits only: 3 gives "03", 12 gives "12".
 */
private fun Int.padMonth(): String = if (this < 10) "0$this" else toString()

// Formats a "year-month" string as a period label; blank input uses the current month.
private fun String.toPeriodText(): String {
    // Blank input becomes the current month, so the date buttons never show an empty label.
    val parts = ifBlank { currentYearMonth() }.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    // Example: "5-03" gives "5年第03期"; a value without "-" has an empty period part and gives "".
    return if (year.isBlank() || month.isBlank()) "" else "${year}年第${month}期"
}

/**
 * Compares "year-period" strings numerically and returns the sign of the difference.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    // Unreadable or missing parts count as 0.
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    // Example: "5-11" against "6-02" compares the years and returns negative; "6-02" against
    // "6-02" returns 0.
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

/**
 * Reads "code" first and uses "status" as the default when "code" is missing or unreadable.
 * Example: {"code": "x", "status": 200} gives 200; neither key gives 0.
 */
internal fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Converts each value on the way through, so nested objects and arrays become maps and lists, and
 * JSONObject.NULL becomes null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns the raw stored value for the key without throwing.
        result[key] = opt(key).toJsonValue()
    }
    return result
}

/**
 * Converts each element the same way as map values.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index -> opt(index).toJsonValue() }
}

/**
 * Only JSON containers and JSON null are converted; any other value, including a plain Kotlin Map,
 * is returned as it is.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are turned into strings with toString; a string is parsed as a JSON object, and text
 * that does not parse gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value.toJsonValue() }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Never returns null: unparsable text or any other type gives an empty list.
 */
internal fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Blank strings and unsupported types, such as maps or lists, give defaultValue; numbers and
 * booleans are turned into text, for example 12.5 gives "12.5".
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> if (isBlank()) defaultValue else this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Nulls and blank entries are dropped. Example: ["5-01", null, "", 3] gives ["5-01", "3"].
 */
internal fun Any?.asStringList(): List<String> {
    return asList()
        .mapNotNull { value -> value.asString().takeIf(String::isNotBlank) }
}

/**
 * Decimal text is truncated: "12.9" gives 12. Text that is not a number gives defaultValue.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong with Int, so "200.0" gives 200 in responseCode.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Keeps numbers, strings and booleans unchanged so each amount is shown as received; null and any
 * other type give "".
 */
private fun Any?.asBalanceValue(): Any {
    return when (this) {
        null, JSONObject.NULL -> ""
        is Number -> this
        is String -> this
        is Boolean -> this
        else -> ""
    }
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setBalanceParam(state: androidx.compose.runtime.MutableState<T>, value: T) {
    // Each setter writes the holder's value directly, which triggers recomposition of every reader
    // of that state.
    state.value = value
}

private fun <T> setBalances(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

/**
 * Takes bsId as a MutableLongState, which is also a MutableState of Long, so the generic setter
 * fits.
 */
private fun <T> setBsId(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setDates(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setEditingField(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSelectedList(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setSubjectItems(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

