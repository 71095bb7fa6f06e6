/*
 * Runs a Compose screen that lists one bookset's subjects by category tab, filtered by a
 * year-month range and a keyword. On entry, a launched effect resolves the bookset id. It then
 * either restores a snapshot from SubjectsPageStateCache, or builds the tabs from the bookset's
 * rule and fetches the available periods over HTTP. All page state lives in remembered state
 * holders created in StatSubjectsPage and passed by reference to top-level handlers; each handler
 * changes the state, saves a snapshot, then bumps a load counter that every pager page observes.
 * The helpers at the end turn loose JSON, map and string values into typed values.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.finance.R
import cn.valrorio.finance.pages.bookset.stat.subjects.components.StatSubjectsPropertyListComponent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SearchInputBar
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.components.PickerResult
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns all page state and wires the effects, the layout and the shared picker together. The
 * handlers receive the state holders rather than values, so they read the state as it is when
 * invoked, not as it was at composition.
 */
@Composable
fun StatSubjectsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val logger = remember { Logger("StatSubjects") }
    val scope = rememberCoroutineScope()
    val controller = remember { LabelPickerController() }
    // Read once and kept for the page's life; a value of 0 or less makes loadDates return without
    // sending a request.
    val userId = remember { getUserService().getRuntimeUserId() }

    // Index of the active tab. It can run ahead of the pager during a tab-click animation; the two
    // pager effects below bring the pager and this index back in line.
    val activeTab = remember { mutableIntStateOf(0) }
    val tabs = remember { mutableStateOf<List<SubjectTabItem>>(emptyList()) }
    val dates = remember { mutableStateOf<List<String>>(emptyList()) }
    val subjectParam = remember { mutableStateOf(SubjectParam()) }
    // Which date button opened the shared picker: "sdate" or "edate".
    val pickerTarget = remember { mutableStateOf("") }
    // Passed to every page as loadSignal. requestLoad increments it to ask for a load, so only a
    // change of the value matters, not the value itself.
    val loadSignal = remember { mutableIntStateOf(0) }
    // requestLoad stores its reload argument here. It is true after a search or a confirmed date,
    // and false after a tab change or an initial or restored load.
    val showLoading = remember { mutableStateOf(false) }
    // Starts from the manager's current id; ensureContext later overwrites it, possibly with a
    // stored id or 0.
    val bsId = remember { mutableLongStateOf(getBooksetManagerService().getCurrentBsId()) }

    // The page count follows tabs, so the pager has no pages until the tabs are built or restored.
    val pagerState = rememberPagerState(initialPage = 0) { tabs.value.size }

    // Keyed on params, so the whole setup runs again when the caller passes a different map.
    LaunchedEffect(params) {
        // The cache lookup uses the resolved id, not the value captured before the call.
        val resolvedBsId = ensureContext(bsId)
        // On a cache hit the state is restored and the function returns, so the rule, tabs and
        // dates are not fetched again.
        SubjectsPageStateCache.get(resolvedBsId)?.let { cache ->
            bsId.longValue = cache.bsId
            tabs.value = cache.tabs
            dates.value = cache.dates
            subjectParam.value = cache.subjectParam
            // Clamping to 0..max(lastIndex, 0) keeps a stale saved index in range. With an empty
            // tab list lastIndex is -1, and coerceAtLeast(0) keeps coerceIn from receiving the
            // empty range 0..-1, which would throw.
            activeTab.intValue = cache.activeTabIndex.coerceIn(0, cache.tabs.lastIndex.coerceAtLeast(0))
            // A restored load uses reload = false, the same as a first load.
            requestLoad(tabs, showLoading, loadSignal, reload = false)
            return@LaunchedEffect
        }

        val currentYearMonth = currentYearMonth()
        // Shows the current month on both buttons until the dates request replaces it.
        subjectParam.value = SubjectParam(sdate = currentYearMonth, edate = currentYearMonth)

        // A missing bookset or a failed lookup yields rule 0, which still builds the five default
        // tabs, so the pager has pages after this step.
        val builtTabs = buildSubjectTabs(loadBooksetRule(logger, bsId, userId))
        tabs.value = builtTabs
        activeTab.intValue = activeTab.intValue.coerceIn(0, builtTabs.lastIndex.coerceAtLeast(0))

        // Runs after the tabs are set, because loadDates ends with requestLoad, which does nothing
        // while the tab list is empty.
        loadDates(userId, logger, bsId, dates, activeTab, tabs, subjectParam, showLoading, loadSignal) { loadedDates ->
            // The last entry of the loaded dates becomes both the start and the end of the range.
            loadedDates.lastOrNull()?.takeIf { it.isNotBlank() }?.let { latestDate ->
                subjectParam.value = subjectParam.value.copy(sdate = latestDate, edate = latestDate)
            }
        }
    }

    // Handles swipes. Only a settled page that differs from activeTab changes it, so a tab click,
    // which sets activeTab before animating, is not loaded a second time when the pager settles.
    LaunchedEffect(pagerState.settledPage) {
        if (tabs.value.isNotEmpty() && activeTab.intValue != pagerState.settledPage) {
            activeTab.intValue = pagerState.settledPage
            savePageState(bsId, activeTab, tabs, dates, subjectParam)
            requestLoad(tabs, showLoading, loadSignal, false)
        }
    }

    // Moves the pager to activeTab when that index changes without a swipe, for example when a
    // restored snapshot has activeTabIndex 3.
    LaunchedEffect(tabs.value.size, activeTab.intValue) {
        // Scrolling only on a mismatch keeps this effect and the currentPage effect from
        // triggering each other.
        if (tabs.value.isNotEmpty() && pagerState.currentPage != activeTab.intValue.coerceIn(0, tabs.value.lastIndex)) {
            // Jumps without animation, so a restored tab appears at once.
            pagerState.scrollToPage(activeTab.intValue.coerceIn(0, tabs.value.lastIndex))
        }
    }

    // Handlers are lambdas over the state holders, so SubjectsScreen itself receives only plain
    // values and callbacks.
    SubjectsScreen(
        subjectParam = subjectParam.value,
        tabs = tabs.value,
        activeTabIndex = activeTab.intValue.coerceIn(0, tabs.value.lastIndex.coerceAtLeast(0)),
        pagerStatePage = pagerState.currentPage,
        onBack = { leavePage(onBack) },
        onStartDateClick = { onStartDatePick(controller, dates, pickerTarget, subjectParam, bsId, activeTab, tabs, showLoading, loadSignal) },
        onEndDateClick = { onEndDatePick(controller, dates, pickerTarget, subjectParam, bsId, activeTab, tabs, showLoading, loadSignal) },
        onKeywordChange = { onKeywordChange(subjectParam, bsId, activeTab, tabs, dates, it) },
        onSearch = { onSearch(bsId, activeTab, tabs, dates, subjectParam, showLoading, loadSignal) },
        onTabClick = { onTabClick(scope, tabs, activeTab, bsId, dates, subjectParam, showLoading, loadSignal, pagerState, it) },
        pager = {
            subjectsPagerContent(pagerState, onNavigate, tabs, subjectParam, activeTab, loadSignal, showLoading, bsId, dates)
        },
    )

    // The single picker instance that openDatePicker opens for both date buttons.
    LabelPicker(controller = controller)
}


/**
 * Thin readers of the state holders; each returns the value at call time.
 */
private fun readPageIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun readTabItems(state: MutableState<List<SubjectTabItem>>): List<SubjectTabItem> {
    return state.value
}

private fun readStringList(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readParam(state: MutableState<SubjectParam>): SubjectParam {
    return state.value
}

private fun readString(state: MutableState<String>): String {
    return state.value
}

private fun readLoadToken(state: MutableIntState): Int {
    return state.intValue
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLongState(state: MutableLongState): Long {
    return state.longValue
}

/**
 * Counts the tabs currently held; an empty list gives 0.
 */
fun tabCount(tabsState: MutableState<List<SubjectTabItem>>): Int {
    return readTabItems(tabsState).size
}

fun doNothing() {
    // No-op callback.
}

fun ignoreResult(type: String, payload: Map<*, *>) {
    // No-op callback; both arguments are ignored.
}

/**
 * A snapshot is saved only under a positive bookset id; otherwise the call returns and the cache
 * keeps whatever it held. Values are read at call time, so every caller updates the state first
 * and saves after.
 */
private fun savePageState(
    bsIdState: MutableLongState,
    pageIndexState: MutableIntState,
    tabsState: MutableState<List<SubjectTabItem>>,
    datesState: MutableState<List<String>>,
    paramState: MutableState<SubjectParam>,
) {
    val bsId = readLongState(bsIdState).takeIf { it > 0L } ?: return
    SubjectsPageStateCache.save(
        SubjectsPageSnapshot(
            bsId = bsId,
            activeTabIndex = readPageIndex(pageIndexState),
            tabs = readTabItems(tabsState),
            dates = readStringList(datesState),
            subjectParam = readParam(paramState),
        ),
    )
}

/**
 * Prefers the manager's current bookset. Otherwise it reads "lastBooksetId" from storage, and any
 * thrown error there becomes 0. Both branches write the result into bsIdState, so a 0 here also
 * replaces a previous id held in state.
 */
private suspend fun ensureContext(bsIdState: MutableLongState): Long {
    val manager = booksetManagerService
    val contextBsId = manager.getCurrentBsId()
    if (contextBsId > 0) {
        setLongState(bsIdState, contextBsId)
        return contextBsId
    }

    // Fall back to the last bookset id kept in storage.
    val storedBsId = runCatching {
        StorageUtil.getInstance().getSync("lastBooksetId", 0L).asLong()
    }.getOrDefault(0L)
    setLongState(bsIdState, storedBsId)
    return storedBsId
}

/**
 * Returns the subject accounting rule, or 0 when nothing can be resolved. Sources are tried in
 * order: the id from state (or from ensureContext), then the manager's in-memory bookset when it
 * has the same id and a nonzero rule, then the database list read on the IO dispatcher.
 */
private suspend fun loadBooksetRule(
    logger: Logger,
    bsIdState: MutableLongState,
    userId: Long,
): Int {
    // An id already in state wins; ensureContext is consulted only when the state holds 0 or less.
    val targetBsId = readLongState(bsIdState)
        .takeIf { it > 0L } ?: ensureContext(bsIdState)
    if (targetBsId <= 0L) return 0

    val cachedConfig = booksetManagerService.getBookset()
    if (cachedConfig.bsId == targetBsId && cachedConfig.rule != 0) {
        return cachedConfig.rule
    }

    return try {
        val entities = withContext(Dispatchers.IO) {
            dbManager.listBooksetEntities()
        }
        // Prefers the entity owned by this user, or any owner when userId is 0 or less, then any
        // entity with the same bookset id. With no match, target is null and null.parseRule()
        // gives 0.
        val target = entities.firstOrNull {
            it.bsId == targetBsId && (userId <= 0L || it.userId == userId)
        } ?: entities.firstOrNull { it.bsId == targetBsId }
        target?.jsonData.parseRule()
    } catch (e: Exception) {
        logger.error("[StatSubjects] load bookset rule failed", e.message ?: e)
        0
    }
}

/**
 * The single trigger for page loads. It is ignored while there are no tabs; otherwise it records
 * the reload flag and bumps the counter, e.g. from 4 to 5.
 */
private fun requestLoad(
    tabsState: MutableState<List<SubjectTabItem>>,
    reloadState: MutableState<Boolean>,
    loadTokenState: MutableIntState,
    reload: Boolean,
) {
    if (readTabItems(tabsState).isEmpty()) return
    setFlag(reloadState, reload)
    setIntState(loadTokenState, readLoadToken(loadTokenState) + 1)
}

/**
 * Posts the user and bookset ids to the date endpoint and returns early when either id is 0 or
 * less. On success it stores the dates, lets the caller adjust the range, saves the snapshot, then
 * requests a load. On a non-200 code or an exception it shows a toast and leaves the state
 * unchanged.
 */
private suspend fun loadDates(
    userId: Long,
    logger: Logger,
    bsIdState: MutableLongState,
    datesState: MutableState<List<String>>,
    pageIndexState: MutableIntState,
    tabsState: MutableState<List<SubjectTabItem>>,
    paramState: MutableState<SubjectParam>,
    reloadState: MutableState<Boolean>,
    loadTokenState: MutableIntState,
    onDatesLoaded: ((List<String>) -> Unit)?,
) {
    val targetBsId = readLongState(bsIdState)
        .takeIf { it > 0L } ?: ensureContext(bsIdState)
    if (userId <= 0L || targetBsId <= 0L) return

    try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "finance/voucher/date/get",
                mapOf("uid" to userId, "bsId" to targetBsId),
            )
        }
        // responseCode reads "code" and falls back to "status". A body with neither gives 0 and
        // takes this branch.
        if (response.responseCode() != 200) {
            // Shows the server's "msg" when it is a non-blank string, otherwise the fallback text.
            Uni.showToast(response["msg"].asString("加载失败"))
            return
        }

        val data = response["data"].asMap()
        // A missing "data" or "dates" gives an empty list, and asStringList drops blank entries.
        val dates = data?.get("dates").asStringList()
        setStringList(datesState, dates)
        // Called before savePageState, so the snapshot already holds the range the callback sets.
        onDatesLoaded?.invoke(dates)

        savePageState(bsIdState, pageIndexState, tabsState, datesState, paramState)
        requestLoad(tabsState, reloadState, loadTokenState, reload = false)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[StatSubjects] getDate failed", e.message ?: e)
        Uni.showToast("网络异常，请稍后再试")
    }
}

/**
 * Stores the new parameters and saves the snapshot without requesting a load.
 */
private fun applyParam(
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    nextParam: SubjectParam
) {
    setParam(param, nextParam)
    savePageState(pageState, tabIndex, tabs, dates, param)
}

/**
 * Hides the keyboard, saves the current parameters, and requests a load with reload = true.
 */
private fun onSearch(
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    param: MutableState<SubjectParam>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState
) {
    Uni.hideKeyboard()
    savePageState(pageState, tabIndex, tabs, dates, param)
    requestLoad(tabs, loading, reloadCount, true)
}

/**
 * Opens the shared picker built from the loaded periods; with no periods nothing opens. The target
 * is stored in pickerTarget and read again on confirm, so one confirm handler serves both buttons.
 */
private fun openDatePicker(
    pickerController: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerTarget: MutableState<String>,
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState,
    target: String
) {
    Uni.hideKeyboard()
    val options = dates.value.toDateOptions()
    if (options.isEmpty()) return

    setPickerTarget(pickerTarget, target)
    val selectedValue = if (target == "sdate") param.value.sdate else param.value.edate
    // A blank value preselects the current month. A month absent from the options falls back to
    // index 0 through resolvePickerIndexes.
    val selectedKey = selectedValue.ifBlank { currentYearMonth() }

    pickerController.open(
        LabelPickerOptions(
            data = options,
            value = selectedKey.resolvePickerIndexes(options),
            onConfirm = { picked ->
                Uni.hideKeyboard()
                val year = picked.toPickedYearMonth(options) ?: return@LabelPickerOptions
                val nextMonth = "${year.first}-${year.second.padMonth()}"
                // Keep the range ordered: a start after the end snaps to the end, and vice versa.
                val nextParam = when (readString(pickerTarget)) {
                    "sdate" -> {
                        // For example, picking month 5 as the start while the end is month 3 of
                        // the same year leaves the start at month 3.
                        val sdate = if (compareYearMonth(nextMonth, param.value.edate) > 0) {
                            param.value.edate
                        } else {
                            nextMonth
                        }
                        param.value.copy(sdate = sdate)
                    }

                    "edate" -> {
                        // For example, picking month 12 of one year as the end while the start is
                        // month 1 of the next year sets the end to that start.
                        val edate = if (compareYearMonth(param.value.sdate, nextMonth) > 0) {
                            param.value.sdate
                        } else {
                            nextMonth
                        }
                        param.value.copy(edate = edate)
                    }

                    else -> param.value
                }
                setParam(param, nextParam)
                savePageState(pageState, tabIndex, tabs, dates, param)
                requestLoad(tabs, loading, reloadCount, true)
            }
        )
    )
}

/**
 * Ignores an out-of-range index or the tab already active. activeTab is set and the load requested
 * before the animation starts, so the settledPage effect later finds them equal and does nothing.
 */
private fun onTabClick(
    scope: CoroutineScope,
    tabs: MutableState<List<SubjectTabItem>>,
    tabIndex: MutableIntState,
    pageState: MutableLongState,
    dates: MutableState<List<String>>,
    param: MutableState<SubjectParam>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState,
    pagerState: PagerState,
    newIndex: Int
) {
    if (newIndex !in readTabItems(tabs).indices || newIndex == readPageIndex(tabIndex)) return
    setTabIndex(tabIndex, newIndex)
    savePageState(pageState, tabIndex, tabs, dates, param)
    requestLoad(tabs, loading, reloadCount, false)
    // The scroll runs in the page's coroutine scope because animateScrollToPage suspends and this
    // handler is a plain click callback.
    scope.launch {
        pagerState.animateScrollToPage(newIndex)
    }
}

/**
 * Clears every cached snapshot before leaving, so the next visit rebuilds the tabs and refetches
 * the dates instead of restoring them.
 */
private fun leavePage(onLeave: () -> Unit) {
    SubjectsPageStateCache.clear()
    onLeave()
}

/**
 * Opens the picker for the start of the range.
 */
private fun onStartDatePick(
    pickerController: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerTarget: MutableState<String>,
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState
) {
    openDatePicker(
        pickerController,
        dates,
        pickerTarget,
        param,
        pageState,
        tabIndex,
        tabs,
        loading,
        reloadCount,
        "sdate"
    )
}

/**
 * Opens the picker for the end of the range.
 */
private fun onEndDatePick(
    pickerController: LabelPickerController,
    dates: MutableState<List<String>>,
    pickerTarget: MutableState<String>,
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    loading: MutableState<Boolean>,
    reloadCount: MutableIntState
) {
    openDatePicker(
        pickerController,
        dates,
        pickerTarget,
        param,
        pageState,
        tabIndex,
        tabs,
        loading,
        reloadCount,
        "edate"
    )
}

/**
 * Each keystroke updates the keyword and the snapshot through applyParam; the list reloads only on
 * onSearch.
 */
private fun onKeywordChange(
    param: MutableState<SubjectParam>,
    pageState: MutableLongState,
    tabIndex: MutableIntState,
    tabs: MutableState<List<SubjectTabItem>>,
    dates: MutableState<List<String>>,
    value: String
) {
    applyParam(param, pageState, tabIndex, tabs, dates, param.value.copy(keyword = value))
}

/**
 * Hosts the pager under the filter and tab rows; weight(1f) gives it the height left in the parent
 * Column.
 */
@Composable
private fun ColumnScope.subjectsPagerContent(
    pagerState: PagerState,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    tabs: MutableState<List<SubjectTabItem>>,
    param: MutableState<SubjectParam>,
    tabIndex: MutableIntState,
    reloadCount: MutableIntState,
    loading: MutableState<Boolean>,
    pageState: MutableLongState,
    dates: MutableState<List<String>>
) {
    HorizontalPager(
        pagerState,
        Modifier
            .weight(1f)
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) { index ->
        val item = readTabItems(tabs).getOrNull(index) ?: return@HorizontalPager
        // Every page gets the same load counter and flag, but only the page at activeTab is marked
        // active.
        StatSubjectsPropertyListComponent(
            type = item.type,
            param = readParam(param).toPropertyListParam(),
            active = readPageIndex(tabIndex) == index,
            loadSignal = readLoadToken(reloadCount),
            showLoading = readFlag(loading),
            onNavigate = remember(onNavigate) {
                { route: String, params: Map<String, Any?> ->
                    navigateFromList(
                        onNavigate,
                        pageState,
                        tabIndex,
                        tabs,
                        dates,
                        param,
                        route,
                        params
                    )
                }
            }
        )
    }
}

/**
 * Two date buttons and a search field in one 40dp row. The button labels come from toPeriodText,
 * so a blank date shows the current month.
 */
@Composable
private fun SubjectsFilterRow(
    subjectParam: SubjectParam,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.height(40.dp).padding(start = 15.dp, end = 7.5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DateButton(
                text = subjectParam.sdate.toPeriodText(),
                onClick = onStartDateClick
            )
            Spacer(
                modifier = Modifier
                    .padding(start = 1.dp, end = 1.dp)
                    .width(5.dp)
                    .height(1.5.dp)
                    .background(colorResource(id = R.color.color_333333))
            )
            DateButton(
                text = subjectParam.edate.toPeriodText(),
                onClick = onEndDateClick
            )
        }
        // Every edit goes to onKeywordChange; the keyboard's search action calls onSearch.
        SearchInputBar(
            modifier = Modifier.weight(1f).padding(end = 15.dp),
            placeholder = "搜索",
            text = subjectParam.keyword,
            inputBarBackgroundColor = colorResource(id = R.color.color_F0F0F0),
            enterKeyType = ImeAction.Search,
            onTextChange = onKeywordChange,
            onTextSubmit = { onSearch() },
        )
    }
}

/**
 * Stateless layout, top to bottom: navigation bar, filter row, tab row, then the pager slot.
 */
@Composable
private fun SubjectsScreen(
    subjectParam: SubjectParam,
    tabs: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onBack: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onTabClick: (Int) -> Unit,
    pager: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "科目明细表",
            onBackClick = onBack
        )
        SubjectsFilterRow(
            subjectParam = subjectParam,
            onStartDateClick = onStartDateClick,
            onEndDateClick = onEndDateClick,
            onKeywordChange = onKeywordChange,
            onSearch = onSearch,
        )
        SubjectsTabs(
            tabs = tabs,
            activeTabIndex = activeTabIndex,
            pagerStatePage = pagerStatePage,
            onTabClick = onTabClick
        )
        pager()
    }
}

/**
 * 日期按钮：宽110x高30，白底0.5dp边框(#DCDCDC)，圆角4，居中
 * 文字12号黑色单行，右侧11x11下箭头图标
 */
@Composable
private fun DateButton(text: String, onClick: () -> Unit) {
    // The caller's modifier comes first in PressableBox's chain, so the clip also bounds the
    // background and click area that PressableBox adds.
    PressableBox(
        modifier = Modifier
            .width(110.dp)
            .height(30.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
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
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_000000),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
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
 * 科目Tab栏：白色容器，底部分隔线，LazyRow横向滚动
 */
@Composable
private fun SubjectsTabs(
    tabs: List<SubjectTabItem>,
    activeTabIndex: Int,
    pagerStatePage: Int,
    onTabClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(43.dp)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            itemsIndexed(
                tabs,
                key = { index, tab -> "tab_${index}_${tab.type}" }
            ) { index, tab ->
                val isActive = if (pagerStatePage == activeTabIndex) index == pagerStatePage
                              else index == activeTabIndex
                SubjectTab(
                    title    = tab.name,
                    selected = isActive,
                    onClick  = { onTabClick(index) }
                )
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
    }
}

@Composable
internal fun SubjectTab(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A local interaction source drives the pressed color; indication = null turns off the default
    // press effect.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(
        modifier = Modifier
            .height(43.dp)
            .background(if (isPressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .height(31.5.dp)
                .padding(start = 7.5.dp, top = 6.5.dp, end = 7.5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(if (selected) R.color.color_000000 else R.color.color_606060),
                fontSize = getDisplayService().getFontSize(if (selected) 16f else 15f).sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The underline is colored only when selected. The unselected bar stays in the layout as
        // transparent, so the tab height does not change with selection.
        Box(
            modifier = Modifier
                .padding(end = 2.5.dp)
                .width(32.5.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(25.dp))
                .background(
                    if (selected) colorResource(R.color.color_C40000)
                    else Color.Transparent
                )
        )
    }
}

// 可按下变色的 Box
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    normalBackground: Color,
    pressedBackground: Color? = null,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A null pressedBackground falls back to the shared pressed color resource.
    val pressed = pressedBackground ?: colorResource(R.color.color_pressed)
    Box(
        modifier = modifier
            .background(if (isPressed) pressed else normalBackground)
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
 * Rule 1 yields six tabs, inserting type 5 after type 1. Any other value, including 0 from a
 * failed lookup, yields five tabs of types 0 to 4.
 */
private fun buildSubjectTabs(subjectAccountingRule: Int): List<SubjectTabItem> {
    return if (subjectAccountingRule == 1) {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("共同", 5),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4)
        )
    } else {
        listOf(
            SubjectTabItem("资产", 0),
            SubjectTabItem("负债", 1),
            SubjectTabItem("权益", 2),
            SubjectTabItem("成本", 3),
            SubjectTabItem("损益", 4)
        )
    }
}

// Groups "year-month" periods into year items with month children, newest year first.
private fun List<String>.toDateOptions(): List<PickerItem> {
    // Insertion-ordered map. Within each year, months keep the order they first appear, and
    // duplicates are dropped.
    val grouped = LinkedHashMap<Int, MutableList<Int>>()
    forEach { period ->
        val parts = period.split("-")
        val year = parts.getOrNull(0)?.toIntOrNull() ?: return@forEach
        val month = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
        // Skips entries with a missing, non-numeric or non-positive year or month, such as a bare
        // year or "abc-1".
        if (year <= 0 || month <= 0) return@forEach

        val months = grouped.getOrPut(year) { mutableListOf() }
        if (!months.contains(month)) {
            months.add(month)
        }
    }

    // Sorted by year ascending, then reversed. For example, months 11 and 12 of year Y and month 1
    // of year Y+1 give Y+1 (month 1) first, then Y (months 11, 12).
    return grouped.toSortedMap().map { (year, months) ->
        PickerItem(
            "${year}年",
            value = year.toString(),
            children = months.map { month ->
                PickerItem(
                    "${month}期",
                    value = month.toString()
                )
            }
        )
    }.asReversed()
}

/**
 * Maps "year-month" to [yearIndex, monthIndex] for the picker. With the options above, month 12 of
 * year Y gives [1, 1]. An absent year gives [0, 0]; a present year with an absent month gives
 * [yearIndex, 0].
 */
private fun String.resolvePickerIndexes(
    options: List<PickerItem>
): List<Int> {
    if (options.isEmpty()) return listOf(0, 0)

    val parts = split("-")
    val year = parts.getOrNull(0)?.toIntOrNull()
    val month = parts.getOrNull(1)?.toIntOrNull()

    var yearIndex = 0
    var monthIndex = 0
    options.forEachIndexed { yearPosition, yearItem ->
        if (yearItem.value.toIntOrNull() != year) return@forEachIndexed
        yearIndex = yearPosition
        yearItem.children.forEachIndexed { monthPosition, monthItem ->
            if (monthItem.value.toIntOrNull() == month) {
                monthIndex = monthPosition
            }
        }
    }
    return listOf(yearIndex, monthIndex)
}

/**
 * Uses the picked values when both parse as positive ints. Otherwise it looks the pair up by the
 * picked indexes in options, and returns null when an index is out of range or the option values
 * do not parse as positive ints.
 */
private fun PickerResult.toPickedYearMonth(
    options: List<PickerItem>
): Pair<Int, Int>? {
    val parts = value
    val valueYear = parts.getOrNull(0)?.toIntOrNull()
    val valueMonth = value.getOrNull(1)?.toIntOrNull()
    if (valueYear != null && valueMonth != null && valueYear > 0 && valueMonth > 0) {
        return valueYear to valueMonth
    }

    val yearIndex = index.getOrElse(0) { 0 }
    val monthIndex = index.getOrElse(1) { 0 }
    val year = options.getOrNull(yearIndex) ?: return null
    val month = year.children.getOrNull(monthIndex) ?: return null
    val yearFromOption = year.value.toIntOrNull() ?: return null
    val monthFromOption = month.value.toIntOrNull() ?: return null
    if (yearFromOption <= 0 || monthFromOption <= 0) return null
    return yearFromOption to monthFromOption
}

private fun currentYearMonth(): String {
    val calendar = Calendar.getInstance()
    val year = calendar.get(Calendar.YEAR)
    // Calendar months are zero-based, hence the + 1.
    val month = calendar.get(Calendar.MONTH) + 1
    return "$year-${month.padMonth()}"
}

/**
 * Pads to two digits: 3 becomes "03", and 12 stays "12".
 */
private fun Int.padMonth(): String = if (this < 10) "0$this" else toString()

/**
 * Formats "year-month" for the date buttons, treating blank as the current month. A value without
 * a month part gives an empty label. The month keeps its padding, so a "-03" period shows 03.
 */
private fun String.toPeriodText(): String {
    val raw = ifBlank { currentYearMonth() }
    val parts = raw.split("-")
    val year = parts.getOrNull(0).orEmpty()
    val month = parts.getOrNull(1).orEmpty()
    if (year.isBlank() || month.isBlank()) return ""
    return "${year}年第${month}期"
}

/**
 * Compares numerically by year, then by month. A missing or non-numeric part counts as 0, so a
 * blank string sorts before any real period.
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

/**
 * Reads "rule" from the bookset JSON text. Null, blank, invalid JSON or a missing key give 0; the
 * string "1" and the number 1.0 both give 1.
 */
private fun String?.parseRule(): Int {
    val text = orEmpty().trim()
    if (text.isEmpty()) return 0
    return runCatching { JSONObject(text).opt("rule").asInt() }.getOrDefault(0)
}

/**
 * For example, {"code": "200"} gives 200, and {"status": 200} also gives 200 because the absent
 * "code" makes asInt return its default.
 */
private fun Map<String, Any?>.responseCode(): Int =
    this["code"].asInt(this["status"].asInt())

/**
 * Converts recursively into plain maps and lists, keeping key order; JSONObject.NULL becomes null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = opt(key).toJsonValue()
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> =
    (0 until length()).map { index -> opt(index).toJsonValue() }

/**
 * Non-JSON values, including numbers and strings, pass through unchanged.
 */
private fun Any?.toJsonValue(): Any? {
    return when (this) {
        null -> null
        JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Map keys are stringified and values converted; a string is parsed as a JSON object, with bad
 * text giving null. Any other type gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> buildMap {
            forEach { (key, item) -> put(key.toString(), item.toJsonValue()) }
        }

        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Never null: unsupported types and unparsable strings give an empty list.
 */
private fun Any?.asList(): List<Any?> {
    return when (this) {
        is Collection<*> -> map { it.toJsonValue() }
        is Array<*> -> map { it.toJsonValue() }
        is JSONArray -> toListValue()
        is String -> runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Null, JSONObject.NULL, blank strings and non-scalar values give the default; numbers and
 * booleans are stringified, e.g. 5 becomes "5".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is String -> ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Fractional text truncates toward zero, e.g. "12.7" gives 12. Booleans map to 1 or 0; anything
 * else gives the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same conversion as asLong, narrowed to Int; a Long past the Int range wraps through toInt.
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
 * Drops entries that convert to blank, e.g. ["a", "", null, 5] gives ["a", "5"].
 */
private fun Any?.asStringList(): List<String> =
    asList().mapNotNull { item ->
        item.asString().takeIf { it.isNotBlank() }
    }

// Plain reads and writes of the page state that the handlers above go through.
private fun <T> setIntState(state: androidx.compose.runtime.MutableState<T>, value: T) {
    // Writes through the generic value property, so MutableIntState and MutableLongState fit here
    // as MutableState<Int> and MutableState<Long>.
    state.value = value
}

private fun <T> setLongState(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setParam(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setPickerTarget(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setStringList(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

private fun <T> setTabIndex(state: androidx.compose.runtime.MutableState<T>, value: T) {
    state.value = value
}

