/*
 * Builds a batch-approval screen for in/out bills. Type, proposer, approver and date filters sit
 * above a paged, selectable list, and refuse and pass buttons post the chosen ids to the approval
 * endpoint. SelectChuru owns the screen state as MutableState holders and hands them to top-level
 * helpers, which change a filter and then call refresh to reload. A snapshot read from
 * PageReturnStateStore, under a key made from book id and manager flag, restores list, filters,
 * selection and scroll position. Person choices from the contact selector arrive as sticky events
 * read at launch. The tail of the file coerces loosely typed JSON or map values into text,
 * numbers, flags and people.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import cn.valrorio.common.utils.UniShowModalResult
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.GifResourceImage
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.common.services.displayService
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Endpoint that submitApproval posts the selected ids, pass flag and reason to.
 */
private const val APPROVAL_API = "bill/churu/apprAll/v2"
private const val DATE_FORMAT = "yyyy-MM-dd"
/**
 * The only date type label. It serves as the dialog's value, its single option and the key of its
 * format config.
 */
private const val DEFAULT_DATE_TYPE = "申请日期"
private const val GET_WAITING_API = "bill/churu/getWaiting?"
private const val MAX_RETRY = 3
private const val PAGE_SIZE = 200
private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"

/**
 * Drops every stored return snapshot of this screen, for any book and either manager flag, because
 * each key SelectChuru builds starts with this prefix.
 */
fun resetSelectChuruPageState() {
    PageReturnStateStore.removeByPrefix("select-churu|")
}

/**
 * Entry composable for the screen. params may carry isManager as a Boolean, a number or a string
 * such as "true" or "1". That flag decides whether the proposer filter may be changed and which
 * proposer defaultParam starts with. onNavigate receives the contact-selector route, and onBack is
 * read through a State when the page is left.
 */
@Composable
fun SelectChuru(
    modifier: Modifier = Modifier,
    params: Map<String, Any> = emptyMap(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
) {
    // Scope for the pull-to-refresh, scroll-to-top, filter reloads and approval submissions. Its
    // coroutines are cancelled when SelectChuru leaves composition, and submitApproval lets that
    // cancellation through by rethrowing it.
    val scope = rememberCoroutineScope()
    // The key is rebuilt only when params changes, but it reads the book id at that moment. It
    // must keep the select-churu| prefix so that resetSelectChuruPageState can clear it. Example:
    // book 7 opened with isManager true gives select-churu|7|true.
    val returnStateKey = remember(params) { "select-churu|${getBookService().bookId}|${params["isManager"].asBoolean()}" }
    // A non-null snapshot means the screen is being restored. It seeds the scroll position, list,
    // filters and selection below, turns off the first-load animation and marks the initial load
    // as already done.
    val snapshot = remember(returnStateKey) { PageReturnStateStore.take<SelectChuruReturnSnapshot>(returnStateKey) }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.listIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.listOffset ?: 0
    )
    // One picker instance is shared. pickerType records which filter opened it, so a confirm can
    // be matched to its field.
    val pickerController = remember { LabelPickerController() }
    // Held as State so that exitPage, when called from coroutines and modal callbacks created in
    // earlier compositions, still invokes the newest onBack.
    val currentOnBack = rememberUpdatedState(onBack)
    // Not keyed by returnStateKey, so it survives a key change. The launch effect re-reads it from
    // params before the first load.
    val isManager = remember { mutableStateOf(params["isManager"].asBoolean()) }
    val listData = remember(returnStateKey) { mutableStateOf(snapshot?.list ?: emptyList()) }
    val paramState = remember(returnStateKey) {
        mutableStateOf(snapshot?.param ?: defaultParam(isManager.value))
    }
    val conditionState = remember(returnStateKey) {
        mutableStateOf(snapshot?.condition ?: SelectChuruCondition())
    }
    val allSelected = remember(returnStateKey) { mutableStateOf(snapshot?.allSelected ?: false) } // 是否全选
    // Drives the Refresher indicator and, together with loading, the empty-state animation. It is
    // handed to loadData with the other flags.
    val refreshing = remember { mutableStateOf(false) }
    // Starts true only for a fresh screen, so the empty area shows the loading animation until the
    // first page arrives. A restored screen already has its list.
    val loading = remember { mutableStateOf(snapshot == null) }
    // A paging request is skipped while this flag or loading is true. The footer spinner is driven
    // by this flag.
    val loadingMore = remember { mutableStateOf(false) }
    val pickerType = remember { mutableStateOf("") }
    // Texts shown on the two date buttons. Under defaultParam the start is a placeholder pattern,
    // and a blank end falls back to the last day of the current month in yyyy-MM-dd form.
    val startDate = remember(returnStateKey) { mutableStateOf(paramState.value.startDate) }
    val endDate = remember(returnStateKey) { mutableStateOf(paramState.value.endDate.ifBlank { currentMonthRange().second }) }
    // Controls whether the date dialog is composed at all. openDatePicker sets it, and onHide or
    // onDateConfirm clears it.
    val showDateTypeDialog = remember { mutableStateOf(false) }
    // 0 means the start field was tapped and 1 the end field. openDatePicker sets it, and
    // resolvePickerDateRange uses it to choose which side to move when the range is inverted.
    val activeDateField = remember { mutableStateOf(0) }
    // Seed values handed to the date dialog when it opens, already normalised by
    // resolvePickerDateRange.
    val pickerStartDate = remember { mutableStateOf("") }
    val pickerEndDate = remember { mutableStateOf("") }
    val retryCount = remember { mutableStateOf(0) }
    // Guards the first-load block in the launch effect, so that block runs at most once per key.
    // It is true from the start when a snapshot exists; otherwise it is set true just before
    // loading.
    val callbackApplied = remember(returnStateKey) { mutableStateOf(snapshot != null) }

    // 使用derivedStateOf监听滚动
    val isAtBottom by remember {
        // True when the last visible row is the last row the list holds, and the load-more footer
        // counts as a row. Example: 10 bills plus the footer make 11 rows, so seeing row index 10
        // shows the to-top button.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val visibleItemsInfo = layoutInfo.visibleItemsInfo
            visibleItemsInfo.lastOrNull()?.let { lastVisibleItem ->
                lastVisibleItem.index == layoutInfo.totalItemsCount - 1
            } ?: false
        }
    }
    // Recomputed only when listData holds a new list instance. toggleItem and toggleAll both
    // assign a fresh list when they change the selection, so the change reaches selectedIds and
    // the statistics header.
    val selectedIds = remember(listData.value) {
        listData.value.filter { it.click }.map { it.id }
    }
    val selectedCount = selectedIds.size

    // 初始化时立即加载第一页数据，并应用选择人页面返回的结果
    LaunchedEffect(Unit) {
        // Skipped for a restored screen, which keeps the snapshot's data instead of reloading.
        // Otherwise the end date is forced to the current month's end, the current-user defaults
        // are applied, the button texts are resynced and the first page is loaded as a refresh.
        if (!callbackApplied.value) {
            callbackApplied.value = true
            // Passing the current value as the default keeps it when params has no usable
            // isManager entry.
            isManager.value = params["isManager"].asBoolean(isManager.value)
            val range = currentMonthRange()
            val nextParam = applyCurrentUserDefaults(isManager, paramState.value.copy(endDate = range.second))
            paramState.value = nextParam
            paramState.syncDateButtonText(startDate, endDate, nextParam)
            loadData(
                refreshing, loadingMore, conditionState, listData, loading, paramState, isManager,
                startDate, endDate, allSelected, retryCount, true
            )
        }
        // These two checks run on every launch, restored or not, after the first-load block. A
        // person picked in the contact selector is applied here, and it triggers its own refresh
        // only when it differs from the current filter.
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
        // The effect restarts whenever the list length or the last-page flag changes, so the
        // threshold always uses the current size. A page is requested when the last visible index
        // reaches size - 1; the footer sits at index size, so seeing it qualifies. With an empty
        // list the threshold is -1, so only the loading flags and isLastPage hold a request back.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collectLatest { lastVisibleIndex ->
                if (lastVisibleIndex >= listData.value.size - 1 && !loading.value && !loadingMore.value &&
                    !conditionState.value.isLastPage
                ) {
                    // A non-refresh load, which asks for the following page. collectLatest cancels
                    // this call if a newer index arrives while it is still suspended.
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
                title = "批量审批",
                onBackClick = {
                    exitPage(returnStateKey, currentOnBack)
                },
                rightButton = {
                    SelectAllToggleText(allSelected, listData)
                }
            )

            // The header shows how many bills are ticked, taken from selectedIds.
            SelectChuruStatistics(SelectChuruStatisticsData(selectedCount), Modifier.fillMaxWidth())

            // 筛选面板
            SelectChuruFilterPanel(
                typeText = paramState.value.type.ifBlank { "全部申请" },
                proposerText = paramState.value.proposer.name.ifBlank { "全部申请人" },
                approverText = paramState.value.approver.name.ifBlank { "全部审批人" },
                startText = startDate.value,
                endText = endDate.value,
                onTypeClick = {
                    openTypePicker(
                        pickerController, pickerType, paramState, scope, listState, refreshing, loadingMore,
                        conditionState, listData, loading, isManager, startDate, endDate, allSelected, retryCount
                    )
                },
                onProposerClick = {
                    onProposerClick(
                        isManager, paramState, { route, args -> onNavigate(route, args as Map<String, Any>) }, returnStateKey, listState, listData, conditionState,
                        allSelected
                    )
                },
                onApproverClick = {
                    onApproverClick(
                        paramState, { route, args -> onNavigate(route, args as Map<String, Any>) }, returnStateKey, listState, listData, conditionState, allSelected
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
                // The Refresher exists only while the list has rows, so pull-to-refresh is
                // unavailable on an empty list. The empty state shows the loading animation during
                // either a first load or a refresh.
                if (listData.value.isEmpty()) {
                    SelectChuruEmptyState(
                        loading = loading.value || refreshing.value,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Refresher(
                        refreshing.value,
                        {
                            // Jumps to the first row before reloading, so the refreshed first page
                            // is seen from its start.
                            scope.launch {
                                listState.scrollToItem(0)
                                loadData(
                                    refreshing, loadingMore, conditionState, listData, loading, paramState,
                                    isManager, startDate, endDate, allSelected, retryCount, true
                                )
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        SelectChuruList(listData, listState, allSelected, loadingMore, conditionState)
                    }
                }

                // 回到顶部按钮
                if (isAtBottom) {
                    // Shown only while isAtBottom holds. A tap jumps back to the first row without
                    // animation.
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
                    // selectedIds is captured at this composition, and onRefuseClick uses it only
                    // to reject an empty selection. submitApproval recomputes the ids from
                    // listData.
                    onRefuseClick(
                        selectedIds, scope, listData, refreshing, loadingMore, conditionState, loading, paramState,
                        isManager, startDate, endDate, allSelected, retryCount, returnStateKey, currentOnBack
                    )
                },
                {
                    // Same gate as the refuse button. The state holders are passed in the
                    // positional order that refresh and submitApproval expect, ending with the key
                    // and back action used to leave after a success.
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
            // Only one date type exists, so the dialog offers a single option and format. Its
            // years run from 1999 to the year after the current one.
            val dateTypeData = listOf(DEFAULT_DATE_TYPE)
            val currentYear = LocalDate.now().year
            val endYear = currentYear + 1
            val dateTypeConfigs = listOf(
                DatePickerBothDateTypeConfig(
                    dateType = DEFAULT_DATE_TYPE,
                    dateFormat = DATE_FORMAT
                )
            )
            // Opens on the field that was tapped, with the normalised seed dates. Confirming goes
            // through onDateConfirm, which also hides the dialog.
            DatePickerBoth(
                value = DEFAULT_DATE_TYPE,
                dateTypeOptions = dateTypeData,
                dateTypeConfigList = dateTypeConfigs,
                dateType = DEFAULT_DATE_TYPE,
                startYear = 1999,
                endYear = endYear,
                initialStartDate = pickerStartDate.value,
                initialEndDate = pickerEndDate.value,
                initialActiveDateField = activeDateField.value,
                onConfirm = { result ->
                    onDateConfirm(
                        paramState, startDate, endDate, showDateTypeDialog, scope, listState, refreshing,
                        loadingMore, conditionState, listData, loading, isManager, allSelected, retryCount, result
                    )
                },
                onHide = {
                    showDateTypeDialog.value = false
                }
            )
        }
    }
}

/**
 * Shared reload path for every filter change. It optionally scrolls to the first row, then calls
 * loadData as a refresh inside a new coroutine, so callers return at once. Several neighbouring
 * parameters share the type MutableState<Boolean>, so every helper that forwards to refresh must
 * keep this exact order.
 */
private fun refresh(
    scope: CoroutineScope,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    list: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    retryCount: MutableState<Int>,
    goTop: Boolean = true,
) {
    // 刷新：按需滚动到顶部后重新加载
    scope.launch {
        if (goTop) {
            listState.scrollToItem(0)
        }

        loadData(
            refreshing, loadingMore, condition, list, loading, param,
            isManager, startButtonText, endButtonText, allSelected, retryCount,
            true
        )
    }
}

private fun loadMore(
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    list: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    retryCount: MutableState<Int>,
) {
        // 加载更多：以非刷新方式加载
        scope.launch {
            loadData(
                refreshing, loadingMore, condition, list, loading, param,
                isManager, startButtonText, endButtonText, allSelected, retryCount,
                false
            )
        }
}
/**
 * Fires churu-waiting.refresh with force and refresh both true after a successful approval. It
 * uses EventUtil's sticky call, the counterpart of the consumeSticky calls at launch.
 */
private fun emitWaitingRefresh() {
    EventUtil.fireSticky("churu-waiting.refresh", mapOf(
        "force" to true,
        "refresh" to true
    ))
}

// Posts the approval of the selected bills, then reloads the list and leaves the page or reports
// the outcome.
private suspend fun submitApproval(
    list: MutableState<List<SelectChuruListItem>>,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    retryCount: MutableState<Int>,
    returnStateKey: String,
    exitAction: State<() -> Unit>,
    pass: Boolean,
    reason: String = "",
) {
    // Ids are read from listData here rather than from the caller's captured list, so the request
    // reflects the selection at the moment the modal is confirmed.
    val ids = list.value.filter { it.click }.map { it.id }
    // Returns before showLoading, so this path needs no hideLoading.
    if (ids.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showLoading()
    try {
        // userId comes from the runtime user, and sign is always sent empty. A refusal carries
        // pass false with its reason, while a pass carries an empty reason.
        val request = mapOf(
            "userId" to userService.getRuntimeUserId(),
            "bookId" to bookService.bookId,
            "ids" to ids,
            "pass" to pass,
            "reason" to reason,
            "sign" to ""
        )
        // Only the network call runs on the IO dispatcher. The reload, the event and the messages
        // that follow run on the caller's dispatcher.
        val res = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(APPROVAL_API, data = request)
        }
        // responseCode takes the first non-zero value of code and status, so a body with code 0
        // and status 200 still counts as success.
        if (res.responseCode() == 200) {
            // The list is reloaded as a refresh and the waiting-list event is fired before any
            // message, whether or not the page then closes.
            loadData(refreshing, loadingMore, condition, list, loading, param, isManager, startButtonText, endButtonText, allSelected, retryCount, true)
            emitWaitingRefresh()
            // Missing or non-map data gives zero counts. That case falls through to the else
            // branch and reports zero bills.
            val result = res["data"].toApprovalResult()
            // Nothing was approved and some bills lacked permission, so a modal is shown and the
            // page closes only after it is confirmed.
            if (result.count == 0 && result.noauth > 0) {
                Uni.showModal(
                    title = "提示",
                    content = "您不是此账单或当前流程审批人，无权审批！",
                    showCancel = false,
                    success = { modalResult -> onApprovalResultModal(true, returnStateKey, exitAction, modalResult) }
                )
            } else {
                // Example: passing with count 3 and noauth 1 shows 已同意3笔，无权审批1笔！, while refusing
                // with count 2 and noauth 0 shows 已拒绝2笔！.
                val text = if (pass) "同意" else "拒绝"
                val message = if (result.noauth == 0) {
                    "已${text}${result.count}笔！"
                } else {
                    "已${text}${result.count}笔，无权审批${result.noauth}笔！"
                }
                Uni.showToast(message)
                // The one-second pause lets the toast be seen before exitPage. hideLoading in
                // finally runs only after this pause and the exit call.
                delay(1000)
                exitPage(returnStateKey, exitAction)
            }
        } else {
            // messageText prefers msg, then message, then the fallback text.
            Uni.showFailToast(res.messageText("操作失败"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Uni.showFailToast(e.message ?: "操作失败")
    } finally {
        Uni.hideLoading()
    }
}

// 审批结果弹窗确认后，按需退出页面
private fun onApprovalResultModal(
    exitOnConfirm: Boolean,
    route: String,
    exitAction: State<() -> Unit>,
    modalResult: UniShowModalResult,
) {
    // Both conditions must hold. submitApproval passes true for exitOnConfirm, so the outcome
    // depends on confirm alone.
    if (modalResult.confirm && exitOnConfirm) {
        exitPage(route, exitAction)
    }
}

/**
 * Opens the shared label picker for the type filter. Arguments pass through to refresh by
 * position. From SelectChuru, loading carries refreshing, hasMore carries loadingMore, allSelected
 * carries loading, ready carries isManager, dateChanged carries allSelected and activeDateField
 * carries retryCount.
 */
private fun openTypePicker(
    pickerController: LabelPickerController,
    pickerField: MutableState<String>,
    param: MutableState<SelectChuruParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
) {
    // 全部 stands for no type filter, so a blank type selects index 0. A type missing from the list
    // makes indexOf return -1, which coerceAtLeast turns into 0.
    val pickerOptions = listOf("全部", "入库申请", "出库申请")
    // Marks this picker session as the type picker. onConfirm acts only while the mark is still
    // type, and both confirm and cancel clear it.
    pickerField.value = "type"
    val currentType = if (param.value.type.isNotBlank()) param.value.type else "全部"
    val currentIndex = pickerOptions.indexOf(currentType).coerceAtLeast(0)

    pickerController.open(
        LabelPickerOptions(
            data = pickerOptions.map { typeText ->
                PickerItem(value = typeText, label = typeText)
            },
            value = listOf(currentIndex),
            onConfirm = { pickerResult: PickerResult ->
                if (pickerField.value == "type") {
                    // The label, not the index, becomes the type filter. The following refresh
                    // scrolls to the top before reloading.
                    val label = pickerResult.label
                    // 选择“全部”时清空类型筛选
                    param.value = param.value.copy(type = if (label == "全部") "" else label)
                    refresh(
                        scope,
                        listState,
                        loading,
                        hasMore,
                        condition,
                        items,
                        allSelected,
                        param,
                        ready,
                        startDateText,
                        endDateText,
                        dateChanged,
                        activeDateField,
                    )
                }
                pickerField.value = ""
            },
            onCancel = {
                pickerField.value = ""
            }
        )
    )
}

/**
 * Navigates through navigateChild with a title, the chosen person as the initial item, the book
 * id, showAll true, and the signal name. That name matches a sticky event read in SelectChuru's
 * launch effect. route here is the return-state key; the destination is the selector path literal.
 */
private fun openPersonSelector(
    navigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    listState: LazyListState,
    items: MutableState<List<SelectChuruListItem>>,
    param: MutableState<SelectChuruParam>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
    title: String,
    signal: String,
    initialPerson: SelectChuruPerson,
) {
    navigateChild(
        navigate,
        route,
        listState,
        items,
        param,
        condition,
        loading,
        "pages/book/common/selector_contact/selector_contact",
        mapOf(
            "title" to title,
            "item" to initialPerson.toRouteMap(),
            "event" to signal,
            "bookId" to bookService.bookId,
            "showAll" to true,
        ),
    )
}

/**
 * Called from SelectChuru with isManager as isApprover, the return-state key as route and
 * allSelected in the loading slot. The selector opens only when that flag is true, and it starts
 * from the current proposer.
 */
private fun onProposerClick(
    isApprover: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    navigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    listState: LazyListState,
    items: MutableState<List<SelectChuruListItem>>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
) {
    // 非审批人不能切换申请人
    if (!isApprover.value) {
        Uni.showToast("您不是审批人，只能查看自己的报销")
        return
    }
    openPersonSelector(
        navigate,
        route,
        listState,
        items,
        param,
        condition,
        loading,
        "选择申请人",
        "select-churu.proposer",
        param.value.proposer,
    )
}

/**
 * Unlike the proposer filter, the approver filter has no flag check. The selector starts from the
 * current approver and reports back on select-churu.approver.
 */
private fun onApproverClick(
    param: MutableState<SelectChuruParam>,
    navigate: (String, Map<String, Any?>) -> Unit,
    route: String,
    listState: LazyListState,
    items: MutableState<List<SelectChuruListItem>>,
    condition: MutableState<SelectChuruCondition>,
    loading: MutableState<Boolean>,
) {
    openPersonSelector(
        navigate,
        route,
        listState,
        items,
        param,
        condition,
        loading,
        "选择审批人",
        "select-churu.approver",
        param.value.approver,
    )
}

/**
 * Converts the selector's payload into a person; the payload may be a SelectChuruPerson, a map, a
 * JSON object or JSON text. A payload that is not map-like yields an empty person, which replaces
 * any proposer already set. The reload scrolls to the top, and its arguments follow refresh's
 * positional order.
 */
private fun applyProposerPayload(
    param: MutableState<SelectChuruParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    payload: Any,
) {
    val selected = payload.toSelectChuruPerson()
    // 人员未变化时不刷新
    if (selected == param.value.proposer) return
    param.value = param.value.copy(proposer = selected)
    refresh(
        scope,
        listState,
        loading,
        hasMore,
        condition,
        items,
        allSelected,
        param,
        ready,
        startDateText,
        endDateText,
        dateChanged,
        activeDateField,
    )
}

/**
 * Same flow as applyProposerPayload, but it compares and writes the approver field.
 */
private fun applyApproverPayload(
    param: MutableState<SelectChuruParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    payload: Any,
) {
    val selected = payload.toSelectChuruPerson()
    // 人员未变化时不刷新
    if (selected == param.value.approver) return
    param.value = param.value.copy(approver = selected)
    refresh(
        scope,
        listState,
        loading,
        hasMore,
        condition,
        items,
        allSelected,
        param,
        ready,
        startDateText,
        endDateText,
        dateChanged,
        activeDateField,
    )
}

/**
 * Normalises the stored dates so the start does not lie after the end, then records the tapped
 * field and the seed dates. Visibility is set last; all four writes land before the dialog reads
 * them.
 */
private fun openDatePicker(
    param: MutableState<SelectChuruParam>,
    activeDateField: MutableState<Int>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
    field: Int,
) {
    val (startVal, endVal) = resolvePickerDateRange(param.value.startDate, param.value.endDate, field)
    activeDateField.value = field
    pickerStartDate.value = startVal
    pickerEndDate.value = endVal
    datePickerVisible.value = true
}

/**
 * Field 0 marks the start date as active; onEndDateClick passes 1 for the end date.
 */
private fun onStartDateClick(
    param: MutableState<SelectChuruParam>,
    activeDateField: MutableState<Int>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
) {
    openDatePicker(param, activeDateField, pickerStartDate, pickerEndDate, datePickerVisible, 0)
}

private fun onEndDateClick(
    param: MutableState<SelectChuruParam>,
    activeDateField: MutableState<Int>,
    pickerStartDate: MutableState<String>,
    pickerEndDate: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
) {
    openDatePicker(param, activeDateField, pickerStartDate, pickerEndDate, datePickerVisible, 1)
}

private fun onDateConfirm(
    param: MutableState<SelectChuruParam>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    datePickerVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    result: DatePickerBothResult,
) {
    // dateOrBlank stores the picker's placeholder shapes as blank and turns slashes into dashes.
    // This puts both sides into the same form as the stored parameters before comparing.
    val newParam = param.value.copy(
        startDate = result.startDate.dateOrBlank(),
        endDate = result.endDate.dateOrBlank(),
    )
    val oldParam = param.value
    // 日期未变化时只回显按钮文本，不刷新
    if (newParam.startDate == oldParam.startDate && newParam.endDate == oldParam.endDate) {
        param.syncDateButtonText(startDateText, endDateText, param.value)
        datePickerVisible.value = false
        return
    }
    // The new parameters are stored before the texts are synced and the dialog is hidden, so
    // refresh reads the new dates.
    param.value = newParam
    param.syncDateButtonText(startDateText, endDateText, newParam)
    datePickerVisible.value = false
    refresh(
        scope,
        listState,
        loading,
        hasMore,
        condition,
        items,
        allSelected,
        param,
        ready,
        startDateText,
        endDateText,
        dateChanged,
        activeDateField,
    )
}

/**
 * Flips the selection of a tapped bill. A deleted bill is never ticked; a modal shows who deleted
 * it and when instead. The match is by id, so every row sharing that id flips together, and the
 * new list then goes to updateAllSelected with allSelected.
 */
internal fun toggleItem(
    items: MutableState<List<SelectChuruListItem>>,
    allSelected: MutableState<Boolean>,
    item: SelectChuruListItem,
) {
    // 已被删除
    if (item.item.deleted) {
        Uni.showModal(
            title = "提示",
            content = "此账单已被删除\n" +
                "删除人：${item.item.deleteInfo.name}\n" +
                "删除日期：${item.item.deleteInfo.date}",
            showCancel = false,
        )
        return
    }
    val newItems = items.value.map {
        if (it.id == item.id) it.copy(click = !it.click) else it
    }
    items.value = newItems
    items.updateAllSelected(allSelected, newItems)
}

/**
 * Sets click on every row to the negation of the current allSelected flag, so the header label
 * decides the direction: 全部选择 ticks all rows and 取消全选 clears them.
 */
private fun toggleAll(
    allSelected: MutableState<Boolean>,
    items: MutableState<List<SelectChuruListItem>>,
) {
    val newSelected = !allSelected.value
    val newItems = items.value.map {
        it.copy(click = newSelected)
    }
    items.value = newItems
    items.updateAllSelected(allSelected, newItems)
}

/**
 * Requires a non-empty selection, then asks for a reason in an editable modal limited to 255
 * characters. Cancel does nothing. A reason that is blank after trimming shows a toast and sends
 * nothing. Otherwise the trimmed reason is submitted with pass false in a new coroutine.
 */
private fun onRefuseClick(
    selected: List<Long>,
    scope: CoroutineScope,
    items: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    allSelected: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    route: String,
    exitAction: State<() -> Unit>,
) {
    if (selected.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "拒绝原因",
        content = "",
        showCancel = true,
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入拒绝原因",
        maxLength = 255,
    ) { res ->
        if (!res.confirm) return@showModal
        val remark = res.content.trim()
        if (remark.isBlank()) {
            Uni.showToast("请输入拒绝原因")
            return@showModal
        }
        scope.launch {
            submitApproval(
                items,
                loading,
                hasMore,
                condition,
                allSelected,
                param,
                ready,
                startDateText,
                endDateText,
                dateChanged,
                activeDateField,
                route,
                exitAction,
                false,
                remark,
            )
        }
    }
}

/**
 * Asks for confirmation without a text field. The submission, with pass true and an empty reason,
 * is launched through onPassModalResult only when the modal is confirmed.
 */
private fun onPassClick(
    selected: List<Long>,
    scope: CoroutineScope,
    items: MutableState<List<SelectChuruListItem>>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    condition: MutableState<SelectChuruCondition>,
    allSelected: MutableState<Boolean>,
    param: MutableState<SelectChuruParam>,
    ready: MutableState<Boolean>,
    startDateText: MutableState<String>,
    endDateText: MutableState<String>,
    dateChanged: MutableState<Boolean>,
    activeDateField: MutableState<Int>,
    route: String,
    exitAction: State<() -> Unit>,
) {
    if (selected.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定同意吗？",
        showCancel = true,
        confirmText = "确定",
    ) { res ->
        onPassModalResult(scope, res) { submitApproval(
            items,
            loading,
            hasMore,
            condition,
            allSelected,
            param,
            ready,
            startDateText,
            endDateText,
            dateChanged,
            activeDateField,
            route,
            exitAction,
            true,
        ) }
    }
}

// Runs the pass action only when the confirmation modal was accepted.
private fun onPassModalResult(
    scope: CoroutineScope,
    result: UniShowModalResult,
    pass: suspend CoroutineScope.() -> Unit
) {
    if (result.confirm) {
        scope.launch(block = pass)
    }
}

// Listens for proposer, approver and signature events while the effect is active.
private fun DisposableEffectScope.subscribeSelectChuruEvents(
    scope: CoroutineScope,
    onProposer: (Any?) -> Unit,
    onApprover: (Any?) -> Unit,
    onSignature: suspend CoroutineScope.(Any?) -> Unit
): DisposableEffectResult {
    val proposerSubscription = EventUtil.on("select-churu.proposer") { payload -> onProposer(payload) }
    val approverSubscription = EventUtil.on("select-churu.approver") { payload -> onApprover(payload) }
    val signatureSubscription = EventUtil.on("churu.signature") { payload ->
        scope.launch { onSignature(payload) }
    }
    return onDispose {
        EventUtil.off(proposerSubscription)
        EventUtil.off(approverSubscription)
        EventUtil.off(signatureSubscription)
    }
}

/**
 * Nav-bar button whose label follows allSelected. It reads the same state that toggleAll flips, so
 * the label and the direction of the next tap agree.
 */
@Composable
private fun SelectAllToggleText(
    allChurusSelect: MutableState<Boolean>,
    listItem: MutableState<List<SelectChuruListItem>>
) {
    Text(
        text = if (allChurusSelect.value) "取消全选" else "全部选择",
        modifier = Modifier
            .padding(end = 15.dp)
            .clickable(onClick = { toggleAll(allChurusSelect, listItem) }),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(16.0f).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Renders the bills plus one trailing footer row. Because of the footer, the row counts used for
 * paging and isAtBottom are the bill count plus one.
 */
@Composable
private fun SelectChuruList(
    listItem: MutableState<List<SelectChuruListItem>>,
    lazyListState: LazyListState,
    allChurusSelect: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    pageData: MutableState<SelectChuruCondition>
) {
    // Keys combine id and index, so two bills with the same id still get distinct keys. A bill's
    // key changes when rows before it are added or removed.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = lazyListState,
        content = {
            val items = listItem.value
            items(
                count = items.size,
                key = { index -> "${items[index].id}-${index}" },
                itemContent = { index ->
                    ItemsIndexedItemContent(items, listItem, allChurusSelect)(this, index)
                }
            )
            item {
                // The footer's state comes from loadingMore and the condition's isLastPage.
                SelectChuruLoadMoreFooter(loadingMore.value, pageData.value.isLastPage)
            }
        }
    )
}

private fun scrollToTop(scope: CoroutineScope, lazyListState: LazyListState) {
    scope.launch {
        lazyListState.animateScrollToItem(0)
    }
}

private fun dismiss(visible: MutableState<Boolean>) {
    visible.value = false
}

/**
 * Route-facing wrapper that forwards params and callbacks, leaving the modifier at its default.
 */
@Composable
fun CashbookShenpiSelectChuruPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {}
) {
    SelectChuru(
        params = params,
        onNavigate = onNavigate,
        onBack = onBack
    )
}

// Filter panel: a row of type, proposer and approver filters
// and a row of start and end date buttons.
@Composable
private fun SelectChuruFilterPanel(
    typeText: String,
    proposerText: String,
    approverText: String,
    startText: String,
    endText: String,
    onTypeClick: () -> Unit,
    onProposerClick: () -> Unit,
    onApproverClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    val color_DCDCDC = colorResource(id = R.color.color_DCDCDC)
    val color_FFFFFF = colorResource(id = R.color.color_FFFFFF)
    val color_A9A9A9 = colorResource(id = R.color.color_A9A9A9)
    val color_333333 = colorResource(id = R.color.color_333333)

    // 控制样式
    val modifier_filter = Modifier.fillMaxWidth().height(32.dp).background(color_FFFFFF)
    // drawBehind comes before padding in the chain, so the top divider spans the full row width,
    // not just the padded content.
    val modifier_date = Modifier.fillMaxWidth().height(50.dp).background(color_FFFFFF).drawBehind {
        // Divider line above the date row
        drawLine(color_DCDCDC, Offset(0f, 0f), Offset(size.width, 0f))
    }.padding(start = 15.dp,end=15.dp)

    Column(
        modifier = Modifier.fillMaxWidth()
    ) {
        // The three filters take equal shares of the width. The approver filter adds 10dp of
        // padding on each side before FilterButton's clickable, so that outer margin is not
        // tappable and its text has less room.
        Row(
            modifier = modifier_filter,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            FilterButton(
                typeText,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                startPadding = 15.dp,
                endPadding = 5.dp,
                onClick = onTypeClick
            )
            FilterButton(
                proposerText,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                startPadding = 5.dp,
                endPadding = 5.dp,
                onClick = onProposerClick
            )
            FilterButton(
                approverText,
                modifier = Modifier.weight(1f).padding(start = 10.dp,end=10.dp),
                horizontalArrangement = Arrangement.Center,
                startPadding = 5.dp,
                endPadding = 5.dp,
                onClick = onApproverClick
            )
        }
        // After the label and spacer, the two date buttons split the remaining width equally
        // around the dash.
        Row(
            modifier = modifier_date,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "申请日期",
                color = color_A9A9A9,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            Spacer(modifier = Modifier.width(10.dp))
            DateButton(startText, modifier = Modifier.weight(1f), onClick = onStartDateClick)
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.dp),
                color = color_333333,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textAlign = TextAlign.Center
            )
            DateButton(endText, modifier = Modifier.weight(1f), onClick = onEndDateClick)
        }
    }
}

/**
 * 审批 - 出入库选择
 */

/**
 * Draws a 0.5dp divider along the bottom edge of the filter panel.
 */
private fun DrawScope.drawFilterPanelDivider(color: Color) {
    drawLine(
        color = color,
        start = Offset(0f, size.height - 0.5.dp.toPx()),
        end = Offset(size.width, size.height - 0.5.dp.toPx()),
        strokeWidth = 0.5.dp.toPx()
    )
}

/**
 * padding is applied after clickable, so the padded edges are also tappable. The label stays on
 * one line, at most 90dp wide, and is ellipsized before the arrow icon.
 */
@Composable
private fun FilterButton(
    text: String,
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Center,
    startPadding: Dp = 5.dp,
    endPadding: Dp = 5.dp,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(30.dp)
            .clickable(onClick = onClick)
            .padding(start = startPadding, end = endPadding),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 90.dp),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(3.dp))
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

/**
 * clip comes before background and clickable, so both the fill and the press indication stay
 * inside the rounded border.
 */
@Composable
private fun DateButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A weight with fill false lets a long date shrink so the arrow keeps its space, without
        // stretching short text.
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(3.dp))
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

// Placeholder shown while the list is loading or when it has no entries.
@Composable
private fun SelectChuruEmptyState(loading: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center,
    ) {
        // The loading GIF is raised by 30dp and the empty image by 37.5dp, which places each above
        // the centre of the box.
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .size(width = 90.dp, height = 60.dp)
                    .offset(y = (-30).dp),
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_shenpi),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .offset(y = (-37.5).dp),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

// Footer at the end of the list: a spinner while more pages load, or an end marker on the last page.
@Composable
private fun SelectChuruLoadMoreFooter(loading: Boolean, isLastPage: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner appears only while more is loading and pages remain. The text depends on
            // isLastPage alone, so 正在拼命拉取... also shows when idle on a page that is not last.
            if (!isLastPage && loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colorResource(id = R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(5.dp))
            }
            Text(
                text = if (isLastPage) "-- 没有更多了 --" else "正在拼命拉取...",
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        Spacer(modifier = Modifier.height(100.dp))
    }
}

/**
 * The start date is the placeholder ----/--/--, which toPickerDate treats as unset and dateOrBlank
 * maps to blank. The end date is the last day of the current month.
 */
private fun defaultParam(isManager: Boolean): SelectChuruParam {
    val range = currentMonthRange()
    val currentPerson = currentUserPerson()
    // Managers start with an empty applicant; everyone else starts with themselves
    return SelectChuruParam(
        proposer = if (isManager) SelectChuruPerson() else currentPerson,
        approver = currentPerson,
        startDate = "----/--/--",
        endDate = range.second
    )
}

/**
 * Prefers the runtime user profile and falls back to the stored user. Name and portrait always
 * come from the chosen profile, whichever id is used.
 */
internal fun currentUserPerson(): SelectChuruPerson {
    val user = userService.getRuntimeUserInfo() ?: userService.getUser()
    // Fall back to the runtime user id when the profile has no valid id
    val currentPersonId = user.userId.takeIf { it > 0 } ?: userService.getRuntimeUserId()
    return SelectChuruPerson(
        userId = currentPersonId,
        name = user.nickname,
        portrait = user.portraitUrl
    )
}

/**
 * navigationBarsPadding keeps the buttons above the system navigation bar. The refuse button has a
 * fixed width of 101.25dp, and the pass button takes the rest of the row.
 */
@Composable
private fun SelectChuruBottomBar(
    onRefuseClick: () -> Unit,
    onPassClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = cn.valrorio.book.R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = cn.valrorio.book.R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ActionButton(
                text = "拒绝",
                color = colorResource(id = cn.valrorio.book.R.color.color_F68B00),
                modifier = Modifier.width(101.25.dp),
                onClick = onRefuseClick
            )
            ActionButton(
                text = "同意",
                color = colorResource(id = cn.valrorio.book.R.color.color_C40000),
                modifier = Modifier.weight(1f),
                onClick = onPassClick
            )
        }
    }
}

/**
 * A CircleShape clip on a 42dp-high box gives pill-shaped ends. The label uses the display
 * service's scaled 15sp size.
 */
@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(id = cn.valrorio.book.R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Returns the first and last day of today's month in ISO yyyy-MM-dd form. atEndOfMonth follows the
 * month's length, so a 30-day month ends on day 30.
 */
private fun currentMonthRange(): Pair<String, String> {
    val today = LocalDate.now()
    val start = today.withDayOfMonth(1)
    val end = YearMonth.from(today).atEndOfMonth()

    return start.format(DateTimeFormatter.ISO_LOCAL_DATE) to end.format(DateTimeFormatter.ISO_LOCAL_DATE)
}

/**
 * A missing or placeholder date becomes today. If the start then lies after the end, the side not
 * being edited moves. Example: start on the 20th, end on the 10th of the same month. Editing the
 * end (1) moves the start to the 1st, and editing the start (0) moves the end to that month's last
 * day.
 */
private fun resolvePickerDateRange(
    currentStart: String,
    currentEnd: String,
    activePicker: Int
): Pair<String, String> {
    val today = LocalDate.now()
    var start = currentStart.toPickerDate(isEnd = false) ?: today
    var end = currentEnd.toPickerDate(isEnd = true) ?: today
    if (start.isAfter(end)) {
        if (activePicker == 1) {
            start = end.withDayOfMonth(1)
        } else {
            end = YearMonth.from(start).atEndOfMonth()
        }
    }

    return start.format(DateTimeFormatter.ISO_LOCAL_DATE) to end.format(DateTimeFormatter.ISO_LOCAL_DATE)
}

// Reads "yyyy-MM[-dd]" or "yyyy/MM[/dd]"; without a day it falls back to the first or last day of the month.
private fun String.toPickerDate(isEnd: Boolean): LocalDate? {
    val parts = trim().replace("/", "-").split("-")
    // The placeholder check looks at the original text, so ----/--/-- returns null even though the
    // split yields enough parts.
    if (parts.size < 2 || contains("----")) return null

    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull()?.coerceIn(1, 12) ?: return null
    val yearMonth = YearMonth.of(year, month)
    // Example: year and month 2 of a leap year with no day gives day 29 as an end and day 1 as a
    // start. Month 13 is clamped to 12, and day 31 in a 30-day month becomes 30.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, yearMonth.lengthOfMonth())
        ?: if (isEnd) yearMonth.lengthOfMonth() else 1

    return LocalDate.of(year, month, day)
}

/**
 * After slashes become dashes, two placeholder shapes map to blank: ten dashes, or dash groups
 * separated by spaces. Any other text is returned in its dashed form.
 */
private fun String.dateOrBlank(): String {
    val raw = trim().replace("/", "-")
    return if (raw == "----------" || raw == "---- -- --") "" else raw
}

/**
 * The first positive value among id, billId and _id wins. Without one, the row's id is index + 1,
 * so the bill at index 4 gets id 5.
 */
internal fun Map<String, Any?>.itemId(index: Int): Long {
    val id = firstLong("id", "billId", "_id")
    return if (id > 0L) id else index + 1L
}

/**
 * userId takes the first positive value among userId, uid and id. A name that is absent or blank
 * falls back to nickname.
 */
private fun Any?.toSelectChuruPerson(): SelectChuruPerson {
    if (this is SelectChuruPerson) return this

    val map = asMap() ?: return SelectChuruPerson()
    val userId = map.firstLong("userId", "uid", "id")
    val nickname = map["nickname"].asText()
    val name = map["name"].asText(nickname).ifBlank { nickname }
    // portraitUrl is used only when portrait is absent or null; an empty portrait string stays
    // empty.
    val portrait = map["portrait"].asText(map["portraitUrl"].asText())
    return SelectChuruPerson(userId, name, portrait)
}

/**
 * Each count is the first non-zero value among its aliases, read with asInt. A Boolean true under
 * ok therefore counts as 1 when count and success are zero or missing. Input that is not map-like
 * gives the default result.
 */
internal fun Any?.toApprovalResult(): SelectChuruApprovalResult {
    val map = asMap() ?: return SelectChuruApprovalResult()
    return SelectChuruApprovalResult(
        map.firstInt("count", "success", "ok"),
        map.firstInt("noauth", "noAuth", "noAuthority")
    )
}

/**
 * A code that is missing, unparsable or zero under both keys yields 0.
 */
internal fun Map<String, Any?>.responseCode(): Int =
    firstInt("code", "status")

/**
 * An empty msg string is returned as is. The fallbacks apply only when a key is absent or null.
 */
internal fun Map<String, Any?>.messageText(defaultValue: String = ""): String =
    this["msg"].asText(this["message"].asText(defaultValue))

/**
 * Only positive values count, so a zero or negative value under one key defers to the next. If
 * none is positive, the result is 0.
 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    for (key in keys) {
        val value = this[key].asLong()
        if (value > 0L) return value
    }
    return 0L
}

/**
 * Any non-zero value is taken, negative ones included, whereas firstLong accepts only positive
 * values.
 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    for (key in keys) {
        val value = this[key].asInt()
        if (value != 0) return value
    }
    return 0
}

private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    for (key in keys) {
        if (containsKey(key)) return this[key].asBoolean()
    }
    return false
}

private fun Map<String, Any?>.firstMapList(vararg keys: String): List<Map<String, Any?>> {
    for (key in keys) {
        val list = this[key].asMapList()
        if (list.isNotEmpty()) return list
    }
    return emptyList()
}

/**
 * A Map is returned by an unchecked cast, not a copy. A JSONObject is converted recursively. A
 * string is parsed as a JSON object, and a failed parse gives null.
 */
internal fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }

/**
 * A single JSON object becomes a one-element list. Elements of a list or array that are not
 * map-like are dropped. A string that is not a JSON array gives an empty list.
 */
internal fun Any?.asMapList(): List<Map<String, Any?>> =
    when (this) {
        is List<*> -> mapNotNull { item -> item.asMap() }
        is JSONArray -> toListValue().mapNotNull { item -> item.asMap() }
        is JSONObject -> listOf(toMapValue())
        is String -> runCatching { JSONArray(this).toListValue().mapNotNull { item -> item.asMap() } }.getOrDefault(emptyList())
        else -> emptyList()
    }

/**
 * Recurses into nested objects and arrays, so the result holds only Kotlin maps, lists and plain
 * values, with JSONObject.NULL turned into null. This lets asMap and asMapList work on any nested
 * level.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = mutableMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

/**
 * Applies the same conversion to each array index, keeping order and length.
 */
private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }

/**
 * The default applies only to null. Any other type, maps and lists included, falls back to
 * toString.
 */
internal fun Any?.asText(defaultValue: String = ""): String =
    when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        null -> defaultValue
        else -> toString()
    }

/**
 * toLong truncates fractional numbers, but a string such as 12.5 fails toLongOrNull and yields the
 * default.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long =
    when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        else -> defaultValue
    }

/**
 * Booleans map to 1 and 0, which lets flag-like fields count in firstInt.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int =
    when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }

/**
 * Strings are trimmed and compared case-insensitively, so " TRUE " is true. Other strings, such as
 * yes, return the default, and any number whose toInt is non-zero is true.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean =
    when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase(Locale.ROOT)) {
            "1", "true" -> true
            "0", "false" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
