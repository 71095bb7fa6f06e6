package cn.valrorio.book.pages.book.shenpi.select

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.shenpi.select.statistics.SelectStatisticsData
import cn.valrorio.book.pages.book.shenpi.select.statistics.SelectStatistics
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import androidx.compose.runtime.snapshotFlow

private const val APPROVAL_API = "bill/shenpi/approval/items?"

private const val DATE_FORMAT = "yyyy-MM-dd"

private const val DEFAULT_DATE_TYPE = "申请日期"

private const val GET_WAITING_API = "bill/shenpi/getWaiting?"

private const val MAX_RETRY = 3

private const val PAGE_SIZE = 200

private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"

/**
 * Held at file level, so the last filter survives leaving and re-entering this page. It is cleared
 * only by resetShenpiSelectPageState().
 */
private var cachedSelectParam: SelectParam? = null

/**
 * Clears both the cached filter and every return snapshot under the "shenpi-select|" prefix that
 * the page's returnStateKey uses.
 */
fun resetShenpiSelectPageState() {
    cachedSelectParam = null
    PageReturnStateStore.removeByPrefix("shenpi-select|")
}

@Composable
fun ShenpiSelect(
    modifier: Modifier = Modifier,
    params: Map<String, Any?> = emptyMap(),
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // Key under which the page state is stored when leaving for a sub-page
    val returnStateKey = remember(params) {
        "shenpi-select|${getBookService().bookId}|${params["isManager"].asBoolean()}"
    }
    val returnSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take<ShenpiSelectReturnSnapshot>(returnStateKey)
    }
    val listState = rememberLazyListState(returnSnapshot?.listIndex ?: 0, returnSnapshot?.listOffset ?: 0)
    val controller = remember { LabelPickerController() }
    val currentOnBack = rememberUpdatedState(onBack)
    val isManager = remember { mutableStateOf(params["isManager"].asBoolean(false)) }
    val list = remember(returnStateKey) { mutableStateOf(returnSnapshot?.list ?: emptyList()) }
    val param = remember(returnStateKey) {
        // Precedence is the return snapshot, then the file-level cache, then defaultParam for the
        // current role.
        mutableStateOf(returnSnapshot?.param ?: cachedSelectParam ?: defaultParam(isManager.value))
    }
    val latestParam = rememberUpdatedState(param.value)
    val condition = remember(returnStateKey) { mutableStateOf(returnSnapshot?.condition ?: SelectCondition()) }
    val allSelected = remember(returnStateKey) { mutableStateOf(returnSnapshot?.allSelected ?: false) }
    val refreshing = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val pickerType = remember { mutableStateOf("") }
    val startButtonText = remember(returnStateKey) { mutableStateOf(param.value.startDate) }
    val endButtonText = remember(returnStateKey) {
        mutableStateOf(param.value.endDate.ifBlank { currentMonthRange().second })
    }
    val showDatePicker = remember { mutableStateOf(false) }
    val activeDateField = remember { mutableStateOf(0) }
    val pickerStartDate = remember { mutableStateOf("") }
    val pickerEndDate = remember { mutableStateOf("") }
    // A restored snapshot counts as already initialized, so the first LaunchedEffect skips the
    // fresh load and keeps the restored list, selection and scroll position.
    var initialized by remember(returnStateKey) { mutableStateOf(returnSnapshot != null) }
    val currentBookPerson = remember(returnStateKey) {
        mutableStateOf(returnSnapshot?.currentBookPerson ?: currentUserPerson())
    }
    val showBackTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // These are recomputed only when list.value changes. Selection changes therefore have to
    // replace the list for the count and sum to update.
    val selectedIds = remember(list.value) { list.value.filter { it.click }.map { it.id } }
    val selectedCount = selectedIds.size
    val selectedSum = remember(list.value) {
        formatMoney(list.value.filter { it.click }.sumOf { it.item.price.asMoney() })
    }

    LaunchedEffect(Unit) {
        if (!initialized) {
            initialized = true
            isManager.value = params["isManager"].asBoolean(isManager.value)
            val person = loadCurrentBookPerson()
            currentBookPerson.value = person
            val currentMonth = currentMonthRange()
            val freshParam = applyCurrentUserDefaults(
                currentBookPerson,
                isManager,
                (cachedSelectParam ?: param.value).let {
                    // A blank end date is filled with the second value of currentMonthRange()
                    // before the user defaults are applied.
                    if (it.endDate.isBlank()) it.copy(endDate = currentMonth.second) else it
                },
                person
            )
            param.value = freshParam
            // The cache is written here directly instead of waiting for the param.value effect, so
            // it is current before loadData runs.
            cachedSelectParam = freshParam
            syncDateButtonText(param, startButtonText, endButtonText, freshParam)
            loadData(
                param = param,
                refreshing = refreshing,
                loadingMore = loadingMore,
                condition = condition,
                list = list,
                loading = loading,
                currentBookPerson = currentBookPerson,
                isManager = isManager,
                startButtonText = startButtonText,
                endButtonText = endButtonText,
                allSelected = allSelected,
                reset = true,
                currentParam = freshParam
            )
        }
        // These pick up proposer and approver results that were posted as sticky events, e.g.
        // while the listeners below were not registered. They run on every entry, even when
        // initialization is skipped.
        EventUtil.consumeSticky<Any>("select-shenpi.proposer")?.let {
            applyProposerPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, it)
        }
        EventUtil.consumeSticky<Any>("select-shenpi.approver")?.let {
            applyApproverPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, it)
        }
    }

    LaunchedEffect(param.value) {
        cachedSelectParam = param.value
    }

    // The keys restart the collector whenever the list grows or the last-page flag changes, so the
    // guards below never read stale values.
    LaunchedEffect(listState, list.value.size, condition.value.isLastPage) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collectLatest { lastIndex ->
                if (loading.value || loadingMore.value || condition.value.isLastPage) return@collectLatest
                // This fires only when the last visible row is the last loaded item. With 200
                // items that is index 199. An empty list never triggers it, because the reset load
                // owns that case.
                if (list.value.isNotEmpty() && lastIndex >= list.value.size - 1) {
                    // The load is launched in the composition scope, so collectLatest cancelling
                    // this block on the next scroll value does not abort a page load already in
                    // flight.
                    scope.launch {
                        loadData(param, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, reset = false, currentParam = param.value)
                    }
                }
            }
    }

    DisposableEffect(Unit) {
        // The handlers go through latestParam, so they act on the current filter and not the one
        // captured when this effect first ran.
        val onProposer: (Any) -> Unit = { payload ->
            applyProposerPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, payload)
        }
        val onApprover: (Any) -> Unit = { payload ->
            applyApproverPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, payload)
        }
        EventUtil.on("select-shenpi.proposer", onProposer)
        EventUtil.on("select-shenpi.approver", onApprover)
        // The same lambda instances are passed to off, so exactly these registrations are removed
        // when the page leaves composition.
        onDispose {
            EventUtil.off("select-shenpi.proposer", onProposer)
            EventUtil.off("select-shenpi.approver", onApprover)
        }
    }

    Box(
        modifier = modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "批量审批",
                rightText = if (allSelected.value) "取消全选" else "全部选择",
                onBack = { exitPage(returnStateKey, currentOnBack) },
                onRightClick = { toggleAll(allSelected, list) },
                padding = 15.dp
            )
            SelectStatistics(
                data = SelectStatisticsData(selectedCount.toString(), selectedSum),
                modifier = Modifier.fillMaxWidth()
            )
            // Applied only for display on each recomposition. The stored param is not changed
            // here.
            val currentParam = applyCurrentUserDefaults(
                currentBookPerson,
                isManager,
                param.value,
                currentBookPerson.value
            )
            SelectFilterPanel(
                typeText = typeText(currentParam.type),
                proposerText = currentParam.proposer.name.ifBlank { "全部申请人" },
                approverText = currentParam.approver.name.ifBlank { "全部审批人" },
                startDateText = startButtonText.value,
                endDateText = endButtonText.value,
                onTypeClick = { openTypePicker(controller, pickerType, latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected) },
                onProposerClick = { onProposerClick(isManager, latestParam, onNavigate, returnStateKey, listState, list, param, condition, allSelected, currentBookPerson) },
                onApproverClick = { onApproverClick(latestParam, onNavigate, returnStateKey, listState, list, param, condition, allSelected, currentBookPerson) },
                onStartDateClick = { onStartDateClick(latestParam, activeDateField, pickerStartDate, pickerEndDate, showDatePicker) },
                onEndDateClick = { onEndDateClick(latestParam, activeDateField, pickerStartDate, pickerEndDate, showDatePicker) }
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // While the list is empty no Refresher is shown, so pull-to-refresh is only
                // available once items exist.
                if (list.value.isEmpty()) {
                    SelectEmptyState(
                        loading = loading.value || refreshing.value,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Refresher(
                        refreshing = refreshing.value,
                        onRefresh = {
                            scope.launch {
                                // The list returns to the top before a reset load replaces the
                                // items from the first page.
                                listState.scrollToItem(0)
                                loadData(param, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, reset = true, currentParam = param.value)
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        SelectList(listState, list, allSelected, condition, loadingMore)
                    }
                }

                if (showBackTop) {
                    Image(
                        painter = painterResource(R.drawable.totop),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(bottom = 70.dp, end = 10.dp)
                            .size(42.5.dp)
                            .clip(CircleShape)
                            .alpha(0.8f)
                            .clickable { scope.launch { listState.scrollToItem(0) } }
                    )
                }
            }
            // selectedIds is captured at this composition. It is rebuilt whenever list.value
            // changes, so the buttons act on the current selection.
            SelectBottomBar(
                onRefuse = {
                    onRefuseClick(selectedIds, scope, list, param, refreshing, loadingMore, condition, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, returnStateKey, currentOnBack)
                },
                onPass = {
                    onPassClick(selectedIds, scope, list, param, refreshing, loadingMore, condition, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, returnStateKey, currentOnBack)
                }
            )
        }

        // Placed after the Column inside the Box so the picker draws over the page content.
        LabelPicker(controller = controller)

        // The only date type offered is DEFAULT_DATE_TYPE, formatted as DATE_FORMAT. Selectable
        // years run from 1999 through next year.
        if (showDatePicker.value) {
            val dateTypeList = listOf(DEFAULT_DATE_TYPE)
            val dateTypeConfigs = listOf(DatePickerBothDateTypeConfig(DEFAULT_DATE_TYPE, DATE_FORMAT))
            DatePickerBoth(
                currentValue = DEFAULT_DATE_TYPE,
                dateTypeList = dateTypeList,
                dateTypeConfigs = dateTypeConfigs,
                dateType = DEFAULT_DATE_TYPE,
                min = 1999,
                max = LocalDate.now().year + 1,
                startDate = pickerStartDate.value,
                endDate = pickerEndDate.value,
                activeIndex = activeDateField.value,
                showNone = false,
                onConfirm = { result ->
                    onDateConfirm(latestParam, param, startButtonText, endButtonText, showDatePicker, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, allSelected, result)
                },
                onDismiss = { showDatePicker.value = false }
            )
        }
    }
}
