/*
 * Shows a paged list of detail rows for one accounting subject over a chosen period range. The
 * page supports keyword search, a date-order toggle, pull-to-refresh, load-more on scroll and
 * opening a row's voucher. StatSubjectsPropertydetailComponent keeps all page state in remembered
 * Compose states and passes the state objects themselves, not their values, into top-level
 * helpers, so the helpers read and write the same state the UI renders. On entry the page either
 * restores a snapshot from PropertyDetailPageStateCache or fetches the period list and then the
 * first page; later actions edit queryParam, save a snapshot and call reload or loadData, which
 * both end in getList. isLoading serialises these requests: loadData drops a call while it is set,
 * and reload waits for it to clear. The helpers at the end turn loosely typed response maps, JSON
 * values and year-month strings into typed rows, page info and picker options.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.border
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.interaction.collectIsPressedAsState
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import cn.valrorio.finance.pages.bookset.stat.subjects.components.item.SubjectsItemData
import cn.valrorio.finance.pages.bookset.stat.subjects.components.item.Item
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Page entry point: it creates every state object once with remember, wires the effects and
 * handlers to them, and renders PropertyDetailContent plus the period picker. params is read only
 * by the first effect, which reruns whenever a different params map arrives. onNavigate is used
 * only to open a voucher, with the route string and an "id" entry.
 */
@Composable
fun StatSubjectsPropertydetailComponent(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("StatSubjectsPropertydetail") }
    val scope = rememberCoroutineScope()
    val labelPickerController = remember { LabelPickerController() }
    val listState = rememberLazyListState()
    
    // Read once, at first composition; a later change of the runtime user is not seen by this page
    // instance, and every request helper rejects a value of 0 or below.
    val userId = remember { userService.runtimeUserId }

    // 路由数据
    val routeData = remember { mutableStateOf(params.toPropertyDetailRouteData()) }

    // 页面标题
    val navTitle = remember { mutableStateOf(routeData.value.title()) }

    // 查询参数
    val queryParam = remember { mutableStateOf(routeData.value.toQueryParam()) }

    // 分页信息
    val pageInfo = remember { mutableStateOf(PropertyDetailPageInfo()) }

    // 明细列表
    val subjects = remember { mutableStateOf<List<PropertyDetailRow>>(emptyList()) }

    // 期间列表
    val dates = remember { mutableStateOf<List<String>>(emptyList()) }

    // 加载状态
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }

    // 当前打开的期间选择器
    val pickerType = remember { mutableStateOf("") }

    // 账簿ID
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }

    // 列表是否已离开顶部
    val showScrollToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    // 初始化加载数据
    LaunchedEffect(params) {
        // 解析路由参数
        val data = params.toPropertyDetailRouteData()
        // The bookset id is refreshed from the service before the cache lookup, so the snapshot is
        // looked up by the current bookset together with the route's subject code.
        val currentBsId = ensureContext(bsId)

        // On a cache hit every state is restored from the snapshot and all three loading flags are
        // cleared, and the effect returns without any network request, so rows, page position and
        // filters are exactly as they were saved.
        PropertyDetailPageStateCache.get(currentBsId, data.code)?.let { snapshot ->
            bsId.longValue = snapshot.bsId
            routeData.value = snapshot.routeData
            navTitle.value = snapshot.navTitle
            queryParam.value = snapshot.queryParam
            pageInfo.value = snapshot.pageInfo
            subjects.value = snapshot.subjects
            dates.value = snapshot.dates
            isLoading.value = false
            isRefreshing.value = false
            isLoadingMore.value = false
            EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())
            return@LaunchedEffect
        }

        // Without a snapshot the route data wins: the title and query parameters are rebuilt from
        // it, so blank start or end periods fall back to the current year-month.
        routeData.value = data
        navTitle.value = routeData.value.title()
        queryParam.value = routeData.value.toQueryParam()

        // The same event is fired on both paths, whether the page was restored or freshly loaded.
        EventUtil.fire("show-selected-voucher", emptyMap<String, Any>())

        // 加载会计期间
        loadDates(
            userId, logger, bsId, queryParam, dates, isLoading, subjects, listState,
            pageInfo, navTitle, routeData, isLoadingMore
        )
    }

    // 滚动到底部加载更多
    LaunchedEffect(listState, subjects.value, pageInfo.value.lastPage, isLoading.value) {
        // Emits the index of the last visible list item, or 0 when nothing is laid out, and
        // distinctUntilChanged lets the collector see only changes. The effect restarts when the
        // rows, the lastPage flag or isLoading change, and each restart emits the current index
        // again.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect(ListEndLoadMoreCollector(
                subjects, pageInfo, isLoading, scope, isRefreshing,
                isLoadingMore, userId, logger, bsId, queryParam,
                navTitle, routeData, dates
            ))
    }

    // handleBack and the other handle* lambdas are recreated on every recomposition; each one only
    // forwards the shared state objects to a top-level helper.
    val handleBack = {
        leavePage(onBack)
    }

    val handleSearch = {
        search(
            isLoading, bsId, queryParam, navTitle, routeData, pageInfo,
            subjects, dates, isLoadingMore, userId, logger, scope, listState
        )
    }

    val handlePickStartDate = {
        openStartDatePicker(
            labelPickerController, dates, pickerType, queryParam, scope, bsId, navTitle,
            routeData, pageInfo, subjects, isLoading, listState, userId, logger, isLoadingMore
        )
    }

    val handlePickEndDate = {
        openEndDatePicker(
            labelPickerController, dates, pickerType, queryParam, scope, bsId, navTitle,
            routeData, pageInfo, subjects, isLoading, listState, userId, logger, isLoadingMore
        )
    }

    val handleSort = {
        sort(
            queryParam, bsId, navTitle, routeData, pageInfo, subjects,
            isLoading, isLoadingMore, dates, userId, logger, scope, listState
        )
    }

    val handleRefresh = {
        refresh(
            pageInfo, isLoading, isRefreshing, isLoadingMore, userId,
            logger, scope, bsId, queryParam, subjects, navTitle, routeData, dates
        )
    }

    // The trailing Unit makes this lambda a () -> Unit instead of one returning the launched Job,
    // which matches onGoTop.
    val handleScrollToTop = {
        scope.launch {
            listState.scrollToItem(index = 0)
        }
        Unit
    }

    // Row taps go to openVoucher, which checks the row's vid and saves the page snapshot before
    // navigating.
    val handleRowClick: (PropertyDetailRow) -> Unit = { data ->
        openVoucher(
            onNavigate, bsId, queryParam, navTitle, routeData,
            pageInfo, subjects, dates, data
        )
    }

    // The content receives plain values read from the states, so reading them here subscribes this
    // composable to their changes. Keyword edits only update and save queryParam; a request
    // happens only on search submit.
    PropertyDetailContent(
        title = navTitle.value,
        param = queryParam.value,
        info = pageInfo.value,
        list = subjects.value,
        isLoading = isLoading.value,
        isRefreshing = isRefreshing.value,
        isLoadingMore = isLoadingMore.value,
        isShowGoTop = showScrollToTop.value,
        listState = listState,
        onBack = handleBack,
        onKeywordChange = { text ->
            updateKeyword(queryParam, bsId, navTitle, routeData, pageInfo, subjects, dates, text)
        },
        onSearch = handleSearch,
        onStartDateClick = handlePickStartDate,
        onEndDateClick = handlePickEndDate,
        onSortClick = handleSort,
        onRefresh = handleRefresh,
        onGoTop = handleScrollToTop,
        onRowClick = handleRowClick
    )

    // Renders the picker that openDatePicker opens through labelPickerController; without this
    // call controller.open has nothing to show.
    LabelPicker(labelPickerController)
}

/**
 * Reads the current bookset id from the service, writes it into the shared state and returns it.
 * It runs on page entry, at the start of loadDates, and from getList when the held id is 0 or
 * below.
 */
private suspend fun ensureContext(bsId: MutableLongState): Long {
    val resolvedBsId = booksetManagerService.getCurrentBsId()
    bsId.longValue = resolvedBsId
    return resolvedBsId
}

private const val LOAD_TYPE_LOAD = "load"

private const val LOAD_TYPE_REFRESH = "refresh"

private const val LOAD_TYPE_RELOAD = "reload"

private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"

// Loads the next page (or refreshes), updating the loading and refreshing flags around the request.
private suspend fun loadData(
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    subjects: MutableState<List<PropertyDetailRow>>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>,
    onRefresh: Boolean,
    isForceRefresh: Boolean = false,
) {
    // A request already in flight makes this call a no-op, so fast repeated scroll events cannot
    // start a second concurrent page fetch.
    if (isLoading.value) return
    // Load-more stops once the server reported the last page, while a refresh always goes through
    // because it restarts at page 1.
    if (pageInfo.value.lastPage && !onRefresh) return

    isLoading.value = true
    if (onRefresh) {
        // The refresh indicator is shown only when the caller passes isForceRefresh.
        isRefreshing.value = isForceRefresh
    } else {
        isLoadingMore.value = true
    }
    // The mode string decides in getList whether the page number restarts at 1 and whether rows
    // are replaced or merged.
    getList(userId, logger, bsId, queryParam, subjects, pageInfo, navTitle, routeData, dates, if (onRefresh) "refresh" else "load")
    // All flags are reset whatever getList returned, including when it failed or returned early,
    // so the spinner and footer never stay stuck.
    isLoading.value = false
    isRefreshing.value = false
    isLoadingMore.value = false
}

// Reloads the list; when refreshing a non-empty list it first scrolls back to the top
// (ignoring scroll failures) and shows the loading indicator.
internal suspend fun reload(
    isLoading: MutableState<Boolean>,
    subjects: MutableState<List<PropertyDetailRow>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>,
    isLoadingMore: MutableState<Boolean>,
    onRefresh: Boolean,
) {
    // Suspends until any in-flight load clears isLoading. The loop checks again after waking, so
    // if another coroutine took the flag first, this one waits again. Setting the flag right after
    // keeps loadData calls out for the duration.
    while (isLoading.value) snapshotFlow { isLoading.value }.first { !it }
    isLoading.value = true
    // The scroll to top and the blocking loading overlay apply only to a refresh of a list that
    // already has rows; a period change (onRefresh false) or a first load replaces the rows
    // silently.
    if (subjects.value.isNotEmpty() && onRefresh) {
        runCatching { listState.animateScrollToItem(0) }
        Uni.showLoading()
    }
    // "reload" always requests page 1 and replaces the rows, which discards any pages appended by
    // load-more.
    getList(userId, logger, bsId, queryParam, subjects, pageInfo, navTitle, routeData, dates, "reload")
    isLoading.value = false
    isLoadingMore.value = false
    // hideLoading runs whenever onRefresh is true, even when the rows were empty and showLoading
    // was skipped.
    if (onRefresh) Uni.hideLoading()
}

/**
 * Keeps the current page in the per-bookset cache so it can be restored later.
 */
private fun savePageState(
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    dates: MutableState<List<String>>,
) {
    // Nothing is saved while the bookset id is 0 or below or the subject code is blank, so a
    // snapshot always has a usable key.
    val targetBsId = bsId.longValue.takeIf { it > 0L } ?: return
    if (queryParam.value.code.isBlank()) return
    PropertyDetailPageStateCache.save(
        PropertyDetailPageSnapshot(
            targetBsId, queryParam.value.code, navTitle.value, routeData.value,
            queryParam.value, pageInfo.value, subjects.value, dates.value
        )
    )
}

/**
 * Fetches one page of the subject's detail rows. "refresh" and "reload" start over at page 1 and
 * replace the rows; "load" asks for the page after the rows already held and merges it in.
 */
private suspend fun getList(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    subjects: MutableState<List<PropertyDetailRow>>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>,
    mode: String,
): Boolean {
    // A held bookset id of 0 or below triggers a fresh read from the service before the request.
    val targetBsId = bsId.longValue.takeIf { it > 0L } ?: ensureContext(bsId)
    // These early returns happen before pageNum is touched, so an invalid user, bookset or code
    // leaves rows and page info unchanged.
    if (userId <= 0L || targetBsId <= 0L || queryParam.value.code.isBlank()) return false
    // For "load", the next page comes from the row count rounded up to whole pages. For example,
    // 40 rows with pageSize 20 gives 2 pages, so page 3 is requested; 45 rows gives 3, so page 4.
    val nextPageNum = if (mode != "refresh" && mode != "reload") {
        subjects.value.size.floorPage(pageInfo.value.pageSize) + 1
    } else {
        1
    }
    // pageNum is stored before the request, so it stays advanced even when the request fails.
    pageInfo.value = pageInfo.value.copy(pageNum = nextPageNum)
    return try {
        val param = queryParam.value
        // The request runs on the IO dispatcher; the state writes after it run back on the
        // caller's dispatcher once withContext returns.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/stat/subject/query",
                mapOf(
                    "uid" to userId,
                    "bsId" to targetBsId,
                    "sdate" to param.sdate,
                    "edate" to param.edate,
                    "code" to param.code,
                    "keyword" to param.keyword,
                    "desc" to param.desc,
                    "pageNum" to nextPageNum,
                    "pageSize" to pageInfo.value.pageSize
                )
            )
        }
        // The status comes from "code", falling back to "status" and then 0; any value other than
        // 200 returns false without touching rows or the server page info.
        if (response.responseCode() != 200) return false
        val data = response["data"].asMap()
        // Entries of "subjects" that are not maps are dropped by mapNotNull; a missing or
        // unparsable list yields no rows, which clears the list on refresh or reload.
        val list = data?.get("subjects").asList().mapNotNull { it.asMap()?.toPropertyDetailRow() }
        // Only "reload" and "refresh" replace the list; "load" merges the new page into the rows.
        subjects.value = if (mode != "reload" && mode != "refresh") mergeRows(subjects.value, list) else list
        // The server's page info replaces the local one. If it is missing, a fresh
        // PropertyDetailPageInfo is built that keeps only the current pageSize.
        pageInfo.value = data?.get("pageInfo").asMap()?.toPropertyDetailPageInfo()
            ?: PropertyDetailPageInfo(pageSize = pageInfo.value.pageSize)
        // Every successful page is written to the cache, so a later return to the page restores
        // exactly the rows fetched so far.
        savePageState(bsId, queryParam, navTitle, routeData, pageInfo, subjects, dates)
        true
    } catch (e: Exception) {
        logger.error("[StatSubjectsPropertydetail] getList failed", e.message ?: e)
        // A cancelled load (the page left) is no network error; the flags are still reset after it.
        if (e !is CancellationException) Uni.showToast("网络异常，请稍后再试")
        false
    }
}

/**
 * Fetches the bookset's voucher periods, stores them for the period pickers, and then performs the
 * first page load through reload. It returns silently when the user, bookset or subject code is
 * invalid, or when the period request does not answer 200. In those cases the period list and the
 * rows stay empty.
 */
private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    contextState: MutableLongState,
    paramState: MutableState<PropertyDetailParam>,
    dateListState: MutableState<List<String>>,
    loadingFlag: MutableState<Boolean>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    listState: LazyListState,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    stateText: MutableState<String>,
    routeDataState: MutableState<PropertyDetailRouteData>,
    refreshFlag: MutableState<Boolean>
) {
    val bsId = ensureContext(contextState)
    if (userId <= 0 || bsId <= 0) return
    val code = paramState.value.code
    if (code.isBlank()) return

    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                url = "finance/voucher/date/get",
                data = mapOf("uid" to userId, "bsId" to bsId)
            )
        }
        if (response.responseCode() != 200) return
        val data = response["data"].asMap()
        // Blank and non-scalar entries are dropped from the period list; an empty result later
        // makes openDatePicker return without opening anything.
        dateListState.value = data?.get("dates").asStringList()
        // The rows are loaded only after the periods arrived, and onRefresh is true; on a fresh
        // entry the rows are still empty, so no scroll or overlay happens.
        reload(
            loadingFlag, rowsState, listState, userId, logger, contextState, paramState,
            pageInfoState, stateText, routeDataState, dateListState, refreshFlag, true
        )
        savePageState(contextState, paramState, stateText, routeDataState, pageInfoState, rowsState, dateListState)
    } catch (exception: CancellationException) {
        // Cancellation, for example leaving the page mid-request, is rethrown before the general
        // catch, so it neither logs nor shows the network toast.
        throw exception
    } catch (exception: Exception) {
        logger.error("[StatSubjectsPropertydetail] getDate failed", exception.message ?: exception)
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Opens the period picker for the start ("sdate") or end ("edate") of the range. A confirmed pick
 * is clamped so that start never follows end, saved, and then the first page is reloaded. kind is
 * recorded in the shared pickerType state, and the confirm callback reads that state rather than
 * the kind argument.
 */
private fun openDatePicker(
    controller: LabelPickerController,
    dateListState: MutableState<List<String>>,
    pickedKindState: MutableState<String>,
    paramState: MutableState<PropertyDetailParam>,
    scope: CoroutineScope,
    contextState: MutableLongState,
    stateText: MutableState<String>,
    routeDataState: MutableState<PropertyDetailRouteData>,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    loadingFlag: MutableState<Boolean>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    refreshFlag: MutableState<Boolean>,
    kind: String
) {
    Uni.hideKeyboard()
    val options = dateListState.value.toDateOptions()
    // With no parsable periods loaded, the picker is not opened and pickerType keeps its previous
    // value.
    if (options.isEmpty()) return
    pickedKindState.value = kind
    // A blank period starts the picker on the current year-month; resolvePickerIndexes falls back
    // to index 0 for values that are not among the options.
    val current = when (kind) {
        "sdate" -> paramState.value.sdate.ifBlank { currentYearMonth() }
        else -> paramState.value.edate.ifBlank { currentYearMonth() }
    }
    controller.open(
        LabelPickerOptions(
            options,
            current.resolvePickerIndexes(options),
            onConfirm = onSelect@{ result ->
                Uni.hideKeyboard()
                // An unusable picker result ends the callback without changing any state.
                val picked = result.toPickedYearMonth(options) ?: return@onSelect
                // Builds the same zero-padded "year-MM" form that currentYearMonth produces, so
                // later comparisons and requests see one format.
                val value = "${picked.first}-${picked.second.padMonth()}"
                val currentParam = paramState.value
                // Keep the range ordered: the start never passes the end and vice versa.
                val nextParam = when (pickedKindState.value) {
                    "sdate" -> {
                        // compareYearMonth treats a blank or unparsable side as year 0, month 0.
                        // For example, with edate "Y-03" and a picked start "Y-05", the result is
                        // positive, so sdate becomes "Y-03".
                        val safeSdate = if (compareYearMonth(value, paramState.value.edate) > 0) {
                            paramState.value.edate
                        } else value
                        currentParam.copy(sdate = safeSdate)
                    }

                    "edate" -> {
                        val safeEdate = if (compareYearMonth(paramState.value.sdate, value) > 0) {
                            paramState.value.sdate
                        } else value
                        currentParam.copy(edate = safeEdate)
                    }

                    else -> currentParam
                }
                // The parameter is written before the snapshot save and the reload, so both use
                // the new range.
                paramState.value = nextParam
                savePageState(contextState, paramState, stateText, routeDataState, pageInfoState, rowsState, dateListState)
                // This reload passes onRefresh false, so the list is replaced without a scroll to
                // top or loading overlay.
                scope.launch {
                    reload(
                        loadingFlag, rowsState, listState, userId, logger, contextState, paramState,
                        pageInfoState, stateText, routeDataState, dateListState, refreshFlag, false
                    )
                }
            }
        )
    )
}

// Search, sort, load-more and refresh actions, which update the page state and then reload data.

private fun search(
    isLoading: MutableState<Boolean>,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    dates: MutableState<List<String>>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    listState: LazyListState
) {
    // The keyword is already in queryParam through updateKeyword, so search only saves and reloads
    // from page 1.
    Uni.hideKeyboard()
    savePageState(bsId, queryParam, navTitle, routeData, pageInfo, subjects, dates)
    scope.launch {
        reload(isLoading, subjects, listState, userId, logger, bsId, queryParam, pageInfo, navTitle, routeData, dates, isLoadingMore, true)
    }
}

private fun sort(
    queryParam: MutableState<PropertyDetailParam>,
    bsId: MutableLongState,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    dates: MutableState<List<String>>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    listState: LazyListState
) {
    Uni.hideKeyboard()
    // Flipping desc and saving happen before the reload is launched, so the request and the
    // snapshot both carry the new order.
    setQueryParam(queryParam, getQueryParam(queryParam).copy(desc = !getQueryParam(queryParam).desc))
    savePageState(bsId, queryParam, navTitle, routeData, pageInfo, subjects, dates)
    scope.launch {
        reload(isLoading, subjects, listState, userId, logger, bsId, queryParam, pageInfo, navTitle, routeData, dates, isLoadingMore, true)
    }
}

/**
 * Called with the shared states; it only launches loadData in load mode, which returns at once
 * while a request is running or after the last page.
 */
internal fun loadMore(
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    subjects: MutableState<List<PropertyDetailRow>>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>
) {
    scope.launch {
        loadData(
            isLoading = isLoading,
            pageInfo = pageInfo,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            userId = userId,
            logger = logger,
            bsId = bsId,
            queryParam = queryParam,
            subjects = subjects,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates,
            onRefresh = false
        )
    }
}

/**
 * Pull-to-refresh handler. pageNum is set to 1 first, and loadData then runs in refresh mode with
 * the indicator shown; getList sets pageNum to 1 again and replaces the rows.
 */
private fun refresh(
    pageInfo: MutableState<PropertyDetailPageInfo>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    scope: CoroutineScope,
    bsId: MutableLongState,
    queryParam: MutableState<PropertyDetailParam>,
    subjects: MutableState<List<PropertyDetailRow>>,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    dates: MutableState<List<String>>
) {
    Uni.hideKeyboard()
    setPageInfo(pageInfo, getPageInfo(pageInfo).copy(
        pageNum = 1// 重置页码为首页
    ))
    scope.launch {
        loadData(
            isLoading = isLoading,
            pageInfo = pageInfo,
            isRefreshing = isRefreshing,
            isLoadingMore = isLoadingMore,
            userId = userId,
            logger = logger,
            bsId = bsId,
            queryParam = queryParam,
            subjects = subjects,
            navTitle = navTitle,
            routeData = routeData,
            dates = dates,
            onRefresh = true,
            isForceRefresh = true
        )
    }
}

/**
 * Clears PropertyDetailPageStateCache before handing control to onBack; openVoucher, by contrast,
 * saves into it before navigating away.
 */
private fun leavePage(onBack: () -> Unit) {
    PropertyDetailPageStateCache.clear()
    onBack()
}

// Saves the current page state before navigating to the voucher page.
private fun openVoucher(
    navigateTo: (String, Map<String, Any?>) -> Unit,
    pageNo: MutableLongState,
    paramState: MutableState<PropertyDetailParam>,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    row: PropertyDetailRow
) {
    Uni.hideKeyboard()
    // A vid of 0 or below, which asLong produces for missing or unparsable values, is rejected
    // with a toast instead of opening an invalid voucher.
    if (row.vid <= 0L) {
        Uni.showToast("参数错误，请稍后再试")
        return
    }
    savePageState(pageNo, paramState, keywordState, routeState, pageInfoState, rowsState, subjectsState)
    // The voucher route gets only the row's vid, under the key "id".
    navigateTo("pages/bookset/voucher/voucher", mapOf("id" to row.vid))
}

private fun updateKeyword(
    paramState: MutableState<PropertyDetailParam>,
    pageNo: MutableLongState,
    keywordState: MutableState<String>,
    routeState: MutableState<PropertyDetailRouteData>,
    pageInfoState: MutableState<PropertyDetailPageInfo>,
    rowsState: MutableState<List<PropertyDetailRow>>,
    subjectsState: MutableState<List<String>>,
    value: String
) {
    // Only the keyword changes and the snapshot is saved; no request is made until the user
    // submits a search.
    writeParam(paramState, readParam(paramState).copy(keyword = value))
    savePageState(pageNo, paramState, keywordState, routeState, pageInfoState, rowsState, subjectsState)
}

/**
 * Thin wrapper that fixes kind to "sdate", so the UI callback needs no extra argument;
 * openEndDatePicker below does the same with "edate".
 */
private fun openStartDatePicker(
    controller: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerType: MutableState<String>,
    queryParam: MutableState<PropertyDetailParam>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    isLoading: MutableState<Boolean>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    isLoadingMore: MutableState<Boolean>
) {
    openDatePicker(
        controller, dates, pickerType, queryParam, scope, bsId, navTitle, routeData, pageInfo,
        subjects, isLoading, listState, userId, logger, isLoadingMore, "sdate"
    )
}

private fun openEndDatePicker(
    controller: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerType: MutableState<String>,
    queryParam: MutableState<PropertyDetailParam>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    navTitle: MutableState<String>,
    routeData: MutableState<PropertyDetailRouteData>,
    pageInfo: MutableState<PropertyDetailPageInfo>,
    subjects: MutableState<List<PropertyDetailRow>>,
    isLoading: MutableState<Boolean>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    isLoadingMore: MutableState<Boolean>
) {
    openDatePicker(
        controller, dates, pickerType, queryParam, scope, bsId, navTitle, routeData, pageInfo,
        subjects, isLoading, listState, userId, logger, isLoadingMore, "edate"
    )
}

/**
 * Launches an immediate, non-animated jump to the first list item in the given scope.
 */
private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch {
        listState.scrollToItem(0)
    }
}

/**
 * Stateless page layout: a nav bar, the period and search row, the column header, and a body that
 * fills the remaining height. The body shows the empty state when there are no rows; otherwise it
 * shows the list inside the pull-to-refresh wrapper. Pull-to-refresh is therefore only available
 * once at least one row exists.
 */
@Composable
private fun PropertyDetailContent(
    title: String,
    param: PropertyDetailParam,
    info: PropertyDetailPageInfo,
    list: List<PropertyDetailRow>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    isShowGoTop: Boolean,
    listState: LazyListState,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onSortClick: () -> Unit,
    onRefresh: () -> Unit,
    onGoTop: () -> Unit,
    onRowClick: (PropertyDetailRow) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = title,
            onBackClick = onBack
        )
        FilterSearchRow(
            queryParam = param,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick
        )
        HeaderRow(onSortClick = onSortClick)

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0)),
            contentAlignment = Alignment.TopStart
        ) {
            if (list.isEmpty()) {
                // The empty state also receives isLoading, so BooksetStatEmptyState can render the
                // loading case separately from a truly empty result.
                EmptyState(isLoading)
            } else {
                Refresher(
                    refreshing = isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    PropertyDetailList(listState, list, onRowClick, isLoadingMore, info)
                }
            }

            // The go-top image is drawn after the list in the same Box, so it overlays the list at
            // the bottom-right corner; it appears once the first visible item index is above 0.
            if (isShowGoTop) {
                Image(
                    painter = painterResource(R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(RoundedCornerShape(42.5.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onGoTop
                        ),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

// Scrollable list of property detail rows followed by a load-more footer.
@Composable
private fun BoxScope.PropertyDetailList(
    lazyListState: LazyListState,
    dataList: List<PropertyDetailRow>,
    goDetail: (item: PropertyDetailRow) -> Unit,
    nuLoadMore: Boolean,
    stats: PropertyDetailPageInfo
) {
    // The content lambda is remembered with the rows, click handler, load-more flag and page info
    // as keys, so LazyColumn gets a new content block only when one of these changes.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = lazyListState,
        content = remember<LazyListScope.() -> Unit>(
            dataList,
            goDetail,
            nuLoadMore,
            stats
        ) {
            {
                // The item key joins id, vid and the index, so rows that share an id and vid still
                // get unique keys; the index part also means a merge that shifts positions changes
                // keys.
                itemsIndexed(
                    dataList,
                    key = { m, item -> "${item.id}_${item.vid}_$m" }
                ) { m, _ ->
                    Item(item = dataList[m].toSubjectsItemData(), onClickItem = { goDetail(dataList[m]) })
                }
                item {
                    // The footer's second text is filled only when the server reported the last
                    // page; otherwise it stays blank.
                    LoadMore(
                        nuLoadMore, dataList.isNotEmpty(), listOf(
                            "正在拼命拉取...",
                            if (stats.lastPage) "-- 没有更多了 --" else "",
                        )
                    )
                }
            }
        }
    )
}

/**
 * Top filter row: two period buttons joined by a short dash on the left, and a search bar taking
 * the remaining width. Submitting from the keyboard's search action calls onSearch, while each
 * text change goes to onKeywordChange.
 */
@Composable
private fun FilterSearchRow(
    queryParam: PropertyDetailParam, onKeywordChange: (String) -> Unit, onSearch: () -> Unit,
    onStartDateClick: () -> Unit, onEndDateClick: () -> Unit,
) {

    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier
                .height(40.dp)
                .padding(
                    start = 15.dp,
                    top = 0.dp,
                    end = 7.5.dp,
                    bottom = 0.dp
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The stored "year-MM" value is shown through toPeriodText, and a blank value is shown
            // as the current period.
            DateButton(queryParam.sdate.toPeriodText(), onStartDateClick)
            Spacer(
                Modifier
                    .padding(
                        1.dp,
                        0.dp,
                        1.dp,
                        0.dp
                    )
                    .width(5.dp)
                    .height(1.5.dp)
                    .background(colorResource(R.color.color_333333))
            )
            DateButton(queryParam.edate.toPeriodText(), onEndDateClick)
        }

        SearchInputBar(
            Modifier
                .weight(1f)
                .padding(
                    0.dp,
                    0.dp,
                    15.dp,
                    0.dp
                ),
            placeholder = "搜索",
            text = queryParam.keyword,
            inputBarBackgroundColor = colorResource(R.color.color_F0F0F0),
            enterKeyType = ImeAction.Search,
            onTextChange = onKeywordChange,
            onTextSubmit = { onSearch() }
        )
    }
}

/**
 * Fixed 110 by 30 dp bordered button showing one line of period text, ellipsized if too long,
 * followed by a down arrow; the press colour comes from PressableBox.
 */
@Composable
private fun DateButton(
  text: String,
  onClick: () -> Unit
) {
  PressableBox(
    modifier = Modifier
      .width(110.dp)
      .height(30.dp)
      .clip(RoundedCornerShape(4.dp))
      .border(
        width = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC),
        shape = RoundedCornerShape(4.dp)
      ),
    normalBackground = colorResource(R.color.color_FFFFFF),

    onClick = onClick
  ) {
    Row(
      modifier = Modifier
        .fillMaxSize()
        .padding(start = 8.dp, end = 8.dp),
      horizontalArrangement = Arrangement.Center,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Text(
        text = text,
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(12f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
      )
      Image(
        painter = painterResource(id = cn.valrorio.finance.R.drawable.book_down),
        contentDescription = null,
        modifier = Modifier.padding(start = 2.5.dp).size(11.dp),
        contentScale = ContentScale.Fit
      )
    }
  }
}

/**
 * Column header. Only the date column is clickable, and it calls onSortClick, which flips the date
 * order. The amount and direction/balance labels are static HeaderCells.
 */
@Composable
private fun HeaderRow(onSortClick: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().height(45.dp)
      .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp)
      .background(colorResource(R.color.color_FFFFFF)),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // 日期列
    PressableBox(
      modifier = Modifier.width(90.dp),
      normalBackground = Color.Transparent,
      onClick = onSortClick
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        androidx.compose.material.Text(
            text = "日期",
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = colorResource(R.color.color_989898)
        )
        androidx.compose.foundation.Image(
            painter = painterResource(id = cn.valrorio.finance.R.drawable.book_down),
            contentDescription = "",
            modifier = androidx.compose.ui.Modifier
                .padding(start = 2.5.dp)
                .size(11.dp),
            contentScale = androidx.compose.ui.layout.ContentScale.Fit,
        )
      }
    }

    // 金额列
    HeaderCell("金额", startPadding = 40.dp)

    // 方向/余额列
    HeaderCell("方向/余额", alignEnd = true)
  }
}

/**
 * 110 dp wide bold label; alignEnd pushes the text to the right edge, and startPadding indents it
 * from the left.
 */
@Composable
private fun HeaderCell(
  text: String,
  startPadding: Dp = 0.dp,
  alignEnd: Boolean = false
) {
  Row(
    modifier = Modifier.width(110.dp),
    horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    Text(
      modifier = Modifier.padding(start = startPadding),
      text = text,
      color = colorResource(R.color.color_333333),
      fontSize =  getDisplayService().getFontSize(12f).sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1
    )
  }
}

@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading)
}

// Box whose background switches to the pressed color while it is being pressed.
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // The same interaction source feeds both the pressed-state read and clickable, so the
    // background change follows the actual touch.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A null pressedBackground falls back to the shared pressed colour resource.
    val pressedColor = pressedBackground ?: colorResource(R.color.color_pressed)
    // indication is null, so the background swap is the only visual press feedback.
    Box(
        modifier = modifier
            .background(if (isPressed) pressedColor else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
    ) {
        content()
    }
}

/**
 * Blank route periods default to the current year-month for both ends, so a request always carries
 * a range.
 */
private fun PropertyDetailRouteData.toQueryParam(): PropertyDetailParam {
    val currentYearMonth = currentYearMonth()
    return PropertyDetailParam(
        code = code,
        sdate = sdate.ifBlank { currentYearMonth },
        edate = edate.ifBlank { currentYearMonth }
    )
}

/**
 * Joins code and subject with a space and trims, so a blank subject leaves just the code, and both
 * blank give an empty title.
 */
private fun PropertyDetailRouteData.title(): String {
    return "$code $subject".trim()
}

private fun Map<String, Any?>.toPropertyDetailRouteData(): PropertyDetailRouteData {
    // Route values are looked up in a nested "param" map first, then "routeParam", then the map
    // itself. A nested value given as a JSON string is parsed by asMap.
    val source = this["param"].asMap() ?: this["routeParam"].asMap() ?: this
    // asString treats blank strings as missing, so a blank "subject" falls back to "label", and
    // missing periods stay blank for toQueryParam to fill.
    return PropertyDetailRouteData(
        code = source["code"].asString(),
        subject = source["subject"].asString(source["label"].asString()),
        sdate = source["sdate"].asString(),
        edate = source["edate"].asString()
    )
}

/**
 * Converts one response entry into a row. The id falls back to the vid text when "id" is blank, so
 * mergeRows can still match such rows. jie, dai and balance keep their raw number or string type.
 */
private fun Map<String, Any?>.toPropertyDetailRow(): PropertyDetailRow {
    return PropertyDetailRow(
        id = this["id"].asString().ifBlank { this["vid"].asString() },
        vid = this["vid"].asLong(),
        date = this["date"].asString(),
        num = this["num"].asString(),
        orien = this["orien"].asString(),
        summary = this["summary"].asString(),
        jie = this["jie"].asSubjectValue(),
        dai = this["dai"].asSubjectValue(),
        balance = this["balance"].asSubjectValue()
    )
}

/**
 * Copies the display fields into the item component's data class; id and vid are not passed on, so
 * the item cannot open the voucher by itself.
 */
internal fun PropertyDetailRow.toSubjectsItemData(): SubjectsItemData {
    return SubjectsItemData(
        date = date,
        num = num,
        orien = orien,
        summary = summary,
        jie = jie,
        dai = dai,
        balance = balance
    )
}

/**
 * pageNum and pageSize are clamped to at least 1, with pageSize defaulting to 20. lastPage accepts
 * booleans, non-zero numbers, and the strings "1" or "true", and is false when missing.
 */
private fun Map<String, Any?>.toPropertyDetailPageInfo(): PropertyDetailPageInfo {
    return PropertyDetailPageInfo(
        total = this["total"].asInt(),
        totalPage = this["totalPage"].asInt(),
        pageNum = this["pageNum"].asInt(1).coerceAtLeast(1),
        pageSize = this["pageSize"].asInt(20).coerceAtLeast(1),
        lastPage = this["lastPage"].asBoolean(false)
    )
}

/**
 * Merges a fetched page into the held rows: a new row whose non-blank id matches an existing row
 * replaces it in place; any other row is appended. For example, old [a, b] plus new [b', c] gives
 * [a, b', c]. Rows with blank ids are always appended.
 */
private fun mergeRows(
    oldRows: List<PropertyDetailRow>,
    newRows: List<PropertyDetailRow>
): List<PropertyDetailRow> {
    val result = oldRows.toMutableList()
    newRows.forEach { newRow ->
        val index = result.indexOfFirst { row ->
            newRow.id.isNotBlank() && row.id == newRow.id
        }
        if (index >= 0) {
            result[index] = newRow
        } else {
            result.add(newRow)
        }
    }
    return result
}

/**
 * Builds the two-level period picker options: year first, then the periods of that year.
 */
private fun List<String>.toDateOptions(): List<PickerItem> {
    val yearMonthMap = linkedMapOf<Int, MutableList<Int>>()

    forEach { value ->
        val parts = value.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        // Entries that do not split into a positive year and month are skipped, including entries
        // without a "-".
        if (year <= 0 || month <= 0) return@forEach

        val months = yearMonthMap.getOrPut(year) { mutableListOf() }
        // Duplicate months are dropped, and months keep the order in which they first appear in
        // the input. For example, ["Y-02", "Y-01", "Y-02"] gives months [2, 1].
        if (month !in months) {
            months += month
        }
    }

    // Years are sorted ascending and then reversed, so the newest year is the first option; labels
    // read "年" for years and "期" for months.
    return yearMonthMap
        .toSortedMap()
        .map { (year, months) ->
            PickerItem(
                label = "${year}年",
                value = year.toString(),
                children = months
                    .map { month ->
                        PickerItem(
                            label = "${month}期",
                            value = month.toString()
                        )
                    }
            )
        }
        .asReversed()
}

/**
 * Maps a "year-month" string to picker indexes, defaulting to [0, 0]. The month index is set only
 * inside the matching year. An unknown year leaves both at 0, and a known year with an unknown
 * month selects that year with month index 0.
 */
private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    if (options.isEmpty()) return listOf(0, 0)

    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var yearIndex = 0
    var monthIndex = 0

    options.forEachIndexed { index, item ->
        if (item.value.toIntOrNull() == year) {
            item.children.forEachIndexed { childIndex, child ->
                if (child.value.toIntOrNull() == month) {
                    monthIndex = childIndex
                }
            }
            yearIndex = index
        }
    }

    return listOf(yearIndex, monthIndex)
}

/**
 * Reads the chosen year and month from the picker's values when both parse as positive numbers.
 * Otherwise it falls back to the selected indexes, where a missing index counts as 0. It returns
 * null when the indexes are out of range or the option values do not parse.
 */
private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    val yearFromValue = value.getOrNull(0)?.toIntOrNull()
    val monthFromValue = value.getOrNull(1)?.toIntOrNull()
    if (yearFromValue != null && monthFromValue != null && yearFromValue > 0 && monthFromValue > 0) {
        return yearFromValue to monthFromValue
    }

    val yearIndex = index.getOrElse(0) { 0 }
    val monthIndex = index.getOrElse(1) { 0 }
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    val year = yearItem.value.toIntOrNull()
    val month = monthItem.value.toIntOrNull()

    return if (year != null && month != null && year > 0 && month > 0) {
        year to month
    } else {
        null
    }
}

/**
 * Calendar.MONTH is zero-based, hence the +1; the month is padded to two digits, giving the
 * "year-MM" format used throughout the page.
 */
internal fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    return "${calendar.get(Calendar.YEAR)}-${
        (calendar.get(Calendar.MONTH) + 1).padMonth()
    }"
}

/**
 * Values below 10 gain a leading zero, so 3 becomes "03" while 11 stays "11".
 */
private fun Int.padMonth(): String {
    return if (this < 10) "0$this" else toString()
}

/**
 * Shows "year-MM" as "year年第MM期". The month keeps its two-digit form here, so "Y-03" gives
 * "Y年第03期" while the picker labels the same month "3期". A value with no "-" yields an empty
 * string.
 */
private fun String.toPeriodText(): String {
    val parts = ifBlank { currentYearMonth() }.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    return if (year.isNotBlank() && month.isNotBlank()) "${year}年第${month}期" else ""
}

/**
 * Orders two "year-month" strings by year and then by month, returning the sign of the difference.
 * Parts that are missing or not numbers count as 0.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    return if (leftYear != rightYear) leftYear.compareTo(rightYear) else leftMonth.compareTo(rightMonth)
}

// Number of pages needed for this many items, rounding up.
private fun Int.floorPage(pageSize: Int): Int {
    // pageSize is clamped to at least 1 to avoid division by zero. For example, 41 rows with
    // pageSize 20 gives (41 + 19) / 20 = 3.
    val safePageSize = pageSize.coerceAtLeast(1)
    return (this + safePageSize - 1) / safePageSize
}

/**
 * Prefers "code", falls back to "status", and returns 0 when neither parses, so a response without
 * either is treated as a failure.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Recursively converts a JSONObject into a Kotlin map, turning nested objects and arrays into maps
 * and lists and JSONObject.NULL into null.
 */
private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> opt(key).toJsonValue() }

private fun JSONArray.toListValue(): List<Any?> = List(length()) { index -> opt(index).toJsonValue() }

/**
 * Normalises one JSON value: null and JSONObject.NULL become null, nested JSON containers are
 * converted, and any other value is returned unchanged.
 */
private fun Any?.toJsonValue(): Any? = when (this) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMap()
    is JSONArray -> toListValue()
    else -> this
}

/**
 * Accepts a Kotlin map, whose keys are stringified and values normalised, a JSONObject, or a
 * string holding a JSON object; anything else, including an unparsable string, gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value.toJsonValue() }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Like asMap but for arrays: collections, arrays, JSONArrays and JSON array strings become lists.
 * Anything else, including an unparsable string, gives an empty list, never null.
 */
private fun Any?.asList(): List<Any?> = when (this) {
    is Collection<*> -> map { item -> item.toJsonValue() }
    is Array<*> -> map { item -> item.toJsonValue() }
    is JSONArray -> toListValue()
    is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Blank strings count as missing and return the default, numbers and booleans are stringified, and
 * maps or lists give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String = when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> ifBlank { defaultValue }
    is Number, is Boolean -> toString()
    else -> defaultValue
}

/**
 * Numeric strings with a fraction are truncated, so "12.7" becomes 12; booleans map to 1 or 0, and
 * anything else gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Any string other than "1" or "true", ignoring case and surrounding spaces, is false rather than
 * the default; numbers are true when non-zero.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toLong() != 0L
    is String -> trim() == "1" || trim().equals("true", ignoreCase = true)
    else -> defaultValue
}

/**
 * Keeps numbers, strings and booleans in their original type for the item view; null, JSON null
 * and containers become an empty string.
 */
private fun Any?.asSubjectValue(): Any = when (this) {
    null, JSONObject.NULL -> ""
    is Number -> this
    is String -> this
    is Boolean -> this
    else -> ""
}

/**
 * Blank entries, and entries that asString cannot render such as nested maps, are dropped.
 */
private fun Any?.asStringList(): List<String> {
    return asList().mapNotNull { item -> item.asString().takeIf { it.isNotBlank() } }
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> getPageInfo(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Writes a new value into the given state; updateKeyword goes through it, and the write triggers
 * recomposition of readers of that state.
 */
private fun <T> writeParam(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}


// Plain reads and writes of the page state that the handlers above go through.
private fun <T> getQueryParam(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Returns the state's current value; used by updateKeyword to copy the query parameter before
 * changing the keyword.
 */
private fun <T> readParam(state: androidx.compose.runtime.State<T>): T = state.value

/**
 * Writes the state value; refresh uses it to reset pageNum before launching the load.
 */
private fun <T> setPageInfo(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

/**
 * Writes the state value; sort uses it to store the parameter with the flipped desc flag.
 */
private fun <T> setQueryParam(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}
