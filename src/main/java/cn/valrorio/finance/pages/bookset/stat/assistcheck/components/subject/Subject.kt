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
import kotlinx.coroutines.launch

private const val LOAD_TYPE_LOAD = "load"
private const val LOAD_TYPE_REFRESH = "refresh"
private const val LOAD_TYPE_RELOAD = "reload"
private const val ROUTE_VOUCHER = "pages/bookset/voucher/voucher"

/**
 * Drops every cached subject tab state for this bookset, so the next composition seeds from props.
 */
fun clearAssistcheckSubjectTabState(bsId: Long) {
    SubjectTabStateCache.clear(bsId)
}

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
    // A controller passed in takes precedence; the local one is used only when none is given.
    val labelPickerController = pickerController ?: localPickerController
    val listState = rememberLazyListState()
    val userId = remember { userService.getRuntimeUserId() }

    val incomingTypeId = params["typeId"].asTypeIdValue()
    // Without a nested "p" map, the whole params map is read as the query parameters.
    val incomingParam = params["p"].asMap() ?: params
    val incomingDates = params["dates"].asStringList()
    val incomingActive = params["active"].asBoolean(false)
    val incomingLoadSignal = params["loadSignal"].asLong()
    val screenWidthVp = params["screenWidthVp"].asFloat(375f)

    var typeId by remember { mutableStateOf(incomingTypeId) }
    var queryParam by remember { mutableStateOf(SubjectQueryParam()) }
    var pageInfo by remember { mutableStateOf(SubjectPageInfo()) }
    var subjects by remember { mutableStateOf<List<SubjectRow>>(emptyList()) }
    var categoryList by remember { mutableStateOf<List<SubjectCategoryItem>>(emptyList()) }
    var dateList by remember { mutableStateOf<List<String>>(emptyList()) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var isShowGoTop by remember { mutableStateOf(false) }
    var pickType by remember { mutableStateOf("") }
    var bsId by remember { mutableLongStateOf(booksetManagerService.getCurrentBsId()) }
    // Starts below any non-negative signal, so the first such signal on an active tab triggers a
    // load.
    var lastLoadedSignal by remember { mutableLongStateOf(-1L) }
    val hasGoTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }

    // Restores the cached tab state for the current bookset, or seeds it from the props;
    // a new load signal on an active tab reloads the categories.
    LaunchedEffect(
        incomingTypeId.asDisplayText(),
        incomingParam["itemId"].asDisplayText(),
        incomingParam["sdate"].asString(),
        incomingParam["edate"].asString(),
        incomingDates.joinToString("|"),
        incomingActive,
        incomingLoadSignal,
    ) {
        val currentBsId = ensureContext()
        typeId = incomingTypeId
        val snapshot = SubjectTabStateCache.get(currentBsId, incomingTypeId)
        if (snapshot != null) {
            queryParam = snapshot.queryParam
            pageInfo = snapshot.pageInfo
            subjects = snapshot.subjects
            categoryList = snapshot.categoryList
            // An empty cached date list falls back to the dates passed in.
            dateList = snapshot.dateList.ifEmpty { incomingDates }
        } else {
            queryParam = applyFromProps(queryParam, incomingTypeId, incomingParam)
            dateList = incomingDates
            saveTabState(currentBsId, incomingTypeId, dates = incomingDates)
        }
        // Loads only on an active tab with a strictly newer signal, so restarts caused only by the
        // other keys do not reload.
        if (incomingActive && incomingLoadSignal > lastLoadedSignal) {
            lastLoadedSignal = incomingLoadSignal
            getCategory()
        }
    }

    LaunchedEffect(hasGoTop) {
        isShowGoTop = hasGoTop
    }

    // Loads the next page once the last visible row reaches the end of the list.
    LaunchedEffect(listState, subjects, pageInfo.lastPage, isLoading) {
        // Restarting on these keys re-emits the current index, so a list still scrolled to its end
        // after a page arrives asks for the next page. With no visible rows the index is 0.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .distinctUntilChanged()
            .collect { lastVisibleIndex ->
                if (subjects.isNotEmpty() && !pageInfo.lastPage && !isLoading && lastVisibleIndex >= subjects.lastIndex) {
                    loadMore()
                }
            }
    }

    AssistcheckSubjectContent(
        queryParam,
        pageInfo,
        subjects,
        itemName(categoryList, typeId, queryParam.itemId),
        isLoading,
        isRefreshing,
        isLoadingMore,
        isShowGoTop,
        listState,
        screenWidthVp,
        { keyword ->
            queryParam = queryParam.copy(keyword = keyword)
            saveTabState(bsId, typeId)
        },
        ::search,
        ::openItemPicker,
        { openDatePicker("sdate") },
        { openDatePicker("edate") },
        ::pullRefresh,
        { scope.launch { listState.animateScrollToItem(0) } },
        ::openVoucher,
    )

    // A LabelPicker is rendered here only for the locally owned controller.
    if (pickerController == null) {
        LabelPicker(localPickerController)
    }
}
