/*
 * Shows a paged, searchable list of subject rows for one assist-check type in the current bookset,
 * filtered by an item and by a start and end month, and keeps each tab's state in
 * SubjectTabStateCache so it comes back on return. AssistcheckSubject turns route params into
 * Compose state holders and restores or seeds the cached snapshot. On a new load signal it fetches
 * the category list, which picks a default item and then refreshes the rows. Every list fetch goes
 * through assistcheckSubjectGetList, which posts the query, replaces or merges rows and writes the
 * snapshot back, and the isLoading flag keeps those fetches from overlapping. Pickers, search,
 * pull refresh, infinite scroll and row taps each update the query state, save it, then reload or
 * navigate, while the trailing helpers coerce loose JSON or map values and format year-month
 * periods.
 */
package cn.valrorio.finance.pages.bookset.stat.assistcheck.components.subject

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Refresher
import cn.valrorio.finance.R
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.input.ImeAction
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.border
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.pages.bookset.stat.components.BooksetStatEmptyState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.components.PickerResult
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject.ItemSubjectData
import cn.valrorio.finance.pages.bookset.stat.assistcheck.components.itemsubject.ItemSubject
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

private const val LOAD_TYPE_LOAD = "load"
private const val LOAD_TYPE_REFRESH = "refresh"
private const val LOAD_TYPE_RELOAD = "reload"
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"

/**
 * Drops the cached tab state of one bookset, so the next composition for it seeds its query from
 * props instead of restoring a snapshot.
 */
fun clearAssistcheckSubjectTabState(bsId: Long) {
    SubjectTabStateCache.clear(bsId)
}

/**
 * Every value in params is coerced through the as* helpers, so strings, numbers, JSON objects and
 * JSON strings are all accepted. When no pickerController is passed in, the screen creates and
 * renders its own.
 */
@Composable
fun AssistcheckSubject(
    params: Map<String, Any?> = emptyMap(),
    pickerController: LabelPickerController? = null,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val logger = remember { Logger("AssistcheckSubject") }
    val scope = rememberCoroutineScope()
    val localPickerController = remember { LabelPickerController() }
    // An outer controller lets the host render one shared LabelPicker; otherwise the local one is
    // rendered at the bottom of this composable.
    val labelPickerController = pickerController ?: localPickerController
    val listState = rememberLazyListState()
    // Read once per composition lifetime; a user id of 0 or less makes every request helper return
    // before posting.
    val userId = remember { userService.getRuntimeUserId() }

    // A missing typeId becomes 0L. When "p" holds a map it supplies itemId and dates, otherwise
    // the params map itself does. The screen width falls back to 375 when it is absent or
    // unparsable.
    val incomingTypeId = asTypeIdValue(params["typeId"])
    val incomingParam = asMap(params["p"]) ?: params
    val incomingDates = asStringList(params["dates"])
    val incomingActive = asBoolean(params["active"], false)
    val incomingLoadSignal = asLong(params["loadSignal"])
    val screenWidthVp = asFloat(params["screenWidthVp"], 375f)

    // State holders passed by reference into the top-level handlers below, which read and write
    // them directly rather than through callbacks.
    val typeId = remember { mutableStateOf<Any?>(incomingTypeId) }
    val queryParam = remember { mutableStateOf(SubjectQueryParam()) }
    val pageInfo = remember { mutableStateOf(SubjectPageInfo()) }
    val subjects = remember { mutableStateOf<List<SubjectRow>>(emptyList()) }
    val categoryList = remember { mutableStateOf<List<SubjectCategoryItem>>(emptyList()) }
    val dateList = remember { mutableStateOf<List<String>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    var isShowGoTop by remember { mutableStateOf(false) }
    val pickType = remember { mutableStateOf("") }
    // Only a starting value; assistcheckSubjectEnsureContext overwrites it before each restore and
    // category fetch.
    val bsId = remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    // Starts at -1 so that a first load signal of 0 still passes the greater-than check below.
    var lastLoadedSignal by remember { mutableLongStateOf(-1L) }
    // Recomputed only when the first visible index crosses 0, which limits recompositions while
    // scrolling.
    val hasGoTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    // Restores the cached tab state for the current bookset, or seeds it from the props;
    // a new load signal on an active tab reloads the categories.
    LaunchedEffect(
        incomingTypeId.asDisplayText(),
        incomingParam["itemId"].asDisplayText(),
        asString(incomingParam["sdate"]),
        asString(incomingParam["edate"]),
        incomingDates.joinToString("|"),
        incomingActive,
        incomingLoadSignal,
    ) {
        // Resolves the bookset before the cache lookup, because snapshots are stored per bookset
        // id.
        val currentBsId = assistcheckSubjectEnsureContext(bsId)
        typeId.value = incomingTypeId
        // A snapshot replaces all five state holders at once, so rows, paging and filters come
        // back exactly as they were saved.
        val snapshot = SubjectTabStateCache.get(currentBsId, incomingTypeId)
        if (snapshot != null) {
            queryParam.value = snapshot.queryParam
            pageInfo.value = snapshot.pageInfo
            subjects.value = snapshot.subjects
            categoryList.value = snapshot.categoryList
            // A cached empty date list is refilled from the props so that the month pickers still
            // have options.
            dateList.value = snapshot.dateList.ifEmpty { incomingDates }
        } else {
            // Without a snapshot the item id and dates come from props, and the result is saved at
            // once so that the next visit finds it.
            queryParam.value = queryParam.value.applyFromProps(incomingTypeId, incomingParam)
            dateList.value = incomingDates
            assistcheckSubjectSaveTabState(bsId, typeId, queryParam, pageInfo, subjects, categoryList, dateList, bsId = currentBsId, itemList = incomingDates)
        }
        // Reloads only when the tab is active and the signal is new; restarting the effect with
        // the same signal, for example after a date prop changes, does not fetch again.
        if (incomingActive && incomingLoadSignal > lastLoadedSignal) {
            lastLoadedSignal = incomingLoadSignal
            assistcheckSubjectGetCategory(userId, logger, bsId, typeId, queryParam, categoryList, pageInfo, subjects, dateList, scope, isLoading, isRefreshing, isLoadingMore)
        }
    }

    // Mirrors the derived flag into plain state that is passed down to the content.
    LaunchedEffect(hasGoTop) {
        isShowGoTop = hasGoTop
    }

    // Loads the next page once the last visible row reaches the end of the list.
    LaunchedEffect(listState, subjects.value, pageInfo.value.lastPage, isLoading.value) {
        // The LazyColumn also holds a footer item at index subjects.size, so this index reaches
        // lastIndex once the last row or the footer is on screen. Because the effect restarts
        // whenever rows, lastPage or isLoading change, the current index is emitted again after
        // each page arrives, even though distinctUntilChanged drops repeats within one run.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (subjects.value.isNotEmpty() && !pageInfo.value.lastPage && !isLoading.value && lastVisibleIndex >= subjects.value.lastIndex) {
                    // The conditions above are checked again inside loadData, so a duplicate
                    // trigger while a fetch runs returns without a request.
                    loadMore(scope, isLoading, pageInfo, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, categoryList, dateList)
                }
            }
    }

    // Content gets plain values plus callbacks; each callback forwards the state holders to a
    // top-level handler. The item label is looked up from the category list by the current type
    // and item id.
    AssistcheckSubjectContent(
        queryParam.value,
        pageInfo.value,
        subjects.value,
        categoryList.value.itemName(typeId.value, queryParam.value.itemId),
        isLoading.value,
        isRefreshing.value,
        isLoadingMore.value,
        isShowGoTop,
        listState,
        screenWidthVp,
        { keyword -> onValueChanged(queryParam, bsId, typeId, pageInfo, subjects, categoryList, dateList, keyword) },
        { search(scope, bsId, typeId, queryParam, pageInfo, subjects, categoryList, dateList, isLoading, listState, userId, logger, isLoadingMore) },
        {
            openItemPicker(
                scope, categoryList, userId, logger, bsId, typeId, queryParam, pageInfo, subjects, dateList,
                isLoading, isRefreshing, isLoadingMore, labelPickerController, pickType, listState,
            )
        },
        { openDatePicker(labelPickerController, pickType, dateList, queryParam, scope, bsId, typeId, pageInfo, subjects, categoryList, isLoading, listState, userId, logger, isLoadingMore, "sdate") },
        { openDatePicker(labelPickerController, pickType, dateList, queryParam, scope, bsId, typeId, pageInfo, subjects, categoryList, isLoading, listState, userId, logger, isLoadingMore, "edate") },
        { assistcheckSubjectPullRefresh(scope, pageInfo, isLoading, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, categoryList, dateList) },
        { onScrollToTop(scope, listState) },
        { row -> openVoucher(onNavigate, bsId, typeId, queryParam, pageInfo, subjects, categoryList, dateList, row) },
    )

    // Only the locally created controller is rendered here; an outer controller is expected to be
    // rendered by its owner.
    if (pickerController == null) {
        LabelPicker(localPickerController)
    }
}

/**
 * Prefix used in the error log of assistcheckSubjectGetList.
 */
private const val TAG = "AssistcheckSubject"
/**
 * Does nothing; fits a plain action slot.
 */
fun noopAction() { }

fun noopRouteAction(action: String, params: Map<*, *>) { Unit }

// True once the list has scrolled past its first item or by at least 50px.
fun isListScrolled(state: LazyListState) =
    state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset >= 50

/**
 * Every default reads the matching state at call time, so callers pass an explicit value only when
 * they want one other than the current state. Example: the category fetch passes typeList =
 * mappedList alongside the state it has just written.
 */
private fun assistcheckSubjectSaveTabState(
    bsIdState: MutableLongState,
    subjectTypeState: MutableState<Any?>,
    queryParamState: MutableState<SubjectQueryParam>,
    pageInfoState: MutableState<SubjectPageInfo>,
    listState: MutableState<List<SubjectRow>>,
    typeListState: MutableState<List<SubjectCategoryItem>>,
    itemListState: MutableState<List<String>>,
    bsId: Long = bsIdState.longValue,
    subjectType: Any? = subjectTypeState.value,
    queryParam: SubjectQueryParam = queryParamState.value,
    pageInfo: SubjectPageInfo = pageInfoState.value,
    list: List<SubjectRow> = listState.value,
    typeList: List<SubjectCategoryItem> = typeListState.value,
    itemList: List<String> = itemListState.value
) {
    // With no resolved bookset nothing is cached, since snapshots are keyed by bookset id.
    if (bsId <= 0L) return
    // The type id is stored as display text, so 8L and "8" produce the same typeId string in the
    // snapshot.
    SubjectTabStateCache.save(
        SubjectTabSnapshot(
            bsId = bsId,
            typeId = subjectType.asDisplayText(),
            queryParam = queryParam,
            pageInfo = pageInfo,
            subjects = list,
            categoryList = typeList,
            dateList = itemList
        )
    )
}

/**
 * Prefers the bookset id held by booksetManagerService. When that is 0 or less it falls back to
 * the stored value under "lastBooksetId", and any storage failure yields 0. The state is written
 * in every case and the same id is returned.
 */
private suspend fun assistcheckSubjectEnsureContext(bsIdState: MutableLongState): Long {
    val currentBsId = booksetManagerService.currentBsId
    if (currentBsId > 0L) {
        bsIdState.longValue = currentBsId
        return currentBsId
    }

    // fallback: when global currentBsId is not set, read the last picked account-book id from storage.
    val storageBsId = runCatching {
        // asLong accepts a stored number, numeric text or a boolean; anything else becomes 0.
        asLong(StorageUtil.getInstance().getSync("lastBooksetId", 0L))
    }.getOrDefault(0L)

    // Written even when it is 0, so callers that test the state or the return value both see that
    // no bookset is known.
    bsIdState.longValue = storageBsId

    return storageBsId
}

/**
 * Applies one list response to the screen state and then saves the snapshot. A null data map
 * yields no rows and default paging.
 */
private fun assistcheckSubjectUpdateList(
    pageInfoState: MutableState<SubjectPageInfo>,
    listState: MutableState<List<SubjectRow>>,
    bsIdState: MutableLongState,
    subjectTypeState: MutableState<Any?>,
    queryParamState: MutableState<SubjectQueryParam>,
    typeListState: MutableState<List<SubjectCategoryItem>>,
    itemListState: MutableState<List<String>>,
    reqType: String,
    data: Map<String, Any?>?
) {
    // Entries that are not maps, or JSON text of maps, are skipped rather than failing the whole
    // page.
    val rows = asList(data?.get("subjects")).mapNotNull { asMap(it)?.toSubjectRow() }
    val pageInfoMap = asMap(data?.get("pageInfo"))
    // When the response has no pageInfo, paging resets to defaults but keeps the previous page
    // size.
    val pageInfo = pageInfoMap?.toSubjectPageInfo() ?: SubjectPageInfo(pageSize = pageInfoState.value.pageSize)

    // Refresh and reload replace the list. A load-more page is merged, so a row whose positive id
    // is already shown is updated in place rather than listed twice.
    val mergedRows = when (reqType) {
        "refresh", "reload" -> rows
        else -> mergeSubjects(listState.value, rows)
    }
    listState.value = mergedRows

    // pageInfo is set after the rows, and the snapshot below receives both new values explicitly.
    pageInfoState.value = pageInfo
    assistcheckSubjectSaveTabState(
        bsIdState = bsIdState,
        subjectTypeState = subjectTypeState,
        queryParamState = queryParamState,
        pageInfoState = pageInfoState,
        listState = listState,
        typeListState = typeListState,
        itemListState = itemListState,
        pageInfo = pageInfo,
        list = listState.value
    )
}

/**
 * Posts one page of the subject query and returns true only when a 200 response was applied. A
 * false result leaves rows and snapshot as they were, apart from the pageNum written before the
 * request.
 */
private suspend fun assistcheckSubjectGetList(
    uid: Long,
    logger: Logger,

    bsIdState: MutableLongState,
    listState: MutableState<List<SubjectRow>>,
    pageInfoState: MutableState<SubjectPageInfo>,
    subjectTypeState: MutableState<Any?>,
    queryParamState: MutableState<SubjectQueryParam>,
    typeListState: MutableState<List<SubjectCategoryItem>>,
    itemListState: MutableState<List<String>>,
    reqType: String
): Boolean {
    // Uses the bookset already in state when it is positive, and only otherwise resolves it again
    // through storage.
    val bsId = bsIdState.longValue.takeIf { it > 0L } ?: assistcheckSubjectEnsureContext(bsIdState)
    // Without a user or a bookset no request is made.
    if (uid <= 0L || bsId <= 0L) return false

    // Refresh and reload always ask for page 1. A load asks for the page after the rows already
    // held: 40 rows at a pageSize of 20 give floorPage 2, so page 3 is requested.
    val pageNum = when (reqType) {
        "refresh", "reload" -> 1
        else -> listState.value.size.floorPage(pageInfoState.value.pageSize) + 1
    }

    // The requested page number is written into state before the call so that it is visible while
    // the request runs.
    pageInfoState.value = pageInfoState.value.copy(pageNum = pageNum)
    try {
        // The post runs on the IO dispatcher; the state updates after it run back on the caller's
        // dispatcher.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/stat/assistcheck/subject/query",
                mapOf(
                    "uid" to uid,
                    "bsId" to bsId,
                    "typeId" to subjectTypeState.value,
                    "itemId" to queryParamState.value.itemId,
                    "keyword" to queryParamState.value.keyword,
                    "sdate" to queryParamState.value.sdate,
                    "edate" to queryParamState.value.edate,
                    "pageNum" to pageNum,
                    "pageSize" to pageInfoState.value.pageSize
                )
            )
        }
        // responseCode reads "code" and then "status", so a response that carries neither counts
        // as a failure.
        if (responseCode(res) != 200) return false

        assistcheckSubjectUpdateList(
            pageInfoState = pageInfoState,
            listState = listState,
            bsIdState = bsIdState,
            subjectTypeState = subjectTypeState,
            queryParamState = queryParamState,
            typeListState = typeListState,
            itemListState = itemListState,
            reqType = reqType,
            data = asMap(res["data"])
        )
        return true
    } catch (e: Exception) {
        // Errors are only logged here, with no toast; callers see false.
        logger.error("[$TAG] getList failed", e.message ?: e)
    }
    return false
}

/**
 * Shared entry for refresh, pull refresh and load-more. It returns at once while another fetch
 * holds isLoading, and a load-more also returns once lastPage is set.
 */
private suspend fun loadData(
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    isRefresh: Boolean,
    resetRefreshing: Boolean = false
) {
    // Guard that keeps a scroll trigger from firing a second request while one is in flight.
    if (isLoading.value) return

    // Refreshes ignore lastPage, because they start again from page 1.
    if (pageInfo.value.lastPage && !isRefresh) {
        return
    }

    isLoading.value = true

    if (isRefresh) {
        // Pull refresh passes true so the Refresher shows its indicator; other refreshes pass
        // false, which also clears an indicator left over from before.
        isRefreshing.value = resetRefreshing
    } else {
        isLoadingMore.value = true
    }

    val s = if (isRefresh) {
        "refresh"
    } else {
        "load"
    }

    // The Boolean result is not used: all three flags are cleared whether the fetch succeeded,
    // failed or never posted.
    assistcheckSubjectGetList(userId, logger, bsId, subjects, pageInfo, typeId, queryParam, categoryList, dateList, s)
    isLoading.value = false
    isRefreshing.value = false

    isLoadingMore.value = false
}

/**
 * Waits for any running fetch, then fetches page 1 and replaces the list. It is used by search and
 * by the date picker.
 */
suspend fun reload(
    isLoading: MutableState<Boolean>,
    subjects: MutableState<List<SubjectRow>>,
    listState: LazyListState,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    pageInfo: MutableState<SubjectPageInfo>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    isLoadingMore: MutableState<Boolean>,
    isRefresh: Boolean
) {
    // A fetch already in flight finishes first; this reload then runs with the current query.
    while (isLoading.value) snapshotFlow { isLoading.value }.first { !it }

    // Set only after the wait, so a loadData started now returns early instead of overlapping.
    isLoading.value = true
    // The scroll and the loading overlay happen only when there are rows to scroll; a failed
    // animation is swallowed so that the fetch still runs.
    if (subjects.value.isNotEmpty() && isRefresh) {
        runCatching {
            listState.animateScrollToItem(0)
        }
        Uni.showLoading()
    }
    // "reload" makes getList request page 1 and assistcheckSubjectUpdateList replace the rows.
    assistcheckSubjectGetList(userId, logger, bsId, subjects, pageInfo, typeId, queryParam, categoryList, dateList, "reload")
    isLoading.value = false
    isLoadingMore.value = false
    // hideLoading runs for every refresh reload, including one with an empty list where
    // showLoading was not called.
    if (isRefresh) {
        Uni.hideLoading()
    }
}

/**
 * Resets pageNum to 1 and starts a refresh fetch in scope without showing the pull indicator.
 */
private fun refresh(
    scope: CoroutineScope,
    pageInfo: MutableState<SubjectPageInfo>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>
) {
    Uni.hideKeyboard()

    // The fetch computes its own page number from the request type; this write only updates
    // pageInfo state before it starts.
    pageInfo.value = pageInfo.value.copy(pageNum = 1)
    scope.launch {
        loadData(
            isLoading,
            pageInfo,
            isRefreshing,
            isLoadingMore,
            userId,
            logger,
            bsId,
            subjects,
            typeId,
            queryParam,
            categoryList,
            dateList,
            true
        )
    }
}

/**
 * Pull-to-refresh handler: the same refresh fetch as refresh, but with the Refresher indicator
 * held until the request ends.
 */
private fun assistcheckSubjectPullRefresh(
    scope: CoroutineScope,
    pageInfo: MutableState<SubjectPageInfo>,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long, logger: Logger, bsId: MutableLongState, subjects: MutableState<List<SubjectRow>>, typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>, cateList: MutableState<List<SubjectCategoryItem>>, dateList: MutableState<List<String>>
) {
    Uni.hideKeyboard()
    // Only totalPage is reset here; pageNum is set to 1 inside assistcheckSubjectGetList.
    pageInfo.value = pageInfo.value.copy(totalPage = 1)
    scope.launch {
        // The last true is resetRefreshing, which turns the pull indicator on for the duration of
        // the fetch.
        loadData(isLoading, pageInfo, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, cateList, dateList, true, true)
    }
}

/**
 * Fetches the item categories for the type and date range, picks the first as the item when none
 * is chosen, saves, and then starts a list refresh. It runs from the load-signal effect and from
 * openItemPicker.
 */
private suspend fun assistcheckSubjectGetCategory(
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    cateList: MutableState<List<SubjectCategoryItem>>,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    dateList: MutableState<List<String>>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>
) {
    val resolvedBookId = assistcheckSubjectEnsureContext(bsId)
    // Returns quietly, with no toast, when the user or bookset cannot be resolved.
    if (userId <= 0L || resolvedBookId <= 0L) return
    try {
        // The category request carries the current sdate and edate but not the item id or keyword.
        val resp = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/stat/assistcheck/subject/cata/get",
                mapOf(
                    "uid" to userId,
                    "bsId" to resolvedBookId,
                    "typeId" to typeId.value,
                    "sdate" to queryParam.value.sdate,
                    "edate" to queryParam.value.edate
                )
            )
        }

        if (responseCode(resp) == 200) {
            // A missing "catas" key or a data value that is not a map both yield an empty list,
            // which clears the categories.
            val rawList = asList(asMap(resp["data"])?.get("catas"))
            val mappedList = rawList.mapNotNull { asMap(it)?.toSubjectCategoryItem() }

            cateList.value = mappedList

            // The item id counts as empty for null, 0, blank text or false. The first category
            // then becomes the item, through num or id as resolveCategoryValue chooses.
            if (isItemIdEmpty(queryParam.value.itemId)) {
                mappedList.firstOrNull()?.let { first ->
                    queryParam.value = queryParam.value.copy(itemId = first.resolveCategoryValue(typeId.value))
                }
            }

            // Passes the just-written query and list explicitly, so the snapshot matches what the
            // refresh below will use.
            assistcheckSubjectSaveTabState(
                bsId, typeId, queryParam, pageInfo, subjects, cateList, dateList,
                queryParam = queryParam.value,
                typeList = mappedList
            )

            // The list is refreshed only after a successful category fetch; on failure the rows
            // stay as they were.
            refresh(scope, pageInfo, isLoading, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, cateList, dateList)
        } else {
            // Shows the server's "msg" when it is non-blank, otherwise a fixed fallback text.
            Uni.showToast(asString(resp["msg"], "加载失败"))
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a restarted LaunchedEffect can stop this call instead
        // of logging it as an error.
        throw e
    } catch (e: Exception) {
        logger.error("[AssistcheckSubject] getCategory failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后试")
    }
}

/**
 * Builds picker items from the categories and opens the single-column picker. On confirm it stores
 * the chosen item, saves, scrolls to the top and refetches page 1.
 */
private fun assistcheckSubjectShowItemPicker(
    labelPicker: LabelPickerController,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    selectedItemId: MutableState<String>,
    scope: CoroutineScope,
    bsId: MutableLongState,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    cateList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    isLoading: MutableState<Boolean>, listState: LazyListState,
    userId: Long, logger: Logger, isLoadingMore: MutableState<Boolean>,
    cateList2: List<SubjectCategoryItem>
) {
    // The last entry matching the current item becomes the initial selection
    var initial = 0
    // Item values are display text, so the id picked later is a String even if the category held a
    // number; comparisons elsewhere go through asDisplayText for that reason.
    val items = cateList2.mapIndexed { index, item ->
        val value = item.resolveCategoryValue(typeId.value).asDisplayText()
        if (queryParam.value.itemId.asDisplayText() == value) initial = index
        PickerItem(
            label = item.name,
            value = value
        )
    }
    // Marks which picker is open in the shared pickType state.
    selectedItemId.value = "itemId"

    // The index given in value preselects the current item, or the first entry when none matches.
    labelPicker.open(
        LabelPickerOptions(
            data = items,
            value = listOf(initial),
            onConfirm = { result ->
                Uni.hideKeyboard()
                result.value.firstOrNull()?.let { itemId ->
                    val updatedQueryParam = queryParam.value.copy(itemId = itemId)
                    // The state is written before the save so that the snapshot and the following
                    // load see the same item.
                    queryParam.value = updatedQueryParam
                    assistcheckSubjectSaveTabState(
                        bsId, typeId, queryParam, pageInfo, subjects, cateList, dateList,
                        queryParam = updatedQueryParam
                    )
                }
                scope.launch {
                    // Jumps to the top without animation before the fetch, so the old scroll
                    // position does not trigger load-more against the new rows.
                    listState.scrollToItem(0)
                    // A fresh mutableStateOf(false) stands in for isRefreshing, so the screen's
                    // pull indicator is not shown for this reload while loadData still runs as a
                    // refresh.
                    loadData(isLoading, pageInfo, mutableStateOf(false), isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, cateList, dateList, true, true)
                }
            }
        )
    )
}

/**
 * Opens the item picker, fetching the categories first when none are held yet.
 */
private fun openItemPicker(
  scope: CoroutineScope,
  categoryList: MutableState<List<SubjectCategoryItem>>,
  userId: Long,
  logger: Logger,
  bsId: MutableLongState,
  typeId: MutableState<Any?>,
  queryParam: MutableState<SubjectQueryParam>,
  pageInfo: MutableState<SubjectPageInfo>,
  subjects: MutableState<List<SubjectRow>>,
  dateList: MutableState<List<String>>,
  isLoading: MutableState<Boolean>,
  isRefreshing: MutableState<Boolean>,
  isLoadingMore: MutableState<Boolean>,
  controller: LabelPickerController,
  pickType: MutableState<String>,
  listState: LazyListState,
) {
  Uni.hideKeyboard()
  // Categories are fetched on demand before the picker can be shown.
  if (categoryList.value.isEmpty()) {
    scope.launch {
      // This fetch also picks a default item and starts a list refresh, so the rows can update
      // before the picker opens.
      assistcheckSubjectGetCategory(userId, logger, bsId, typeId, queryParam, categoryList, pageInfo, subjects, dateList, scope, isLoading, isRefreshing, isLoadingMore)
      // Still empty after the fetch, whether from no data or a failed request; the picker is not
      // opened.
      if (categoryList.value.isEmpty()) {
        Uni.showToast("暂无项目")
        return@launch
      }
      assistcheckSubjectShowItemPicker(
        controller,
        typeId,
        queryParam,
        pickType,
        scope,
        bsId,
        pageInfo,
        subjects,
        categoryList,
        dateList,
        isLoading,
        listState,
        userId,
        logger,
        isLoadingMore,
        categoryList.value,
      )
    }
    return
  }
  // Categories already held are used as is; no fetch happens on this path.
  assistcheckSubjectShowItemPicker(
    controller,
    typeId,
    queryParam,
    pickType,
    scope,
    bsId,
    pageInfo,
    subjects,
    categoryList,
    dateList,
    isLoading,
    listState,
    userId,
    logger,
    isLoadingMore,
    categoryList.value,
  )
}

/**
 * Opens a year-then-month picker built from dateList for either the start or the end month. type
 * is "sdate" or "edate" and decides which field is preselected and which field the confirm writes.
 */
private fun openDatePicker(
  controller: LabelPickerController,
  pickType: MutableState<String>,
  dateList: MutableState<List<String>>,
  queryParam: MutableState<SubjectQueryParam>,
  scope: CoroutineScope,
  bsId: MutableLongState,
  typeId: MutableState<Any?>,
  pageInfo: MutableState<SubjectPageInfo>,
  subjects: MutableState<List<SubjectRow>>,
  categoryList: MutableState<List<SubjectCategoryItem>>,
  isLoading: MutableState<Boolean>,
  listState: LazyListState,
  userId: Long,
  logger: Logger,
  isLoadingMore: MutableState<Boolean>,
  type: String,
) {
  Uni.hideKeyboard()
  // The confirm callback reads pickType later, so it must be set before the picker opens; the last
  // opened picker decides which field is written.
  setPickTypeValue(pickType, type)
  // Options are grouped by year with the newest year first; entries that cannot be parsed are
  // dropped.
  val options = dateList.value.toDateOptions()
  if (options.isEmpty()) {
    Uni.showToast("暂无可筛选期数")
    return
  }
  // A blank field preselects the current month, or falls back to index 0 when that month is not
  // among the options.
  val selected =
    if (type == "sdate") {
      queryParam.value.sdate.ifBlank { currentYearMonth() }
    } else {
      queryParam.value.edate.ifBlank { currentYearMonth() }
    }
  // Confirm formats the pick as year-MM, clamps it against the other bound, saves, and then runs a
  // full reload.
  controller.open(
    LabelPickerOptions(
      data = options,
      value = selected.resolvePickerIndexes(options),
      onConfirm = { result ->
        Uni.hideKeyboard()
        val picked = result.toPickedYearMonth(options) ?: return@LabelPickerOptions
        val value = "${picked.first}-${picked.second.padMonth()}"
        // The start month is clamped to the end month and the end month to the start month.
        val newQueryParam =
          when (pickType.value) {
            "sdate" ->
              queryParam.value.copy(
                sdate = if (compareYearMonth(value, queryParam.value.edate) > 0) queryParam.value.edate else value,
              )
            "edate" ->
              queryParam.value.copy(
                edate = if (compareYearMonth(queryParam.value.sdate, value) > 0) queryParam.value.sdate else value,
              )

            else -> queryParam.value
          }
        queryParam.value = newQueryParam
        assistcheckSubjectSaveTabState(
          bsId,
          typeId,
          queryParam,
          pageInfo,
          subjects,
          categoryList,
          dateList,
          queryParam = newQueryParam,
        )
        scope.launch { reload(isLoading, subjects, listState, userId, logger, bsId, pageInfo, typeId, queryParam, categoryList, dateList, isLoadingMore, true) }
      },
    ),
  )
}

/**
 * Saves the current query, with the keyword already stored by onValueChanged, and reloads page 1
 * from the top.
 */
private fun search(
  scope: CoroutineScope,
  bsId: MutableLongState,
  typeId: MutableState<Any?>,
  queryParam: MutableState<SubjectQueryParam>,
  pageInfo: MutableState<SubjectPageInfo>,
  subjects: MutableState<List<SubjectRow>>,
  categoryList: MutableState<List<SubjectCategoryItem>>,
  dateList: MutableState<List<String>>,
  isLoading: MutableState<Boolean>,
  listState: LazyListState,
  userId: Long,
  logger: Logger,
  isLoadingMore: MutableState<Boolean>,
) {
  Uni.hideKeyboard()
  // Saved before the reload starts, so the keyword survives even if the fetch fails.
  assistcheckSubjectSaveTabState(
    bsId,
    typeId,
    queryParam,
    pageInfo,
    subjects,
    categoryList,
    dateList,
  )
  scope.launch { reload(isLoading, subjects, listState, userId, logger, bsId, pageInfo, typeId, queryParam, categoryList, dateList, isLoadingMore, true) }
}

/**
 * Starts a next-page fetch in scope; loadData drops it when a fetch is running or the last page is
 * reached.
 */
internal fun loadMore(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    pageInfo: MutableState<SubjectPageInfo>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    userId: Long,
    logger: Logger,
    bsId: MutableLongState,
    subjects: MutableState<List<SubjectRow>>,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
) {
    Uni.hideKeyboard()
    scope.launch {
        loadData(isLoading, pageInfo, isRefreshing, isLoadingMore, userId, logger, bsId, subjects, typeId, queryParam, categoryList, dateList, false)
    }
}

/**
 * Opens the voucher page for a row, passing its vid as "id".
 */
private fun openVoucher(
    function: (String, Map<String, Any?>) -> Unit,
    bsId: MutableLongState,
    typeId: MutableState<Any?>,
    queryParam: MutableState<SubjectQueryParam>,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    row: SubjectRow,
) {
    Uni.hideKeyboard()
    // Rows without a positive vid cannot be opened and only show a toast.
    if (row.vid <= 0L) {
        Uni.showToast("参数错误，请稍后重试")
        return
    }

    // The tab state is saved before leaving, so coming back restores the same rows, page and
    // filters from the cache.
    assistcheckSubjectSaveTabState(bsId, typeId, queryParam, pageInfo, subjects, categoryList, dateList)
    function.invoke("pages/bookset/voucher/voucher", mapOf("id" to row.vid))
}

/**
 * Stores each keyword edit in the query and the snapshot without fetching; the list changes only
 * when search runs on submit.
 */
internal fun onValueChanged(
    queryParam: MutableState<SubjectQueryParam>,
    bsId: MutableLongState,
    typeId: MutableState<Any?>,
    pageInfo: MutableState<SubjectPageInfo>,
    subjects: MutableState<List<SubjectRow>>,
    categoryList: MutableState<List<SubjectCategoryItem>>,
    dateList: MutableState<List<String>>,
    value: String,
) {
    val param = queryParam.value.copy(keyword = value)
    setQueryParam(queryParam, param)
    assistcheckSubjectSaveTabState(
        bsId,
        typeId,
        queryParam,
        pageInfo,
        subjects,
        categoryList,
        dateList,
        queryParam = param,
    )
}


/**
 * Invokes what AssistcheckScrollToTop returns for this list state inside a coroutine from scope,
 * since scrolling a LazyListState suspends.
 */
internal fun onScrollToTop(
    scope: CoroutineScope,
    listState: LazyListState,
) {
    scope.launch {
        AssistcheckScrollToTop(listState)()
    }
}

// ── Composables ────────────────────────────────────────────────────────────
@Composable
private fun AssistcheckSubjectContent(
    queryParam: SubjectQueryParam,
    pageInfo: SubjectPageInfo,
    subjects: List<SubjectRow>,
    categoryName: String,
    isLoading: Boolean,
    isRefreshing: Boolean,
    isLoadingMore: Boolean,
    isShowGoTop: Boolean,
    listState: LazyListState,
    screenWidthVp: Float,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onItemPickerClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onRefresh: () -> Unit,
    onGoTop: () -> Unit,
    onRowClick: (SubjectRow) -> Unit
) {
    // Search bar, filters and column header stay fixed at the top; only the weighted box below
    // them scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The keyword comes from the query state, so a restored snapshot also restores the text in
        // the search bar.
        SearchRow(queryParam.keyword,onKeywordChange,onSearch)
        // Dates are shown through toPeriodText, so a blank date shows the current month.
        FilterRow(
            categoryName,
            queryParam.sdate,
            queryParam.edate,
            onItemPickerClick,
            onStartDateClick,
            onEndDateClick
        )
        HeaderRow()
        // weight(1f) gives the list all the height left after the three fixed rows.
        Box(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0))){
            // With no rows the empty state is shown instead of the Refresher, so pull refresh is
            // only available once some rows exist.
            if (subjects.isEmpty()){
                EmptyState(isLoading)
            }else{
                Refresher(isRefreshing,onRefresh, modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(colorResource(id = R.color.color_F0F0F0)),
                        state = listState
                    ) {
                        // Keys combine id, vid and position, so rows sharing an id, such as
                        // several rows with id 0, still get distinct keys.
                        itemsIndexed(subjects, key = {index,item-> "${item.id}_${item.vid}_${index}"}) { index, item ->
                            ItemSubject(item.toItemSubjectData(), screenWidthVp, onClickItem = { onRowClick(item) })
                        }
                        // Footer item at index subjects.size; the infinite-scroll effect counts it
                        // as reaching the end.
                        item {
                            assistcheckSubjectLoadMore(isLoadingMore, subjects, pageInfo)
                        }
                    }
                }
            }
            // 回到顶部按钮
            if (isShowGoTop){
                // Remembered separately so the button can disable the click ripple with indication
                // = null.
                val mutableInteractionSource = remember { MutableInteractionSource() }
                // Floats at the bottom end of the list area, 70dp above its bottom edge.
                Image(
                    painter = painterResource(id = R.drawable.totop),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(start = 0.dp, top = 0.dp, end = 10.dp, bottom = 70.dp)
                        .size(42.5.dp)
                        .clip(RoundedCornerShape(42.5.dp))
                        .clickable(
                            interactionSource = mutableInteractionSource,
                            indication = null
                        ) {
                            onGoTop()
                        },
                    contentScale = ContentScale.Fit
                )
            }

        }

    }

}

// Footer item of the subject list: loading hint, or an end marker once the last page is reached.
@Composable
private fun LazyItemScope.assistcheckSubjectLoadMore(
    hasMore: Boolean,
    subjects: List<*>,
    pageInfo: SubjectPageInfo,
) {
    // loading follows the isLoadingMore flag passed in as hasMore. The end-marker text is present
    // only when pageInfo reports the last page, and blank otherwise.
    LoadMore(
        loading = hasMore,
        showNoMore = subjects.isNotEmpty(),
        loadingText = listOf("正在拼命拉取...", if (pageInfo.lastPage) "-- 没有更多了 --" else "")
    )
}
/**
 * Single search bar row, 40dp tall, padded 15dp on both sides.
 */
@Composable
private fun SearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Submitting runs onSearch with whatever keyword the caller holds. The text itself is kept
        // only by the caller through onKeywordChange.
        SearchInputBar(
            placeholder = "快速搜索",
            text = keyword,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp, end = 15.dp),
            inputBarBackgroundColor = colorResource(R.color.color_F0F0F0),
            enterKeyType = ImeAction.Search,
            onTextChange = onKeywordChange,
            onTextSubmit = { onSearch() }
        )
    }
}
/**
 * Item picker button on the left with fixed width; the two month buttons share the rest of the row
 * equally, with a short dash between them.
 */
@Composable
private fun FilterRow(
    categoryName: String,
    sdate: String,
    edate: String,
    onItemPickerClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank category name, meaning no match for the current item, shows a fixed fallback
        // label. The 45 is the text width passed to FilterButton.
        FilterButton(
            Modifier
                .padding(start = 15.dp, end = 10.dp)
                .width(87.5.dp)
                .height(30.dp),
            categoryName.ifBlank { "全部" },
            14f,
            45f,
            onItemPickerClick
        )

        // Nested row with weight(1f) so the date buttons fill the width left by the item button.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DateButton(
                Modifier
                    .weight(1f)
                    .height(30.dp),
                sdate.toPeriodText(),
                onStartDateClick
            )
            // A 5dp by 1.5dp filled spacer drawn as the dash between start and end month.
            Spacer(
                modifier = Modifier
                    .padding(start = 5.dp, end = 5.dp)
                    .width(5.dp)
                    .height(1.5.dp)
                    .background(color = colorResource(R.color.color_333333))
            )
            DateButton(
                Modifier
                    .padding(end = 15.dp)
                    .weight(1f)
                    .height(30.dp),
                edate.toPeriodText(),
                onEndDateClick
            )
        }
    }
    // Drawn below the filter row as a sibling of it, in the caller's column.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * Three fixed filter kinds whose id and text are the same label and whose type is 1, 2 or 3.
 */
enum class FilterTypeDropDownItem(val id: String, val type: Int, val text: String) {
    项目辅助核算("项目辅助核算", 1, "项目辅助核算"),
    一般辅助核算("一般辅助核算", 2, "一般辅助核算"),
    无辅助核算("无辅助核算", 3, "无辅助核算")
}



/**
 * Bordered, clickable month button whose text is cut with an ellipsis to one line before the
 * trailing icon.
 */
@Composable
private fun DateButton(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(4.dp)
            ),
        colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row (
            Modifier.fillMaxSize().padding(start = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Icon("\ueab5", 12f, colorResource(R.color.color_333333))
        }
    }
}

/**
 * Bordered, clickable button with a label and a down-arrow image; the label gets a fixed width
 * only when textWidth is given.
 */
@Composable
private fun FilterButton(
    modifier: Modifier,
    text: String,
    fontSize: Float,
    textWidth: Float? = null,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(4.dp)
            ),
        colorResource(R.color.color_FFFFFF),
        onClick = onClick
    ) {
        Row (
            Modifier.fillMaxSize().padding(start = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed text width only when one is given
            val tempModifier = textWidth?.let { Modifier.width(it.dp) } ?: Modifier
            Text(
                text = text,
                modifier = tempModifier,
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(fontSize).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Image(
                painter = painterResource(R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .size(11.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Column titles laid out with SpaceBetween; each cell is 80dp wide.
 */
@Composable
private fun HeaderRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .padding(start = 15.dp, end = 15.dp, top = 7.5.dp, bottom = 7.5.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderSortCell()
        HeaderCell(text = "借方", alignment = Alignment.BottomCenter)
        HeaderCell(text = "贷方", alignment = Alignment.BottomCenter)
        HeaderCell(text = "方向/余额", alignment = Alignment.BottomEnd)
    }
}

/**
 * First header cell: a title followed by a sort image. It has no click handler.
 */
@Composable
private fun HeaderSortCell() {
    Box(
        modifier = Modifier.width(80.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "日期/摘要",
                fontSize = displayService.getFontSize(12.0f).sp,
                color = colorResource(
                    id = R.color.color_333333,
                ),
                lineHeight = displayService.getFontSize(14.0f).sp,
                maxLines = 1
            )
            Image(
                painter = painterResource(id = R.drawable.sort),
                modifier = Modifier
                    .padding(start = 2.5.dp)
                    .align(Alignment.CenterVertically)
                    .size(11.dp),
                contentDescription = null,
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * 80dp header cell whose text is placed inside it by the given alignment.
 */
@Composable
private fun HeaderCell(
    text: String,
    alignment: Alignment,
) {
    Box(
        modifier = Modifier.width(80.dp),
        contentAlignment = alignment,
    ) {
        Text(
            text = text,
            fontSize = displayService.getFontSize(12.0f).sp,
            color = colorResource(
                id = R.color.color_333333,
            ),
            maxLines = 1,
        )
    }
}

/**
 * Delegates to the shared bookset stat empty view, which receives isLoading.
 */
@Composable
private fun EmptyState(isLoading: Boolean) {
    BooksetStatEmptyState(isLoading = isLoading)
}

/**
 * Clickable box that changes its background while pressed instead of showing a ripple.
 */
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedAsState().value
    // Without a pressedBackground the shared pressed color resource is used.
    val activeBackground = pressedBackground ?: colorResource(R.color.color_pressed)
    Box(
        modifier = modifier
            .background(if (isPressed) activeBackground else normalBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        content = content
    )
}

// Route props and server rows as read here: keys to plain values.
private typealias Props = Map<String, Any?>

/**
 * Seeds the query from route props. Dates fall back to the current month when missing or blank,
 * and the item id is taken from props only under the rule below, otherwise the existing one is
 * kept.
 */
private fun SubjectQueryParam.applyFromProps(itemTypeId: Any, props: Props): SubjectQueryParam {
    val defaultDate = currentYearMonth()
    val rawTypeId = props["typeId"]
    // Take the item id from props only when it belongs to the same type (or no type is given but an item id is)
    val usePropItemId = if (rawTypeId == null) {
        props.containsKey("itemId")
    } else {
        // Both sides are compared as display text, so a props typeId of "8" matches an itemTypeId
        // of 8L.
        sameType(asTypeIdValue(rawTypeId), itemTypeId)
    }
    return copy(
        itemId = if (usePropItemId) resolvePropItemId(props["itemId"]) else itemId,
        sdate = asString(props["sdate"], defaultDate),
        edate = asString(props["edate"], defaultDate)
    )
}

/**
 * For type 8 a category is identified by its num, for every other type by its id; picker values,
 * default selection and name lookup all go through here.
 */
private fun SubjectCategoryItem.resolveCategoryValue(itemTypeId: Any?): Any? {
    return if (isTypeEight(itemTypeId)) num else id
}

/**
 * Returns the name of the first category whose value matches the item id as text, or an empty
 * string when none does.
 */
private fun List<SubjectCategoryItem>.itemName(itemTypeId: Any?, itemId: Any?): String {
    return firstOrNull { it.resolveCategoryValue(itemTypeId).asDisplayText() == itemId.asDisplayText() }?.name.orEmpty()
}

/**
 * Missing or null id and num become "", and a missing name becomes "".
 */
private fun Props.toSubjectCategoryItem(): SubjectCategoryItem {
    return SubjectCategoryItem(
        id = asSubjectValue(this["id"]),
        num = asSubjectValue(this["num"]),
        name = asString(this["name"])
    )
}

/**
 * A missing id or vid becomes 0; amounts keep their raw number or string form and are not
 * converted.
 */
private fun Props.toSubjectRow(): SubjectRow {
    return SubjectRow(
        id = asLong(this["id"]),
        date = asString(this["date"]),
        num = asString(this["num"]),
        subject = asString(this["subject"]),
        orien = asString(this["orien"]),
        jie = asSubjectValue(this["jie"]),
        dai = asSubjectValue(this["dai"]),
        balance = asSubjectValue(this["balance"]),
        vid = asLong(this["vid"])
    )
}

/**
 * Copies the row's display fields for ItemSubject, leaving out the row id.
 */
internal fun SubjectRow.toItemSubjectData(): ItemSubjectData {
    return ItemSubjectData(
        date = date,
        num = num,
        subject = subject,
        orien = orien,
        jie = jie,
        dai = dai,
        balance = balance,
        vid = vid
    )
}

/**
 * pageNum and pageSize are forced to at least 1, so a pageSize of 0 from the server becomes 1 and
 * a missing one becomes 20.
 */
private fun Props.toSubjectPageInfo(): SubjectPageInfo {
    return SubjectPageInfo(
        total = asInt(this["total"], 0),
        totalPage = asInt(this["totalPage"], 0),
        pageNum = asInt(this["pageNum"], 1).coerceAtLeast(1),
        pageSize = asInt(this["pageSize"], 20).coerceAtLeast(1),
        lastPage = asBoolean(this["lastPage"], false)
    )
}

/**
 * Keeps the old order and appends new rows at the end. Example: old ids [1, 2] and new ids [2, 0,
 * 3] give [1, new 2, 0, 3]. A row with id 0 or less never replaces another and is always appended.
 */
private fun mergeSubjects(oldRows: List<SubjectRow>, newRows: List<SubjectRow>): List<SubjectRow> {
    val merged = oldRows.toMutableList()
    newRows.forEach { row ->
        val index = merged.indexOfFirst { it.id > 0 && it.id == row.id }
        // Replaced in place, so the row keeps its position in the list.
        if (index >= 0) {
            merged[index] = row
        } else {
            merged.add(row)
        }
    }
    return merged
}

/**
 * Calendar months start at 0, so 1 is added before padding.
 */
private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    return "${calendar.get(Calendar.YEAR)}-${(calendar.get(Calendar.MONTH) + 1).padMonth()}"
}

/**
 * Pads months below 10 to two digits, as in 3 giving "03".
 */
private fun Int.padMonth(): String = if (this < 10) "0$this" else "$this"

/**
 * Accepts "-" or "/" as separator and drops entries whose year is not positive or whose month is
 * outside 1 to 12, along with duplicates. Example: Y-03, Y/01, (Y-1)-11 and Y-03 give year Y with
 * months 1 and 3, then year Y-1 with month 11.
 */
private fun List<String>.toDateOptions(): List<PickerItem> {
    val grouped = mutableMapOf<Int, MutableList<Int>>()
    forEach { periodText ->
        val parts = periodText.split("-", "/")
        // return@forEach skips only the current entry; unparsable periods do not stop the loop.
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        if (year > 0 && month in 1..12) {
            grouped.getOrPut(year) { mutableListOf() }.apply {
                if (month !in this) add(month)
            }
        }
    }
    // Years are sorted ascending and the result is reversed, so the newest year comes first while
    // months inside a year stay ascending.
    return grouped.toSortedMap().map { (year, months) ->
        PickerItem(
            label = "${year}年",
            value = "$year",
            children = months.sorted().map { month ->
                PickerItem(
                    label = "${month}期",
                    value = "$month"
                )
            }
        )
    }.asReversed()
}

/**
 * Maps a year-month string onto year and month positions in the options. A year not found gives
 * [0, 0]; a year found without the month gives that year's index and month index 0.
 */
private fun String.resolvePickerIndexes(options: List<PickerItem>): List<Int> {
    if (options.isEmpty()) return listOf(0, 0)
    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()
    var parentIndex = 0
    var childIndex = 0
    options.forEachIndexed { index, option ->
        if (option.value.toIntOrNull() == year) {
            parentIndex = index
            option.children.forEachIndexed { monthIndex, child ->
                if (child.value.toIntOrNull() == month) {
                    childIndex = monthIndex
                }
            }
        }
    }
    return listOf(parentIndex, childIndex)
}

/**
 * Turns the picker's selected indexes back into year and month numbers, returning null when any
 * index is out of range or a value is not numeric; the date confirm then changes nothing.
 */
private fun PickerResult.toPickedYearMonth(options: List<PickerItem>): Pair<Int, Int>? {
    val yearIndex = index.getOrNull(0) ?: return null
    val monthIndex = index.getOrNull(1) ?: return null
    val yearItem = options.getOrNull(yearIndex) ?: return null
    val monthItem = yearItem.children.getOrNull(monthIndex) ?: return null
    val year = yearItem.value.toIntOrNull() ?: return null
    val month = monthItem.value.toIntOrNull() ?: return null
    return year to month
}

/**
 * Formats year-month as the year, then the month as written including a leading zero, in the
 * period pattern; a string without both parts gives "".
 */
private fun String.toPeriodText(): String {
    val parts = ifBlank { currentYearMonth() }.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    return if (year.isBlank() || month.isBlank()) "" else "${year}年第${month}期"
}

/**
 * Unparsable or missing parts count as 0, so a blank string compares as year 0, month 0. It
 * returns the sign of the year difference first, then that of the month.
 */
private fun compareYearMonth(left: String, right: String): Int {
    val leftParts = left.split("-")
    val rightParts = right.split("-")
    val leftYear = leftParts.getOrNull(0)?.toIntOrNull() ?: 0
    val leftMonth = leftParts.getOrNull(1)?.toIntOrNull() ?: 0
    val rightYear = rightParts.getOrNull(0)?.toIntOrNull() ?: 0
    val rightMonth = rightParts.getOrNull(1)?.toIntOrNull() ?: 0
    if (leftYear != rightYear) return leftYear.compareTo(rightYear)
    return leftMonth.compareTo(rightMonth)
}

/**
 * Compares two type ids as display text, so the Long 8 and the String "8" are the same type.
 */
private fun sameType(left: Any?, right: Any?): Boolean = left.asDisplayText() == right.asDisplayText()

// Number of pages needed for this many items, rounded up
private fun Int.floorPage(pageSize: Int): Int {
    // A pageSize of 0 or less is treated as 1, which avoids division by zero. Example: 45 items at
    // size 20 give (45 + 19) / 20 = 3.
    val safeSize = pageSize.coerceAtLeast(1)
    return (this + safeSize - 1) / safeSize
}

/**
 * Item id used when props give null or an unsupported value.
 */
private const val ITEM_ID_ALL = 0L

// Normalizes an item id: numbers are kept, strings are trimmed (blank becomes "0"),
// booleans map to 1/0 and anything else falls back to 0.
private fun resolvePropItemId(v: Any?): Any {
    // Numbers are returned unchanged, so an Int stays an Int; later matches go through
    // asDisplayText.
    if (v == null || v == JSONObject.NULL) return ITEM_ID_ALL
    if (v is Number) return v
    if (v is String) {
        val s = v.trim()
        return if (s.isBlank()) "0" else s
    }
    if (v is Boolean) return if (v) 1L else 0L
    return ITEM_ID_ALL
}

/**
 * Decides whether the category fetch should pick a default item. Unsupported types also count as
 * empty.
 */
private fun isItemIdEmpty(v: Any?): Boolean {
    if (v == null || v == JSONObject.NULL) return true
    if (v is Number) return v.toLong() == 0L
    if (v is String) return v.trim().isEmpty()
    if (v is Boolean) return !v
    return true
}

// Reads "code", falling back to "status" when "code" is missing or not numeric.
private fun responseCode(map: Map<String, Any?>): Int = asInt(map["code"], asInt(map["status"]))

/**
 * Converts a JSONObject into a map in key order, with nested objects and arrays converted
 * recursively.
 */
private fun toMap(obj: JSONObject): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    obj.keys().forEachRemaining { key -> out[key] = toJsonValue(obj.opt(key)) }
    return out
}

/**
 * Converts a JSONArray into a list element by element through toJsonValue.
 */
private fun toListValue(array: JSONArray): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until array.length()) {
        out.add(toJsonValue(array.opt(i)))
    }
    return out
}

/**
 * JSONObject.NULL becomes Kotlin null, so callers only need to check for null; other scalars pass
 * through unchanged.
 */
private fun toJsonValue(value: Any?): Any? = when {
    value == null || value == JSONObject.NULL -> null
    value is JSONObject -> toMap(value)
    value is JSONArray -> toListValue(value)
    else -> value
}

/**
 * Map keys are stringified and values normalized; a String is parsed as JSON and yields null when
 * parsing fails; any other type gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { it.key.toString() to toJsonValue(it.value) }
    is JSONObject -> toMap(value)
    is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
    else -> null
}

/**
 * A String that fails to parse as a JSON array gives an empty list, as does any unsupported type.
 */
private fun asList(value: Any?): List<Any?> = when (value) {
    is Collection<*> -> value.map { toJsonValue(it) }
    is JSONArray -> toListValue(value)
    is String -> runCatching { toListValue(JSONArray(value)) }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Blank strings count as missing and give the default. Numbers use toString, so 2.0 gives "2.0",
 * unlike asDisplayText, which gives "2".
 */
private fun asString(value: Any?, default: String = ""): String = when (value) {
    null -> default
    JSONObject.NULL -> default
    is String -> value.ifBlank { default }
    is Number, is Boolean -> value.toString()
    else -> default
}

/**
 * Numeric text with a fraction is parsed through Double and truncated, so "12.9" gives 12; other
 * text gives the default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: default
    is Boolean -> if (value) 1L else 0L
    else -> default
}

/**
 * Same rules as asLong but to Int, so "12.9" gives 12 and unparsable text gives the default.
 */
private fun asInt(value: Any?, default: Int = 0): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: default
    is Boolean -> if (value) 1 else 0
    else -> default
}

/**
 * Unparsable text and unsupported types give the default, which is 375 for the screen width.
 */
private fun asFloat(value: Any?, default: Float = 0f): Float = when (value) {
    is Number -> value.toFloat()
    is String -> value.toFloatOrNull() ?: default
    is Boolean -> if (value) 1f else 0f
    else -> default
}

/**
 * Text counts as true only for "1" or "true" in any case after trimming; any other text gives
 * false, not the default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toLong() != 0L
    is String -> value.trim() == "1" || value.trim().equals("true", ignoreCase = true)
    else -> default
}

/**
 * Returns a Long for numbers, booleans and missing values, but keeps a non-blank String as is, so
 * typeId can be either type; comparisons use asDisplayText to bridge them.
 */
private fun asTypeIdValue(value: Any?): Any = when (value) {
    null -> 0L
    JSONObject.NULL -> 0L
    is Number -> value.toLong()
    is String -> value.ifBlank { "0" }
    is Boolean -> if (value) 1L else 0L
    else -> 0L
}

/**
 * Matches both numeric 8 and the text "8"; it decides num versus id in resolveCategoryValue.
 */
private fun isTypeEight(value: Any?): Boolean = asLong(value) == 8L || asString(value) == "8"

/**
 * Keeps numbers, strings and booleans in their own type for display and turns anything else into
 * "".
 */
private fun asSubjectValue(value: Any?): Any = when (value) {
    null -> ""
    JSONObject.NULL -> ""
    is Number -> value
    is String -> value
    is Boolean -> value
    else -> ""
}

/**
 * Each entry is coerced with asString and blank results are dropped, so numbers become text and
 * null entries disappear.
 */
private fun asStringList(value: Any?): List<String> =
    asList(value).mapNotNull { item ->
        val text = asString(item)
        text.takeIf { it.isNotBlank() }
    }

/**
 * Common text form for ids of mixed type. Strings pass through unchanged, while other types give
 * "".
 */
internal fun Any?.asDisplayText(): String = when (this) {
    null, JSONObject.NULL -> ""
    is String -> this
    is Float -> numberDisplayText(this.toDouble())
    is Double -> numberDisplayText(this)
    is Number, is Boolean -> this.toString()
    else -> ""
}

// Whole numbers are shown without a fractional part; NaN and infinities become empty text.
private fun numberDisplayText(value: Double): String {
    // Example: 2.0 gives "2" and 2.5 gives "2.5", so a whole Double id matches the same Long id as
    // text.
    if (!value.isFinite()) return ""
    val longValue = value.toLong()
    if (value == longValue.toDouble()) {
        return longValue.toString()
    }
    return value.toString()
}

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setPickTypeValue(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setQueryParam(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

