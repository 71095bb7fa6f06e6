package cn.valrorio.book.pages.book.shenpi.select_churu

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.shenpi.select_churu.statistics.SelectChuruStatistics
import cn.valrorio.book.pages.book.shenpi.select_churu.statistics.SelectChuruStatisticsData
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.time.LocalDate
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private const val APPROVAL_API = "bill/churu/apprAll/v2"
private const val DATE_FORMAT = "yyyy-MM-dd"
private const val DEFAULT_DATE_TYPE = "申请日期"
private const val GET_WAITING_API = "bill/churu/getWaiting?"
private const val MAX_RETRY = 3
private const val PAGE_SIZE = 200
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"

/**
 * Drops the saved snapshots for every book and role at once, because all their keys share this
 * prefix.
 */
fun resetSelectChuruPageState() {
    PageReturnStateStore.removeByPrefix("select-churu|")
}

@Composable
fun SelectChuru(
    modifier: Modifier = Modifier,
    params: Map<String, Any> = emptyMap(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // Keys saved state by book and role. A different book or manager flag never restores another
    // page's snapshot. The "select-churu|" prefix must match resetSelectChuruPageState.
    val returnStateKey = remember(params) { "select-churu|${getBookService().bookId}|${params["isManager"].asBoolean()}" }
    val snapshot = remember(returnStateKey) { PageReturnStateStore.take<SelectChuruReturnSnapshot>(returnStateKey) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.listOffset ?: 0
    )
    val pickerController = remember { LabelPickerController() }
    val currentOnBack = rememberUpdatedState(onBack)
    // Not keyed on returnStateKey, unlike the states below, so it keeps its value across key
    // changes until the first-load block re-reads params.
    val isManager = remember { mutableStateOf(params["isManager"].asBoolean()) }
    val listData = remember(returnStateKey) { mutableStateOf(snapshot?.list ?: emptyList()) }
    val paramState = remember(returnStateKey) {
        mutableStateOf(snapshot?.param ?: defaultParam(isManager.value))
    }
    val conditionState = remember(returnStateKey) {
        mutableStateOf(snapshot?.condition ?: SelectChuruCondition())
    }
    val allSelected = remember(returnStateKey) { mutableStateOf(snapshot?.allSelected ?: false) } // 是否全选
    val refreshing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val pickerType = remember { mutableStateOf("") }
    // Mirrors paramState so the filter panel can show the dates, and is synced again by
    // syncDateButtonText after defaults are applied.
    val startDate = remember(returnStateKey) { mutableStateOf(paramState.value.startDate) }
    // A blank saved end date falls back to the last day of the current month.
    val endDate = remember(returnStateKey) { mutableStateOf(paramState.value.endDate.ifBlank { currentMonthRange().second }) }
    val showDateTypeDialog = remember { mutableStateOf(false) }
    val activeDateField = remember { mutableStateOf(0) }
    val pickerStartDate = remember { mutableStateOf("") }
    val pickerEndDate = remember { mutableStateOf("") }
    val retryCount = remember { mutableStateOf(0) }
    // Starts as true when a snapshot was restored, so the first-load block below is skipped and
    // the restored list, filters and scroll position are shown as they were. Sticky selector
    // results are still applied.
    val callbackApplied = remember(returnStateKey) { mutableStateOf(snapshot != null) }

    // 使用derivedStateOf监听滚动
    val isAtBottom by remember {
        derivedStateOf {
            // The footer item counts toward totalItemsCount, so this is true only when the footer
            // row is visible. With no visible items it stays false.
            val layoutInfo = listState.layoutInfo
            val visibleItemsInfo = layoutInfo.visibleItemsInfo
            visibleItemsInfo.lastOrNull()?.let { lastVisibleItem ->
                lastVisibleItem.index == layoutInfo.totalItemsCount - 1
            } ?: false
        }
    }
    // Recomputed only when the list reference changes, so every selection change must assign a new
    // list (as the map calls do) rather than mutate items in place.
    val selectedIds = remember(listData.value) {
        listData.value.filter { it.click }.map { it.id }
    }
    val selectedCount = selectedIds.size

    // 初始化时立即加载第一页数据，并应用选择人页面返回的结果
    LaunchedEffect(Unit) {
        if (!callbackApplied.value) {
            // Set before loading so that a relaunch of this effect in the same page visit does not
            // load the first page twice.
            callbackApplied.value = true
            // Falls back to the value already held when params carry no usable flag.
            isManager.value = params["isManager"].asBoolean(isManager.value)
            val range = currentMonthRange()
            // On a fresh entry the end date is always reset to the end of the current month. The
            // start date keeps whatever paramState already held.
            val nextParam = applyCurrentUserDefaults(isManager, paramState.value.copy(endDate = range.second))
            paramState.value = nextParam
            syncDateButtonText(paramState, startDate, endDate, nextParam)
            loadData(
                refreshing, loadingMore, conditionState, listData, loading, paramState, isManager,
                startDate, endDate, allSelected, retryCount, true
            )
        }
        // Results posted by the proposer and approver selector pages are consumed here on every
        // entry, including after a snapshot restore, so a pick made there overrides the restored
        // filter.
        EventUtil.consumeSticky("select-churu.proposer")?.let { payload ->
            applyProposerPayload(
                paramState, scope, listState, refreshing, loadingMore, conditionState, listData, loading,
                isManager, startDate, endDate, allSelected, retryCount, payload
            )
        }
        EventUtil.consumeSticky("select-churu.approver")?.let { payload ->
            applyApproverPayload(
                paramState, scope, listState, refreshing, loadingMore, conditionState, listData, loading,
                isManager, startDate, endDate, allSelected, retryCount, payload
            )
        }
    }

    // 分页加载
    LaunchedEffect(listState, listData.value.size, conditionState.value.isLastPage) {
        // The footer item sits at index listData.size, so scrolling onto the last row or the
        // footer satisfies the check below. The effect restarts whenever the list size or
        // last-page flag changes, so the comparison always uses the current size.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collectLatest { lastVisibleIndex ->
                if (lastVisibleIndex >= listData.value.size - 1 && !loading.value && !loadingMore.value &&
                    !conditionState.value.isLastPage
                ) {
                    loadData(
                        refreshing, loadingMore, conditionState, listData, loading, paramState, isManager,
                        startDate, endDate, allSelected, retryCount, false
                    )
                }
            }
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    Box(
        modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        Column(Modifier.fillMaxSize()) {
            // 导航栏
            NavBar(
                titleText = "批量审批",
                onClickLeft = {
                    exitPage(returnStateKey, currentOnBack)
                },
                rightBtn = {
                    BasicText(
                        text = if (allSelected.value) "取消全选" else "全选",
                        modifier = Modifier.clickable {
                            val selectAll = !allSelected.value
                            allSelected.value = selectAll
                            // Applies the new state to every loaded item. Items loaded by later
                            // pages are not covered here.
                            listData.value = listData.value.map { it.copy(click = selectAll) }
                        }
                    )
                }
            )

            SelectChuruStatistics(SelectChuruStatisticsData(selectedCount), Modifier.fillMaxWidth())

            // 筛选面板
            SelectChuruFilterPanel(
                typeText = paramState.value.type.ifBlank { "全部申请" },
                proposerText = paramState.value.proposer.name.ifBlank { "全部申请人" },
                approverText = paramState.value.approver.name.ifBlank { "全部审批人" },
                startDateText = startDate.value,
                endDateText = endDate.value,
                onTypeClick = {
                    openTypePicker(
                        pickerController, pickerType, paramState, scope, listState, refreshing, loadingMore,
                        conditionState, listData, loading, isManager, startDate, endDate, allSelected, retryCount
                    )
                },
                onProposerClick = {
                    onProposerClick(
                        isManager, paramState, onNavigate, returnStateKey, listState, listData, conditionState,
                        allSelected
                    )
                },
                onApproverClick = {
                    onApproverClick(
                        paramState, onNavigate, returnStateKey, listState, listData, conditionState, allSelected
                    )
                },
                onStartDateClick = {
                    onStartDateClick(paramState, activeDateField, pickerStartDate, pickerEndDate, showDateTypeDialog)
                },
                onEndDateClick = {
                    onEndDateClick(paramState, activeDateField, pickerStartDate, pickerEndDate, showDateTypeDialog)
                }
            )

            // 列表区域
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_F0F0F0))
            ) {
                // The empty state replaces the Refresher, so pull-to-refresh is only available
                // once at least one item is loaded.
                if (listData.value.isEmpty()) {
                    SelectChuruEmptyState(
                        isLoading = loading.value || refreshing.value,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Refresher(
                        refreshing.value,
                        {
                            scope.launch {
                                // Jumps to the top first, so the refreshed first page is shown
                                // from its start rather than at the old offset.
                                listState.scrollToItem(0)
                                loadData(
                                    refreshing, loadingMore, conditionState, listData, loading, paramState,
                                    isManager, startDate, endDate, allSelected, retryCount, true
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        LazyColumn(
                            state = listState,
                            modifier = Modifier.fillMaxSize()
                        ) {
                            items(
                                items = listData.value,
                                key = { item -> item.id }
                            ) { item ->
                                SelectChuruListItem(
                                    item = item.toUi(),
                                    actions = SelectChuruListItemActions(
                                        onClick = {
                                            listData.value = listData.value.map {
                                                if (it.id == item.id) it.copy(click = !it.click) else it
                                            }
                                            allSelected.value = listData.value.all { it.click }
                                        }
                                    )
                                )
                            }
                            item {
                                // Type 2 is shown while a page is loading or more pages remain,
                                // and type 1 only once the last page has been reached.
                                ListBottom(type = if (loadingMore.value || !conditionState.value.isLastPage) 2 else 1)
                            }
                        }
                    }
                }

                // 回到顶部按钮
                if (isAtBottom) {
                    Image(
                        painter = painterResource(id = R.drawable.totop),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(
                                bottom = 70.dp,
                                end = 10.dp
                            )
                            .size(42.5.dp)
                            .clip(CircleShape)
                            .alpha(0.8f)
                            .clickable(onClick = {
                                scope.launch {
                                    listState.scrollToItem(0)
                                }
                            })
                    )
                }
            }

            // 底部操作栏
            SelectChuruBottomBar(
                {
                    // selectedIds is the list captured at the last recomposition, which reflects
                    // every click because each click replaces listData.
                    onRefuseClick(
                        selectedIds, scope, listData, refreshing, loadingMore, conditionState, loading, paramState,
                        isManager, startDate, endDate, allSelected, retryCount, returnStateKey, currentOnBack
                    )
                },
                {
                    onPassClick(
                        selectedIds, scope, listData, refreshing, loadingMore, conditionState, loading, paramState,
                        isManager, startDate, endDate, allSelected, retryCount, returnStateKey, currentOnBack
                    )
                }
            )
        }

        // 标签选择器
        LabelPicker(
            controller = pickerController
        )

        // 日期选择器
        if (showDateTypeDialog.value) {
            // Only one date type exists, so the type, current type and config all use
            // DEFAULT_DATE_TYPE.
            val dateTypeData = listOf(DEFAULT_DATE_TYPE)
            val currentYear = LocalDate.now().year
            // The picker offers years from 1999 through next year. For example, in 2025 the range
            // is 1999–2026.
            val endYear = currentYear + 1
            val dateTypeConfigs = listOf(
                DatePickerBothDateTypeConfig(
                    label = DEFAULT_DATE_TYPE,
                    format = DATE_FORMAT
                )
            )
            DatePickerBoth(
                selectedType = DEFAULT_DATE_TYPE,
                dateTypes = dateTypeData,
                dateTypeConfigs = dateTypeConfigs,
                currentType = DEFAULT_DATE_TYPE,
                startYear = 1999,
                endYear = endYear,
                startDate = pickerStartDate.value,
                endDate = pickerEndDate.value,
                activeDateField = activeDateField.value,
                isShowRangePicker = false,
                onConfirm = { result ->
                    onDateConfirm(
                        paramState, startDate, endDate, showDateTypeDialog, scope, listState, refreshing,
                        loadingMore, conditionState, listData, loading, isManager, allSelected, retryCount, result
                    )
                },
                onClose = {
                    showDateTypeDialog.value = false
                }
            )
        }
    }
}
