/*
 * Runs a batch-approval screen for bills: a filter panel (bill type, proposer, approver, date
 * range), a paged list of rows that can be ticked, a running count and sum of ticked rows, and
 * refuse/approve buttons. All screen state lives in MutableState holders created in ShenpiSelect
 * and handed down to top-level functions, which read and write them directly. Every filter change
 * writes a new SelectParam, copies it into cachedSelectParam and reloads the first page through
 * shenpiSelectLoadData. Before leaving for the contact selector the page saves a snapshot in
 * PageReturnStateStore under returnStateKey and restores from it on return, while the chosen
 * person comes back as a "select-shenpi.proposer" or "select-shenpi.approver" event, either live
 * or sticky. The loose Any?/JSON helpers at the end turn server responses and event payloads into
 * maps, lists and typed values with defaults instead of exceptions.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.pages.book.shenpi.select.item.toSelectItemData
import cn.valrorio.book.services.bookContactService
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.userService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.delay
import cn.valrorio.common.components.DatePickerBothResult
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.GifResourceImage
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.services.displayService
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private const val APPROVAL_API = "bill/shenpi/approval/items?"

/**
 * Pattern handed to the date picker as the format of its only date type; onDateConfirm later turns
 * slashes into dashes, so stored dates use the dash form.
 */
private const val DATE_FORMAT = "yyyy-MM-dd"

/**
 * The one date type offered to DatePickerBoth, used at once as its current value, its option list
 * and the key of its format config.
 */
private const val DEFAULT_DATE_TYPE = "申请日期"

private const val GET_WAITING_API = "bill/shenpi/getWaiting?"

private const val MAX_RETRY = 3

private const val PAGE_SIZE = 200

private const val SELECTOR_CONTACT_ROUTE = "pages/book/common/selector_contact/selector_contact"

/**
 * Last filter used on this screen, kept at top level so it outlives the composable; ShenpiSelect
 * falls back to it when no return snapshot exists, and every filter change and the first load
 * write it.
 */
internal var cachedSelectParam: SelectParam? = null

/**
 * Clears the cached filter and drops the stored return snapshots under this page's key prefix,
 * across all books and both manager modes, so the next open starts from defaultParam.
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
    // Snapshot saved by navigateChild before opening the contact selector; when it is present the
    // list, filter, condition, tick state, person and scroll position below start from it and no
    // first load runs.
    val returnSnapshot = remember(returnStateKey) {
        PageReturnStateStore.take<ShenpiSelectReturnSnapshot>(returnStateKey)
    }
    // Restores the scroll position saved in the snapshot, else starts at the top with zero offset.
    val listState = rememberLazyListState(returnSnapshot?.listIndex ?: 0, returnSnapshot?.listOffset ?: 0)
    // One controller shared by the LabelPicker composed at the bottom of the root Box;
    // openTypePicker opens it with the type options.
    val controller = remember { LabelPickerController() }
    // Wrapped so that exitPage, called from long-lived click lambdas, always invokes the newest
    // onBack passed by the caller.
    val currentOnBack = rememberUpdatedState(onBack)
    // Manager flag from the route params, false when absent or unparsable; it decides whether the
    // proposer can be changed and whether applyCurrentUserDefaults forces the current user as
    // proposer.
    val isManager = remember { mutableStateOf(params["isManager"].asBoolean(false)) }
    // Keyed by returnStateKey, so switching book or manager mode gives a fresh holder rather than
    // the old rows.
    val list = remember(returnStateKey) { mutableStateOf(returnSnapshot?.list ?: emptyList()) }
    val param = remember(returnStateKey) {
        // Start filter in priority order: restored snapshot, then the cached filter from an
        // earlier visit, then defaultParam for the current manager mode.
        mutableStateOf(returnSnapshot?.param ?: cachedSelectParam ?: defaultParam(isManager.value))
    }
    // State view of the newest filter, read by handlers created once (event subscriptions, picker
    // callbacks) so they copy the current SelectParam instead of the one captured when they were
    // built.
    val latestParam = rememberUpdatedState(param.value)
    // Paging info: page counter, last-page flag and total, replaced by updateList after every
    // load.
    val condition = remember(returnStateKey) { mutableStateOf(returnSnapshot?.condition ?: SelectCondition()) }
    val allSelected = remember(returnStateKey) { mutableStateOf(returnSnapshot?.allSelected ?: false) }
    val refreshing = remember { mutableStateOf(false) }
    // True only when nothing was restored, so the empty area shows the loading animation until the
    // first page arrives.
    val loading = remember { mutableStateOf(returnSnapshot == null) }
    val loadingMore = remember { mutableStateOf(false) }
    // Names the picker that currently owns the shared LabelPicker; openTypePicker sets it to
    // "type" and ignores a confirm once it holds anything else.
    val pickerType = remember { mutableStateOf("") }
    val startButtonText = remember(returnStateKey) { mutableStateOf(param.value.startDate) }
    val endButtonText = remember(returnStateKey) {
        // A blank end date is shown as the last day of the current month, matching what the first
        // load writes into the filter.
        mutableStateOf(param.value.endDate.ifBlank { currentMonthRange().second })
    }
    val showDatePicker = remember { mutableStateOf(false) }
    // Which end of the range the date picker starts on: 0 for the start date, 1 for the end date.
    val activeDateField = remember { mutableStateOf(0) }
    // Initial dates for the date picker, written by openDatePicker just before it is shown,
    // separate from the button texts.
    val pickerStartDate = remember { mutableStateOf("") }
    val pickerEndDate = remember { mutableStateOf("") }
    // Starts true when restored from a snapshot, which makes the first LaunchedEffect skip the
    // fresh load.
    var initialized by remember(returnStateKey) { mutableStateOf(returnSnapshot != null) }
    val currentBookPerson = remember(returnStateKey) {
        mutableStateOf(returnSnapshot?.currentBookPerson ?: currentUserPerson())
    }
    // derivedStateOf recomposes only when the first visible index crosses between 0 and above 0,
    // not on every scroll frame.
    val showBackTop by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // Recomputed whenever the list holder gets a new list; toggleItem, toggleAll and updateList
    // always replace the list rather than mutate it, which this key depends on.
    val selectedIds = remember(list.value) { list.value.filter { it.click }.map { it.id } }
    val selectedCount = selectedIds.size
    val selectedSum = remember(list.value) {
        // Sums the ticked rows' price texts; for example "1,200.50" and "99.5" give 1200.5 + 99.5
        // = 1300.0, shown as "1300".
        list.value.filter { it.click }.sumOf { it.item.price.asMoney() }.formatMoney()
    }

    // Runs once when the page enters composition: the first-load path when nothing was restored,
    // then any selector result that arrived as a sticky event while the page was away.
    LaunchedEffect(Unit) {
        if (!initialized) {
            initialized = true
            // Re-reads the route flag, using the current value as default so an unparsable param
            // leaves it unchanged.
            isManager.value = params["isManager"].asBoolean(isManager.value)
            // Suspends on the contact lookup before the first load so the defaults below carry the
            // person's name as stored in this book.
            val person = loadCurrentBookPerson()
            currentBookPerson.value = person
            val currentMonth = currentMonthRange()
            // The cached filter wins over the holder; a blank end date is set to the current
            // month's end, then proposer and approver are filled from the current person as
            // applyCurrentUserDefaults decides.
            val freshParam = applyCurrentUserDefaults(
                currentBookPerson,
                isManager,
                (cachedSelectParam ?: param.value).let {
                    if (it.endDate.isBlank()) it.copy(endDate = currentMonth.second) else it
                },
                person
            )
            param.value = freshParam
            cachedSelectParam = freshParam
            syncDateButtonText(param, startButtonText, endButtonText, freshParam)
            // isReset = true makes updateList replace the rows and restart paging at page 1.
            shenpiSelectLoadData(
                param,
                refreshing,
                loadingMore,
                condition,
                list,
                loading,
                currentBookPerson,
                isManager,
                startButtonText,
                endButtonText,
                allSelected,
                isReset = true,
                param = freshParam
            )
        }
        // After a return from the selector the restored path skips the load and comes straight
        // here; the apply functions reload only when the chosen person differs from the current
        // one.
        EventUtil.consumeSticky("select-shenpi.proposer")?.let {
            applyProposerPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, it)
        }
        EventUtil.consumeSticky("select-shenpi.approver")?.let {
            applyApproverPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, it)
        }
    }

    // Keeps the cache in step with every filter value the holder takes, whatever code set it.
    LaunchedEffect(param.value) {
        cachedSelectParam = param.value
    }

    // Restarted whenever the row count or the last-page flag changes, so the collector always
    // compares against current values; it watches the index of the last visible item.
    LaunchedEffect(listState, list.value.size, condition.value.isLastPage) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collectLatest { lastIndex ->
                if (loading.value || loadingMore.value || condition.value.isLastPage) return@collectLatest
                // The footer item sits at index list.size, so showing either the last row or the
                // footer meets lastIndex >= size - 1; with 200 rows an index of 199 or 200
                // triggers.
                if (list.value.isNotEmpty() && lastIndex >= list.value.size - 1) {
                    // Launched in the page scope rather than inside collectLatest, so a newer
                    // scroll emission cancels only the check, not a page load already under way.
                    scope.launch {
                        shenpiSelectLoadData(param, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, isReset = false, param = param.value)
                    }
                }
            }
    }

    // Handles selector results fired while the page is composed; the sticky consumption above
    // covers results fired while it was not.
    DisposableEffect(Unit) {
        val onProposer: (Any?) -> Unit = { payload ->
            applyProposerPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, payload)
        }
        val onApprover: (Any?) -> Unit = { payload ->
            applyApproverPayload(latestParam, param, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, payload)
        }
        val proposerSubscription = EventUtil.on("select-shenpi.proposer", onProposer)
        val approverSubscription = EventUtil.on("select-shenpi.approver", onApprover)
        // The subscription ids are passed to off, so exactly these registrations are removed
        // when the page leaves composition.
        onDispose {
            EventUtil.off("select-shenpi.proposer", proposerSubscription)
            EventUtil.off("select-shenpi.approver", approverSubscription)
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
            // The right button label follows allSelected; the back button goes through exitPage so
            // the stored snapshot is discarded.
            NavBar(
                title = "批量审批",
                rightText = if (allSelected.value) "取消全选" else "全部选择",
                onBackClick = { exitPage(returnStateKey, currentOnBack) },
                onRightClick = { toggleAll(allSelected, list) }
            )
            SelectStatistics(
                data = SelectStatisticsData(selectedCount.toString(), selectedSum),
                modifier = Modifier.fillMaxWidth()
            )
            // Defaults are applied here only to build the labels; the filter in the holder is not
            // changed by this call.
            val currentParam = applyCurrentUserDefaults(
                currentBookPerson,
                isManager,
                param.value,
                currentBookPerson.value
            )
            SelectFilterPanel(
                typeText = currentParam.type.typeText(),
                proposerText = currentParam.proposer.name.ifBlank { "全部申请人" },
                approverText = currentParam.approver.name.ifBlank { "全部审批人" },
                startText = startButtonText.value,
                endText = endButtonText.value,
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
                // With no rows the area shows the loading animation while loading or refreshing
                // and the no-approvals image otherwise; pull-to-refresh exists only once rows are
                // present.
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
                                // Scrolls to the top before the reset load so the new first page
                                // is shown from its first row.
                                listState.scrollToItem(0)
                                shenpiSelectLoadData(param, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, isReset = true, param = param.value)
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        shenpiList(listState, list, allSelected, condition, loadingMore)
                    }
                }

                // Shown once the first visible row is not row 0; a tap jumps straight to row 0
                // without animation.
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
            // Both handlers receive the ids ticked at the last composition; the refuse and approve
            // flows confirm with the user before anything is sent.
            SelectBottomBar(
                onRefuseClick = {
                    onRefuseClick(selectedIds, scope, list, param, refreshing, loadingMore, condition, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, returnStateKey, currentOnBack)
                },
                onPassClick = {
                    onPassClick(selectedIds, scope, list, param, refreshing, loadingMore, condition, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, returnStateKey, currentOnBack)
                }
            )
        }

        // Composed after the Column so it draws above the page content inside the root Box.
        LabelPicker(controller = controller)

        // The picker is composed only while visible, so each opening starts from the initial dates
        // and active field that openDatePicker just wrote.
        if (showDatePicker.value) {
            val dateTypeList = listOf(DEFAULT_DATE_TYPE)
            val dateTypeConfigs = listOf(DatePickerBothDateTypeConfig(DEFAULT_DATE_TYPE, DATE_FORMAT))
            // Years run from 1999 to next year; the confirm goes to onDateConfirm, which also
            // hides the picker, and onHide only hides it.
            DatePickerBoth(
                value = DEFAULT_DATE_TYPE,
                dateTypeOptions = dateTypeList,
                dateTypeConfigList = dateTypeConfigs,
                dateType = DEFAULT_DATE_TYPE,
                startYear = 1999,
                endYear = LocalDate.now().year + 1,
                initialStartDate = pickerStartDate.value,
                initialEndDate = pickerEndDate.value,
                initialActiveDateField = activeDateField.value,
                onConfirm = { result ->
                    onDateConfirm(latestParam, param, startButtonText, endButtonText, showDatePicker, scope, listState, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, allSelected, result)
                },
                onHide = { showDatePicker.value = false }
            )
        }
    }
}

private fun ignoreEntry(key: String, value: Map<String, Any?>) = Unit

private fun ignoreAction() = Unit

private fun MutableState<Boolean>.writeFlagA(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagA(): Boolean = value

private fun MutableState<List<SelectListItem>>.readItems(): List<SelectListItem> = value

private fun MutableState<SelectParam>.readParam(): SelectParam = value

private fun MutableState<SelectCondition>.readCondition(): SelectCondition = value

private fun MutableState<Boolean>.readAllSelected(): Boolean = value

private fun MutableState<Boolean>.writeAllSelected(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagC(): Boolean = value

private fun MutableState<Boolean>.writeFlagC(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagD(): Boolean = value

private fun MutableState<Boolean>.writeFlagD(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readFlagE(): Boolean = value

private fun MutableState<Boolean>.writeFlagE(newValue: Boolean) {
    value = newValue
}

private fun MutableState<String>.readTextA(): String = value

private fun MutableState<String>.readTextB(): String = value

private fun MutableState<String>.readTextC(): String = value

private fun MutableState<Boolean>.readFlagF(): Boolean = value

private fun MutableState<Boolean>.writeFlagF(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Int>.readCount(): Int = value

private fun MutableState<Int>.writeCount(newValue: Int) {
    value = newValue
}

private fun MutableState<String>.readTextD(): String = value

private fun MutableState<String>.readTextE(): String = value

private fun MutableState<Boolean>.readFlagG(): Boolean = value

private fun MutableState<Boolean>.writeFlagG(newValue: Boolean) {
    value = newValue
}

private fun MutableState<SelectPerson>.readPerson(): SelectPerson = value

/**
 * Reads through a State holder so handlers built long ago see the newest filter.
 */
private fun currentParam(state: State<SelectParam>): SelectParam = state.value

private fun setParam(state: MutableState<SelectParam>, param: SelectParam) {
    state.value = param
}

private fun currentPickerKey(state: MutableState<String>): String = state.value

private fun setPickerKey(state: MutableState<String>, key: String) {
    state.value = key
}

private fun isApprover(state: MutableState<Boolean>): Boolean = state.value

private fun setDateIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun setStartText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setEndText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setDateVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun itemsOf(state: MutableState<List<SelectListItem>>): List<SelectListItem> = state.value

private fun setItems(state: MutableState<List<SelectListItem>>, items: List<SelectListItem>) {
    state.value = items
}

private fun isAllSelected(state: MutableState<Boolean>): Boolean = state.value

// Back to the top, then the first page is loaded again with the given filter.
private fun refresh(
    scope: CoroutineScope,
    paramHolder: MutableState<SelectParam>,
    listState: LazyListState,
    refreshing: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    condition: MutableState<SelectCondition>,
    list: MutableState<List<SelectListItem>>,
    loading: MutableState<Boolean>,
    currentBookPerson: MutableState<SelectPerson>,
    isManager: MutableState<Boolean>,
    startButtonText: MutableState<String>,
    endButtonText: MutableState<String>,
    allSelected: MutableState<Boolean>,
    param: SelectParam = paramHolder.readParam(),
) {
    // Launched so plain click and event handlers can trigger it; the list is scrolled to the top
    // before shenpiSelectLoadData replaces the rows with the first page for the given filter.
    scope.launch {
        listState.scrollToItem(0)
        shenpiSelectLoadData(paramHolder, refreshing, loadingMore, condition, list, loading, currentBookPerson, isManager, startButtonText, endButtonText, allSelected, isReset = true, param = param)
    }
}

// Tells the approvals page that its waiting list needs a reload.
private fun emitWaitingRefresh() {
    // Sticky so that a listener which subscribes later, such as a page returned to after this one
    // closes, still receives it; the payload sets both "force" and "refresh" to true.
    EventUtil.fireSticky("shenpi-waiting.refresh", mapOf(
        "force" to true,
        "refresh" to true
    ))
}

private val LazyListState.isScrolled: Boolean
    get() = firstVisibleItemIndex > 0 || firstVisibleItemScrollOffset > 100

/**
 * Stores everything ShenpiSelect restores on return: a new list built from the current rows, the
 * filter, paging condition, tick-all flag, current person and the first visible row index and
 * pixel offset.
 */
private fun saveReturnState(
    key: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramState: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
) {
    PageReturnStateStore.put(
        key,
        ShenpiSelectReturnSnapshot(
            list = itemsState.readItems().toList(),
            param = paramState.readParam(),
            condition = conditionState.readCondition(),
            allSelected = allSelectedState.readAllSelected(),
            currentBookPerson = personState.readPerson(),
            listIndex = listState.firstVisibleItemIndex,
            listOffset = listState.firstVisibleItemScrollOffset,
        )
    )
}

/**
 * Saves the snapshot before navigating so it is already stored when this page leaves composition
 * and when it is rebuilt under the same key.
 */
private fun navigateChild(
    navigate: (String, Map<String, Any?>) -> Unit,
    key: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramState: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    route: String,
    args: Map<String, Any?>,
) {
    saveReturnState(key, listState, itemsState, paramState, conditionState, allSelectedState, personState)
    navigate(route, args)
}

/**
 * Drops the snapshot first so a later open of this page loads fresh, then calls the newest onBack
 * held in the State.
 */
private fun exitPage(key: String, exitState: State<() -> Unit>) {
    PageReturnStateStore.remove(key)
    exitState.value.invoke()
}

/**
 * Copies the filter's dates verbatim into the button texts, so an unset start date shows the
 * "----/--/--" placeholder and a blank end date shows as blank.
 */
internal fun syncDateButtonText(
    state: MutableState<SelectParam>,
    startState: MutableState<String>,
    endState: MutableState<String>,
    param: SelectParam = state.readParam(),
) {
    startState.value = param.startDate
    endState.value = param.endDate
}

private fun updateAllSelected(
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    list: List<SelectListItem> = itemsState.readItems(),
) {
    // True only for a non-empty list where every row is ticked; an empty list always yields false.
    allSelectedState.writeAllSelected(list.isNotEmpty() && list.all { it.click })
}

/**
 * Builds the current user's person for this book: without a positive book or user id it returns
 * the user-service person untouched; otherwise it fetches the book's contacts on the IO dispatcher
 * and takes the first whose userId matches, with blank contact fields filled from the fallback.
 */
private suspend fun loadCurrentBookPerson(): SelectPerson {
    val fallback = currentUserPerson()
    val userId = fallback.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    val bookId = bookService.getBookId()
    if (bookId <= 0L || userId <= 0L) return fallback
    return withContext(Dispatchers.IO) {
        bookContactService.getContacts(bookId)
    }.firstOrNull { it.userId == userId }
        ?.toSelectPerson(fallback)
        ?: fallback
}

/**
 * Fills the filter's people from the current person: a manager keeps the chosen proposer, a
 * non-manager always gets the current person as proposer, and the approver is kept only when it
 * has an id or a name. In both kept cases a person whose id equals the current user's takes the
 * current book name. For example a manager with an empty proposer keeps it empty, which the panel
 * shows as "全部申请人".
 */
internal fun applyCurrentUserDefaults(
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    param: SelectParam,
    currentPerson: SelectPerson = personState.readPerson(),
): SelectParam =
    param.copy(
        proposer = param.proposer
            .withCurrentBookPersonName(currentPerson)
            .takeIf { flagState.readFlagA() }
            ?: currentPerson,
        // Only an unset approver takes the current person; 全部 from the selector has no id but a name.
        approver = param.approver
            .withCurrentBookPersonName(currentPerson)
            .takeIf { it.userId > 0L || it.name.isNotBlank() }
            ?: currentPerson,
    )

// A reset replaces the list; otherwise incoming rows are merged in and keep their current selection.
internal suspend fun updateList(
    itemsState: MutableState<List<SelectListItem>>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    reset: Boolean,
    response: Map<String, Any?>,
) {
    // A missing or non-object "data" becomes an empty map, giving no incoming rows and default
    // paging values.
    val data = response["data"].asMap().orEmpty()
    // Rows without a positive id field get their position in this response plus one as id.
    val incoming = data["list"].asMapList().mapIndexed { index, item ->
        val id = item.itemId(index)
        SelectListItem(
            id = id,
            item = item.toSelectItemData(),
            click = if (reset) {
                item["click"].asBoolean()
            } else {
                itemsState.readItems().firstOrNull { it.id == id }?.click ?: item["click"].asBoolean()
            },
        )
    }
    // On a page load existing rows keep their positions, a row with a known id is replaced in
    // place but keeps its local tick, and new ids are appended; for example existing [1, 2] plus
    // incoming [2, 3] gives [1, 2, 3] with row 2 refreshed.
    val merged = if (reset) {
        incoming
    } else {
        itemsState.readItems().toMutableList().apply {
            incoming.forEach { incomingItem ->
                val index = indexOfFirst { it.id == incomingItem.id }
                if (index < 0) {
                    add(incomingItem)
                } else {
                    this[index] = incomingItem.copy(click = this[index].click)
                }
            }
        }
    }
    itemsState.value = merged
    val condition = data["condition"].asMap().orEmpty()
    // The page counter restarts at 1 on reset and goes up by one per page load; a missing
    // last-page flag counts as false, so paging continues.
    conditionState.value = (
        SelectCondition(
            currentPage = if (reset) 1 else conditionState.readCondition().currentPage + 1,
            isLastPage = condition["isLastPage"].asBoolean(false),
            total = condition["total"].asInt(),
        )
    )
    // The merged list is passed in so the flag is computed from exactly the rows just written.
    updateAllSelected(itemsState, allSelectedState, merged)
}

// Approval-submit flow: gathers the ticked items, posts the approval, reloads the list,
// then shows the result or the failure and leaves the page.
internal suspend fun submitApproval(
    itemsState: MutableState<List<SelectListItem>>,
    paramState: MutableState<SelectParam>,
    loadedState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    checkedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    enabledState: MutableState<Boolean>,
    keywordState: MutableState<String>,
    remarkState: MutableState<String>,
    busyState: MutableState<Boolean>,
    route: String,
    onBack: State<() -> Unit>,
    pass: Boolean
) {
    // Ids are read again from the list at submit time rather than taken from the click handler, so
    // the check and the request see the same ticks.
    val checkedIds = itemsState.value.filter { it.click }.map { it.id }
    if (checkedIds.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }

    // Every path after this point, including the early returns, reaches the finally block that
    // hides the loading indicator.
    Uni.showLoading()
    try {
        val payload = mapOf(
            "userId" to getUserService().getRuntimeUserId(),
            "bookId" to getBookService().getBookId(),
            "ids" to checkedIds,
            "pass" to pass
        )
        // The post runs on the IO dispatcher; its loose map result is read through responseCode,
        // messageText and toApprovalResult.
        val response = withContext(Dispatchers.IO) {
            getHttpManager().post<Map<String, Any?>>("bill/shenpi/approval/items?", payload)
        }
        // A missing code counts as 0, so a response without "code" or "status" is also reported as
        // a failure, using "msg", then "message", then "操作失败".
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.messageText("操作失败"))
            return
        }

        // The arguments follow shenpiSelectLoadData's positional order, so each reaches the same
        // page state as in ShenpiSelect's own calls; true requests a reset to the first page.
        shenpiSelectLoadData(
            paramState, loadedState, refreshingState, conditionState, itemsState,
            checkedState, personState, enabledState, keywordState, remarkState,
            busyState, true
        )

        emitWaitingRefresh()

        val result = response["data"].toApprovalResult()
        // When nothing was processed and some rows were refused for lack of rights, a modal
        // explains it; the page is left only after confirming it and only when approving.
        if (result.count == 0 && result.noauth > 0) {
            Uni.showModal(
                title = "提示",
                content = "您不是此账单或当前流程审批人，无权审批！",
                showCancel = false,
                success = { modalResult ->
                    if (modalResult.confirm && pass) exitPage(route, onBack)
                }
            )
            return
        }

        val actionText = if (pass) "同意" else "拒绝"
        // For example approving with count 3 and noauth 1 shows "已同意3笔，无权审批1笔！"; with noauth 0
        // only the count part is shown.
        val message = if (result.noauth == 0) {
            "已${actionText}${result.count}笔！"
        } else {
            "已${actionText}${result.count}笔，无权审批${result.noauth}笔！"
        }
        Uni.showToast(message)
        // Waits a second so the toast is seen before the page is left.
        delay(1000)
        exitPage(route, onBack)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Uni.showFailToast(error.message ?: "操作失败")
    } finally {
        Uni.hideLoading()
    }
}


/**
 * Opens the shared label picker on the bill types with the current type selected; a confirm maps
 * the label to the stored type, writes and caches the new filter and reloads. The state arguments
 * are passed on to refresh in the same positional order ShenpiSelect supplied them, so each lands
 * on the intended holder whatever its name here.
 */
private fun openTypePicker(
    controller: LabelPickerController,
    pickerKey: MutableState<String>,
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>
) {
    val options = listOf("全部", "全部车辆记账", "库存车辆记账", "已售车辆记账", "日常记账", "客户售后记账")
    setPickerKey(pickerKey, "type")
    // An empty type means "全部"; the after-sales option is stored as "到店记录".
    val selectedIndex = options.indexOf(
        when (currentParam(paramState).type) {
            "" -> "全部"
            "到店记录" -> "客户售后记账"
            else -> currentParam(paramState).type
        }
    ).coerceAtLeast(0)
    controller.open(
        LabelPickerOptions(
            data = options.map { PickerItem(it, it) },
            value = listOf(selectedIndex),
            onConfirm = { result ->
                if (currentPickerKey(pickerKey) != "type") {
                    setPickerKey(pickerKey, "")
                    return@LabelPickerOptions
                }
                val next = currentParam(paramState).copy(
                    type = when (result.label) {
                        "全部" -> ""
                        "客户售后记账" -> "到店记录"
                        else -> result.label
                    }
                )
                setParam(paramHolder, next)
                cachedSelectParam = next
                refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, param = next)
                setPickerKey(pickerKey, "")
            },
            onCancel = { setPickerKey(pickerKey, "") }
        )
    )
}

/**
 * Caches the current filter, saves the return snapshot and navigates to the contact selector with
 * a title, the current person, the event name the selector is to fire, the book id and showAll;
 * the choice comes back through applyProposerPayload or applyApproverPayload.
 */
private fun openPersonSelector(
    paramState: State<SelectParam>,
    navigate: (String, Map<String, Any?>) -> Unit,
    source: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    loadingState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    title: String,
    eventName: String,
    item: SelectPerson
) {
    cachedSelectParam = currentParam(paramState)
    navigateChild(
        navigate,
        source,
        listState,
        itemsState,
        paramHolder,
        conditionState,
        loadingState,
        personState,
        "pages/book/common/selector_contact/selector_contact",
        mapOf(
            "title" to title,
            "item" to item.toRouteMap(),
            "event" to eventName,
            "bookId" to bookService.bookId,
            "showAll" to true,
        )
    )
}

private fun applyProposerPayload(
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    payload: Any?
) {
    // The payload may be a SelectPerson, a map, a JSON object or JSON text; anything else becomes
    // an empty person.
    val proposer = payload.toSelectPerson()
    // Choosing the person already in the filter causes no reload.
    if (proposer == currentParam(paramState).proposer) return
    val next = currentParam(paramState).copy(proposer = proposer)
    setParam(paramHolder, next)
    cachedSelectParam = next
    refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, param = next)
}

private fun applyApproverPayload(
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    payload: Any?
) {
    // Same as the proposer case: an equal approver is ignored, any other replaces the approver and
    // triggers a reset load.
    val approver = payload.toSelectPerson()
    if (approver == currentParam(paramState).approver) return
    val next = currentParam(paramState).copy(approver = approver)
    setParam(paramHolder, next)
    cachedSelectParam = next
    refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, param = next)
}

private fun onProposerClick(
    approverState: MutableState<Boolean>,
    paramState: State<SelectParam>,
    navigate: (String, Map<String, Any?>) -> Unit,
    source: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    loadingState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>
) {
    // The flag checked is the page's manager flag; without it the proposer cannot be changed and
    // only a toast is shown.
    if (!isApprover(approverState)) {
        Uni.showToast("您不是审批人，只能查看自己的报销")
        return
    }
    openPersonSelector(
        paramState = paramState,
        navigate = navigate,
        source = source,
        listState = listState,
        itemsState = itemsState,
        paramHolder = paramHolder,
        conditionState = conditionState,
        loadingState = loadingState,
        personState = personState,
        title = "选择申请人",
        eventName = "select-shenpi.proposer",
        item = currentParam(paramState).proposer
    )
}

private fun onApproverClick(
    paramState: State<SelectParam>,
    navigate: (String, Map<String, Any?>) -> Unit,
    source: String,
    listState: LazyListState,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    conditionState: MutableState<SelectCondition>,
    loadingState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>
) {
    openPersonSelector(
        paramState = paramState,
        navigate = navigate,
        source = source,
        listState = listState,
        itemsState = itemsState,
        paramHolder = paramHolder,
        conditionState = conditionState,
        loadingState = loadingState,
        personState = personState,
        title = "选择审批人",
        eventName = "select-shenpi.approver",
        item = currentParam(paramState).approver
    )
}

/**
 * Computes a valid start/end pair from the current filter, with the edited end deciding how an
 * inverted range is fixed, stores it and the edited field as the picker's initial values, then
 * shows the picker.
 */
private fun openDatePicker(
    paramState: State<SelectParam>,
    dateIndex: MutableState<Int>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    index: Int
) {
    val initial = resolvePickerDateRange(
        fromDate = currentParam(paramState).startDate,
        toDate = currentParam(paramState).endDate,
        editedIndex = index
    )
    setDateIndex(dateIndex, index)
    setStartText(startTextState, initial.first)
    setEndText(endTextState, initial.second)
    setDateVisible(dateVisibleState, true)
}

private fun onStartDateClick(
    paramState: State<SelectParam>,
    dateIndex: MutableState<Int>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>
) = openDatePicker(paramState, dateIndex, startTextState, endTextState, dateVisibleState, 0)

private fun onEndDateClick(
    paramState: State<SelectParam>,
    dateIndex: MutableState<Int>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>
) = openDatePicker(paramState, dateIndex, startTextState, endTextState, dateVisibleState, 1)

private fun onDateConfirm(
    paramState: State<SelectParam>,
    paramHolder: MutableState<SelectParam>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    pickerVisibleState: MutableState<Boolean>,
    result: DatePickerBothResult
) {
    // An empty start keeps the "----/--/--" placeholder while an empty end becomes "", both in
    // dash form.
    val next = currentParam(paramState).copy(
        startDate = result.startDate.dateOrBlank(true),
        endDate = result.endDate.dateOrBlank(false)
    )
    // An unchanged range only resets the button texts to the filter and hides the picker, with no
    // reload.
    if (next.startDate == currentParam(paramState).startDate && next.endDate == currentParam(paramState).endDate) {
        syncDateButtonText(paramHolder, startTextState, endTextState, currentParam(paramState))
        setDateVisible(dateVisibleState, false)
        return
    }
    // Order matters: the holder and cache are updated before the reload so later reads of the
    // filter already see the new dates.
    setParam(paramHolder, next)
    cachedSelectParam = next
    syncDateButtonText(paramHolder, startTextState, endTextState, next)
    setDateVisible(dateVisibleState, false)
    refresh(scope, paramHolder, listState, loadingState, refreshingState, conditionState, itemsState, allSelectedState, personState, flagState, startTextState, endTextState, pickerVisibleState, param = next)
}

internal fun toggleItem(
    itemsState: MutableState<List<SelectListItem>>,
    allSelectedState: MutableState<Boolean>,
    target: SelectListItem
) {
    // Deleted rows cannot be ticked; a modal shows who deleted the bill and when, and the list
    // stays as it is.
    if (target.item.deleted == true) {
        Uni.showModal(
            title = "提示",
            content = "此账单已被删除\n删除人：${target.item.deleteInfo.name}\n删除日期：${target.item.deleteInfo.date}",
            showCancel = false
        )
        return
    }
    // Flips only the row with the target id and then recomputes the tick-all flag from the new
    // list.
    val next = itemsOf(itemsState).map { item ->
        if (item.id == target.id) item.copy(click = !item.click) else item
    }
    setItems(itemsState, next)
    updateAllSelected(itemsState, allSelectedState, next)
}

private fun toggleAll(
    allSelectedState: MutableState<Boolean>,
    itemsState: MutableState<List<SelectListItem>>
) {
    // Sets every row to the opposite of the current flag; on an empty list the flag stays false
    // because updateAllSelected needs at least one row.
    val nextClick = !isAllSelected(allSelectedState)
    val next = itemsOf(itemsState).map { it.copy(click = nextClick) }
    setItems(itemsState, next)
    updateAllSelected(itemsState, allSelectedState, next)
}

private fun onRefuseClick(
    ids: List<Long>,
    scope: CoroutineScope,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    sourcePageId: String,
    onApproveSuccessState: State<() -> Unit>
) {
    // Nothing is asked or sent while no row is ticked.
    if (ids.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定拒绝审批${ids.size}笔吗？",
        showCancel = true,
        confirmText = "确定拒绝",
        success = { result ->
            if (result.confirm) {
                // After the user confirms, the same states are handed to onRefuseClickSubmit in a
                // coroutine of the page scope.
                scope.launch {
                    onRefuseClickSubmit(itemsState, paramHolder, loadingState, refreshingState, conditionState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, sourcePageId, onApproveSuccessState)
                }
            }
        }
    )
}

private fun onPassClick(
    ids: List<Long>,
    scope: CoroutineScope,
    itemsState: MutableState<List<SelectListItem>>,
    paramHolder: MutableState<SelectParam>,
    loadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    conditionState: MutableState<SelectCondition>,
    allSelectedState: MutableState<Boolean>,
    personState: MutableState<SelectPerson>,
    flagState: MutableState<Boolean>,
    startTextState: MutableState<String>,
    endTextState: MutableState<String>,
    dateVisibleState: MutableState<Boolean>,
    sourcePageId: String,
    onApproveSuccessState: State<() -> Unit>
) {
    if (ids.isEmpty()) {
        Uni.showToast("请先选择账单")
        return
    }
    Uni.showModal(
        title = "提示",
        content = "确定同意审批${ids.size}笔吗？",
        showCancel = true,
        confirmText = "确定同意",
        success = { result ->
            if (result.confirm) {
                // Confirmed approvals run submitApproval with pass = true in the page scope, so
                // leaving the page cancels them.
                scope.launch {
                    submitApproval(itemsState, paramHolder, loadingState, refreshingState, conditionState, allSelectedState, personState, flagState, startTextState, endTextState, dateVisibleState, sourcePageId, onApproveSuccessState, true)
                }
            }
        }
    )
}

@Composable
internal fun BoxScope.shenpiList(
    listState: LazyListState,
    items: MutableState<List<SelectListItem>>,
    selection: MutableState<Boolean>,
    condition: MutableState<SelectCondition>,
    isLoadingMore: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        state = listState,
        content = {
            listContent(items, selection, isLoadingMore, condition)
        },
    )
}

/**
 * Rows are read once per build of the list content; the load-more footer is always the item after
 * the last row.
 */
private fun LazyListScope.listContent(
    items: MutableState<List<SelectListItem>>,
    selection: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    condition: MutableState<SelectCondition>,
) {
    val rows = items.value
    items(
        count = rows.size,
        key = { index -> itemKey(index, rows[index]) },
        itemContent = { index -> ShenpiSelectListItem(index, rows, items, selection) },
    )
    item { loadMoreFooterItem(isLoadingMore, condition) }
}

private fun itemKey(index: Int, item: SelectListItem): Any {
    // The key holds the tick state and position, for example "12-true-3", so ticking a row gives
    // it a new key and the list treats it as a new item.
    return "${item.id}-${item.click}-$index"
}

@Composable
private fun LazyItemScope.loadMoreFooterItem(
    isLoadingMore: MutableState<Boolean>, condition: MutableState<SelectCondition>,
) {
    SelectLoadMoreFooter(
        loading = isLoadingMore.value,
        isLastPage = condition.value.isLastPage,
    )
}

private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.scrollToItem(0) }
}

private fun dismissSheet(showSheet: MutableState<Boolean>) {
    showSheet.value = false
}

@Composable
fun CashbookShenpiSelectPageBuilder(
    params: Map<String, Any> = emptyMap(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onBack: () -> Unit = {},
) {
    // Adapts the non-null map types of the builder's signature to ShenpiSelect's nullable ones.
    ShenpiSelect(
        params = params,
        onNavigate = { route, args -> onNavigate(route, args as Map<String, Any>) },
        onBack = onBack,
    )
}

/**
 * Draws a horizontal line whose centre sits half a stroke above the bottom edge, so the whole
 * stroke stays inside the bounds; at 1dp and density 3 the stroke is 3px and y = height - 1.5.
 */
private fun drawPanelBorder(color: Color, drawScope: DrawScope) = with(drawScope) {
    val strokeWidth = PANEL_BORDER_WIDTH_DP.dp.toPx()
    val y = size.height - strokeWidth / 2
    drawLine(color, Offset(0f, y), Offset(size.width, y), strokeWidth)
}

/**
 * Width in dp of the line drawPanelBorder draws under the date row.
 */
private val PANEL_BORDER_WIDTH_DP = 1
private val DATE_SEPARATOR_FONT_SIZE = 13f

/**
 * Two rows: type, proposer and approver buttons of equal weight, then the date row with its label,
 * start and end buttons and a bottom divider.
 */
@Composable
private fun SelectFilterPanel(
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
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(32.dp)
                .background(colorResource(id = R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterButton(
                text = typeText,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                startPadding = 15.dp,
                endPadding = 5.dp,
                onClick = onTypeClick
            )
            FilterButton(
                text = proposerText,
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Center,
                startPadding = 5.dp,
                endPadding = 5.dp,
                onClick = onProposerClick
            )
            // The approver button gets extra outer padding on both sides inside its equal third of
            // the row.
            FilterButton(
                text = approverText,
                modifier = Modifier.weight(1f)
                    .padding(start = 10.dp, end = 10.dp),
                horizontalArrangement = Arrangement.Center,
                startPadding = 5.dp,
                endPadding = 5.dp,
                onClick = onApproverClick
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(50.dp)
                .background(colorResource(id = R.color.color_FFFFFF))
                .drawBehind(onDraw = {
                    drawPanelBorder(
                        color = dividerColor,
                        drawScope = this
                    )
                })
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "申请日期",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
            Spacer(modifier = Modifier.width(10.dp))
            DateButton(
                text = startText,
                modifier = Modifier.weight(1f),
                onClick = onStartDateClick
            )
            Text(
                text = "-",
                modifier = Modifier.padding(horizontal = 2.dp),
                textAlign = TextAlign.Center,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(DATE_SEPARATOR_FONT_SIZE).sp
            )
            DateButton(
                text = endText,
                modifier = Modifier.weight(1f),
                onClick = onEndDateClick
            )
        }
    }
}

// Thin divider line along the bottom edge of the filter panel.
private fun DrawScope.drawBottomLine(color: Color) {
    drawLine(
        color = color,
        start = Offset(0f, size.height - 0.5.dp.toPx()),
        end = Offset(size.width, size.height - 0.5.dp.toPx()),
        strokeWidth = 0.5.dp.toPx()
    )
}

/**
 * 筛选按钮（文本+下拉箭头）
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
    // The whole row, text and arrow, is the tap target; the text is capped at 90dp and cut with an
    // ellipsis.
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
        Spacer(modifier = Modifier.width(3.dp))
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

/**
 * 日期筛选按钮（带边框背景）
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
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(3.dp))
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}

/**
 * 选择审批 - 空状态
 */
@Composable
private fun SelectEmptyState(loading: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        // Shows the loading animation while a load runs and the no-approvals image otherwise, both
        // lifted above the centre.
        if (loading) {
            GifResourceImage(
                resId = R.drawable.loading2,
                modifier = Modifier
                    .size(90.dp, 60.dp)
                    .offset(y = (-30).dp)
            )
        } else {
            Image(
                painter = painterResource(id = R.drawable.no_shenpi),
                contentDescription = null,
                modifier = Modifier
                    .size(100.dp)
                    .offset(y = (-37.5).dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * 选择审批 - 加载更多
 */
@Composable
private fun SelectLoadMoreFooter(loading: Boolean, isLastPage: Boolean) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth().height(40.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spinner appears only while a page load runs and more pages exist; the text shows
            // the end notice on the last page and the loading text otherwise.
            if (!isLastPage && loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = colorResource(R.color.color_C4C4C4),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(5.dp))
            }
            Text(
                text = if (isLastPage) "-- 没有更多了 --" else "正在拼命拉取...",
                color = colorResource(R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        // The 100dp space below the footer lets the last rows scroll clear of the floating
        // back-to-top button.
        Spacer(modifier = Modifier.height(100.dp))
    }
}

// Bottom action bar of the select screen with its two buttons, plus helpers that
// make default selection values and map contact or current-user data onto a person.

@Composable
private fun SelectBottomBar(
    onRefuseClick: () -> Unit,
    onPassClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(7.5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The refuse button has a fixed width; the approve button takes all remaining width of
            // the row.
            ActionButton(
                text = "拒绝",
                color = colorResource(R.color.color_F68B00),
                modifier = Modifier.width(101.25.dp),
                onClick = onRefuseClick
            )
            ActionButton(
                text = "同意",
                color = colorResource(R.color.color_C40000),
                modifier = Modifier.weight(1f),
                onClick = onPassClick
            )
        }
    }
}

@Composable
private fun ActionButton(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clipped to a circle shape, which gives the button its fully rounded ends.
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
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private fun defaultParam(isManager: Boolean): SelectParam {
    val (_, endTime) = currentMonthRange()
    val currentPerson = currentUserPerson()
    // The start date stays unset; only the end of the current month is prefilled.
    return SelectParam(
        proposer = if (isManager) SelectPerson() else currentPerson,
        approver = currentPerson,
        startDate = "----/--/--",
        endDate = endTime
    )
}

private fun currentUserPerson(): SelectPerson {
    // Runtime user info is preferred, with the stored user otherwise; a non-positive user id falls
    // back to the runtime user id.
    val user = userService.getRuntimeUserInfo() ?: userService.getUser()
    val userId = user.userId.takeIf { it > 0L } ?: userService.getRuntimeUserId()
    val name = user.nickname
    val avatar = user.portraitUrl
    return SelectPerson(userId = userId, name = name, portrait = avatar)
}

private fun BookServiceBookContact.toSelectPerson(
    fallback: SelectPerson
): SelectPerson {
    val resolvedUserId = userId.takeIf { it > 0L } ?: fallback.userId
    // Name comes from the first non-blank of the book name, nickname, real name and then the
    // fallback's name; id and portrait likewise fall back only when missing.
    val resolvedName = name.ifBlank { nickname }.ifBlank { realname }.ifBlank { fallback.name }
    val resolvedPortrait = portrait.ifBlank { fallback.portrait }
    return SelectPerson(
        userId = resolvedUserId,
        name = resolvedName,
        portrait = resolvedPortrait
    )
}

private fun SelectPerson.withCurrentBookPersonName(currentPerson: SelectPerson): SelectPerson {
    // Only a person with a positive id equal to the current user's, and only when the current name
    // is non-blank, takes that name, plus the portrait if its own is blank; anyone else is
    // returned unchanged.
    if (userId > 0L && userId == currentPerson.userId && currentPerson.name.isNotBlank()) {
        return copy(
            name = currentPerson.name,
            portrait = portrait.ifBlank { currentPerson.portrait }
        )
    }
    return this
}

/** 输出默认本月一号到本月底的日期区间。 */
internal fun currentMonthRange(): Pair<String, String> {
    // Returns the first and last day of today's month in ISO form; in a 30-day month the second
    // value is the 30th.
    val today = LocalDate.now()
    return today.withDayOfMonth(1).format(DateTimeFormatter.ISO_LOCAL_DATE) to
        YearMonth.from(today).atEndOfMonth().format(DateTimeFormatter.ISO_LOCAL_DATE)
}

/**
 * 起止日期不能倒过来：起始日期晚于结束日期时，根据正在编辑的一端修正另一端。
 */
private fun resolvePickerDateRange(
    fromDate: String,
    toDate: String,
    editedIndex: Int,
): Pair<String, String> {
    // Unparsable or placeholder dates fall back to today for either end.
    val fallbackEnd = LocalDate.now()
    var startDate = fromDate.toPickerDate(isEnd = false) ?: fallbackEnd
    var endDate = toDate.toPickerDate(isEnd = true) ?: fallbackEnd

    // An inverted range is repaired from the other side: editing the end moves the start to the
    // first day of the end's month, editing the start moves the end to the last day of the start's
    // month.
    if (startDate.isAfter(endDate)) {
        if (editedIndex == 1) {
            startDate = endDate.withDayOfMonth(1)
        } else {
            endDate = YearMonth.from(startDate).atEndOfMonth()
        }
    }

    return startDate.format(DateTimeFormatter.ISO_LOCAL_DATE) to
        endDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
}

private fun String.toPickerDate(isEnd: Boolean): LocalDate? {
    // Accepts "/" or "-" separators; fewer than two parts or any "----" placeholder gives null.
    val parts = trim().replace("/", "-").split("-")
    if (parts.size < 2 || contains("----")) return null

    val year = parts[0].toIntOrNull() ?: return null
    // Months are clamped into 1..12 and days into the real length of that month, so month 13
    // becomes 12 and day 31 in a 30-day month becomes 30.
    val month = parts[1].toIntOrNull()?.coerceIn(1, 12) ?: return null
    val lastDay = YearMonth.of(year, month).lengthOfMonth()
    // With no day part the end of a range takes the month's last day and the start its first day.
    val day = parts.getOrNull(2)?.toIntOrNull()?.coerceIn(1, lastDay)
        ?: if (isEnd) lastDay else 1
    return LocalDate.of(year, month, day)
}

/**
 * Placeholder for an unset date; it is the start date set by defaultParam.
 */
private const val EmptyDateText = "----/--/--"

/** 空白或占位日期返回占位符或空串，其余统一成以 "-" 分隔的文本。 */
private fun String.dateOrBlank(keepPlaceholder: Boolean): String {
    val value = trim().replace("/", "-")
    // Compared after slashes were turned into dashes, so the placeholder matches in either
    // separator form, as does the spaced form "---- -- --".
    if (value.isBlank() || value == EmptyDateText.replace("/", "-") || value == "---- -- --") {
        return if (keepPlaceholder) EmptyDateText else ""
    }
    return value
}

private fun String.typeText(): String = when (this) {
    "" -> "全部账单"
    "到店记录" -> "客户售后记账"
    else -> this
}

/** 去掉千分号后转换成金额，无法解析时按 0 处理。 */
private fun String.asMoney(): Double {
    // For example "1,234.5" gives 1234.5, while "" or any non-number text gives 0.0.
    val text = trim().replace(",", "")
    return text.toDoubleOrNull() ?: 0.0
}

/** 金额按两位小数展示，整数金额不带小数部分。 */
private fun Double.formatMoney(): String {
    // For example 12.345 becomes 1234.5, rounds to 1235 and back to 12.35, shown as "12.35"; 3.0
    // has no fraction and is shown as "3".
    val rounded = kotlin.math.round(this * 100.0) / 100.0
    return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else "%.2f".format(rounded)
}

/** 优先使用后端主键，缺失时按序号生成 id。 */
private fun Map<String, Any?>.itemId(index: Int): Long {
    // Takes the first positive of "id", "billId" and "_id"; zero, negative or unparsable values
    // move on to the next key.
    val directId = firstLong("id", "billId", "_id")
    return if (directId > 0L) directId else index + 1L
}

/** 兼容已解析对象、Map 和 JSON 文本三种来源。 */
private fun Any?.toSelectPerson(): SelectPerson {
    if (this is SelectPerson) return this
    val source = asMap() ?: return SelectPerson()
    val nickname = source["nickname"].asText()
    // The id comes from the first positive of "userId", "uid" and "id"; a missing, null or blank
    // name falls back to the nickname, and "portraitUrl" is used only when "portrait" is missing
    // or null.
    return SelectPerson(
        userId = source.firstLong("userId", "uid", "id"),
        name = source["name"].asText(nickname).ifBlank { nickname },
        portrait = source["portrait"].asText(source["portraitUrl"].asText()),
    )
}

/** 审批批量结果读取成功数和无权限数，兼容少量字段别名。 */
private fun Any?.toApprovalResult(): SelectApprovalResult {
    // Non-object data gives a result with both counts at their defaults; each count takes the
    // first non-zero of its aliases.
    val source = asMap() ?: return SelectApprovalResult()
    return SelectApprovalResult(
        count = source.firstInt("count", "success", "ok"),
        noauth = source.firstInt("noauth", "noAuth", "noAuthority"),
    )
}

/** 状态码可能在 code 字段，也可能在 status 字段。 */
internal fun Map<String, Any?>.responseCode(): Int {
    // Returns the first non-zero of "code" and "status", and 0 when neither holds a number.
    return firstInt("code", "status")
}

/** 错误信息优先取 msg，其次取 message。 */
internal fun Map<String, Any?>.messageText(fallback: String = ""): String {
    // A present "msg" is returned even when blank; "message" and then the fallback are used only
    // when the key before is missing or null.
    return this["msg"].asText(this["message"].asText(fallback))
}

/** 返回第一个大于 0 的字段值。 */
private fun Map<String, Any?>.firstLong(vararg keys: String): Long {
    // Missing, unparsable, zero and negative values are all skipped; 0 means none was found.
    return keys.firstNotNullOfOrNull { key -> this[key].asLong().takeIf { it > 0L } } ?: 0L
}

/** 返回第一个非 0 的字段值。 */
private fun Map<String, Any?>.firstInt(vararg keys: String): Int {
    // Unlike firstLong, negative values count as found; only 0 and unparsable values are skipped.
    return keys.firstNotNullOfOrNull { key -> this[key].asInt().takeIf { it != 0 } } ?: 0
}

/** 按第一个存在的字段取布尔值，即使该值为 false 也不再查看后续别名。 */
private fun Map<String, Any?>.firstBoolean(vararg keys: String): Boolean {
    val key = keys.firstOrNull { containsKey(it) } ?: return false
    return this[key].asBoolean()
}

/** 主数组为空时继续查看兼容字段。 */
private fun Map<String, Any?>.firstMapList(vararg keys: String): List<Map<String, Any?>> {
    return keys.firstNotNullOfOrNull { key -> this[key].asMapList().takeIf { it.isNotEmpty() } }
        ?: emptyList()
}

/**
 * Maps are cast as they are, JSON objects are converted deeply, and strings are parsed as JSON
 * objects; anything else, including a JSON array, gives null.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> this as Map<String, Any?>
    is JSONObject -> toMapValue()
    // 字符串按 JSON 对象解析，解析失败返回 null
    is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
    else -> null
}

/** 把列表、JSON 数组、单个 JSON 对象或数组字符串统一转换成 Map 列表。 */
private fun Any?.asMapList(): List<Map<String, Any?>> = when (this) {
    is List<*> -> mapNotNull { it.asMap() }
    is JSONArray -> toListValue().mapNotNull { it.asMap() }
    is JSONObject -> listOf(toMapValue())
    is String -> runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * Converts each key recursively, turning the JSON null marker into Kotlin null so later casts and
 * defaults treat it as missing.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = when (val value = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    // Keeps positions, with the JSON null marker at any index becoming null.
    return (0 until length()).map { index ->
        when (val value = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> value.toMapValue()
            is JSONArray -> value.toListValue()
            else -> value
        }
    }
}

/**
 * Only null takes the default; every other value, including nested maps and lists, becomes its
 * toString text.
 */
private fun Any?.asText(default: String = ""): String = when (this) {
    null -> default
    is String -> this
    is Number, is Boolean -> toString()
    else -> toString()
}

/**
 * Numbers are truncated, so 12.9 gives 12; text must be a whole number, so "12.9" gives the
 * default.
 */
private fun Any?.asLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: default
    else -> default
}

/**
 * Booleans count as 1 or 0, which lets firstInt treat true as a found value.
 */
private fun Any?.asInt(default: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: default
    is Boolean -> if (this) 1 else 0
    else -> default
}

/**
 * Non-zero numbers are true; text is trimmed and compared without case, so " TRUE " is true and
 * "yes" gives the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> when (trim().lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> default
    }
    else -> default
}
