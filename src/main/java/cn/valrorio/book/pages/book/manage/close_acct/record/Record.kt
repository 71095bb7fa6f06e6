/*
 * Shows one book's account-close records as a filtered, paged list and lets the user rename, close
 * or unseal, and delete entries. BookManageCloseAcctRecordPage keeps all screen state in
 * remembered holders and passes them to top-level functions, so refreshList, loadData and the
 * action helpers change the same objects the UI reads. A reload runs refreshList, then loadData,
 * then fetchClosedAcctList on the IO dispatcher, then the Map/JSON parsing helpers, and ends in
 * dataList. Scrolling to the end calls loadData for the next page. isLoading, pendingRefresh and
 * requestGeneration together keep one load running at a time and drop answers to superseded
 * requests.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import cn.valrorio.common.services.userService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.DatePickerBothResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Route opened by the nav bar's right-hand action, with the book id passed as the "bookId" param.
 */
private const val CREATE_ROUTE = "pages/book/manage/close_acct/create/create"

/**
 * Initial start-date value. DateFilterButton switches to its compact, size-11 style when it sees
 * this exact dashed string.
 */
private const val DEFAULT_START_DATE = "----/--/--"

private const val DEFAULT_END_DATE = "----/--/--"

/**
 * Values passed to DatePickerBoth as initialActiveDateField, choosing which of the two dates the
 * picker opens on.
 */
private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

/**
 * Date-type choices offered by the picker. The first entry is the default type and the one the
 * date-type label resets to.
 */
private val CLOSE_ACCT_DATE_TYPE_OPTIONS = listOf("封账日期", "创建日期")

/**
 * Entry composable. It checks the bookId param, builds the screen state, and wires up loading,
 * infinite scroll, elastic over-scroll and the reload event. It then draws the nav bar, filter
 * panel, list, go-to-top button and date picker. onBack is also called when the bookId is bad, and
 * onNavigate receives CREATE_ROUTE.
 */
@Composable
fun BookManageCloseAcctRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Parsed once per params map. A missing, non-numeric or non-positive bookId gives an invalid
    // state.
    val initialState = remember(params) { params.toRecordPageInitialState() }
    if (!initialState.valid) {
        // Keyed on params, so the toast and back navigation run once instead of on every
        // recomposition.
        LaunchedEffect(params) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
        // Stops here, so none of the state, effects or UI below is created for an invalid book.
        return
    }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Pixel cap on the elastic shift, in both directions. At density 3 it is 270 px.
    val maxElasticOffsetPx = with(density) { 90.dp.toPx() }
    // Raw target offset written by the scroll connection. Positive pulls the content down at the
    // top and negative pushes it up at the bottom. refreshList and the fling callbacks reset it to
    // zero.
    val elasticOffsetPx = remember { mutableStateOf(0f) }
    // Displayed value that springs towards elasticOffsetPx. Setting the target to zero therefore
    // animates the rows back instead of snapping them.
    val elasticOffset by animateFloatAsState(
        targetValue = elasticOffsetPx.value,
        animationSpec = spring(),
        label = "CloseAcctRecordElasticOffset"
    )
    val elasticOffsetDp = with(density) { elasticOffset.toDp() }
    // Rebuilt only when the list state or the pixel cap changes. The offset holder is remembered
    // and stable, so the connection always reads its current value.
    val scrollConnection = remember(listState, maxElasticOffsetPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Fling-driven or programmatic scrolls, and a resting offset of zero, pass
                // straight through to the list.
                if (source != NestedScrollSource.UserInput || elasticOffsetPx.value == 0f) return Offset.Zero
                // Only consume scroll that pulls the elastic offset back towards zero
                val shrinking =
                    (elasticOffsetPx.value > 0f && available.y < 0f) ||
                            (elasticOffsetPx.value < 0f && available.y > 0f)
                if (!shrinking) return Offset.Zero
                // Consumes no more than the current offset, so the offset lands exactly on zero.
                // With offset 30 and a drag of -50, consumed is -30, the offset becomes 0 and the
                // remaining -20 scrolls the list.
                val consumed = if (elasticOffsetPx.value > 0f) {
                    available.y.coerceAtLeast(-elasticOffsetPx.value)
                } else {
                    available.y.coerceAtMost(-elasticOffsetPx.value)
                }
                // The clamp keeps the value within plus or minus maxElasticOffsetPx.
                elasticOffsetPx.value = (elasticOffsetPx.value + consumed)
                    .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                return Offset(0f, consumed)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // Only finger drags build up the elastic offset; leftover scroll from a fling does
                // not.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dragY = available.y
                // Elastic applies only when the list cannot scroll further in the drag direction:
                // pulling down at the top, or pushing up at the bottom.
                val shouldElastic =
                    (!listState.canScrollBackward && dragY > 0) ||
                            (!listState.canScrollForward && dragY < 0)
                if (!shouldElastic) return Offset.Zero
                // Adds 45% of the leftover drag to give resistance. A 40 px pull at the top moves
                // the offset 18 px, up to the 90 dp cap.
                val next = (elasticOffsetPx.value + dragY * 0.45f)
                    .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                elasticOffsetPx.value = next
                // Reports the whole leftover drag as consumed, even once the cap stops the offset
                // growing, so nothing further up the chain receives it.
                return Offset(0f, dragY)
            }

            /**
             * Releasing while shifted zeroes the target, and the spring animates the return. The
             * vertical velocity is swallowed so the list does not fling at the same moment.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (elasticOffsetPx.value == 0f) return Velocity.Zero
                elasticOffsetPx.value = 0f
                return Velocity(0f, available.y)
            }

            /**
             * Clears any offset left over once a fling ends, and consumes no velocity.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                elasticOffsetPx.value = 0f
                return Velocity.Zero
            }
        }
    }
    // Red used for the create link, the highlighted date type, the status button and the picker
    // highlight.
    val themeColor = Color(0xFFC40000)
    val bgColor = colorResource(id = R.color.color_F0F0F0)
    val whiteColor = colorResource(id = R.color.color_FFFFFF)
    val borderColor = colorResource(id = R.color.color_DCDCDC)
    val textColor = colorResource(id = R.color.color_333333)
    val hintColor = colorResource(id = R.color.color_8B8B8B)
    val dividerColor = colorResource(id = R.color.color_A9A9A9)
    val disabledColor = colorResource(id = R.color.color_C4C4C4)
    val bookId = remember(initialState.bookId) {
        mutableLongStateOf(value = initialState.bookId)
    }
    // Applied filter values read into every request. dateType starts on the first option, and
    // edate starts on the last day of the current month.
    val dateType = remember { mutableStateOf("封账日期") }
    val sdate = remember { mutableStateOf(DEFAULT_START_DATE) }
    val edate = remember { mutableStateOf(currentMonthEnd()) }
    val keywords = remember { mutableStateOf("") }
    // Paging state shared with loadData. pageIndex is the next page to request, and isMore says
    // whether the last response allowed another page.
    val pageIndex = remember { mutableIntStateOf(1) }
    // isLoading blocks a second load while one is in flight. pendingRefresh records a refresh
    // asked for during that time. requestGeneration is bumped by refreshList so that older
    // responses can be recognised.
    val isLoading = remember { mutableStateOf(false) }
    val pendingRefresh = remember { mutableStateOf(false) }
    val requestGeneration = remember { mutableIntStateOf(0) }
    val isMore = remember { mutableStateOf(true) }
    val showGoTop = remember { mutableStateOf(false) }
    // Rows shown by the LazyColumn. They are replaced on refresh, extended by later pages, and
    // edited in place by rename and status changes.
    val dataList = remember { mutableStateListOf<RecordItemState>() }
    // Picker working copies, seeded from the applied filter each time the picker opens.
    // pickerField selects the date field it opens on.
    val showDatePicker = remember { mutableStateOf(false) }
    val pickerDateType = remember { mutableStateOf("封账日期") }
    val pickerSdate = remember { mutableStateOf("") }
    val pickerEdate = remember { mutableStateOf("") }
    val pickerField = remember { mutableIntStateOf(0) }
    // Rows per request, also sent as the payload's pageSize.
    val pageSize = 10
    // Runs on entry and whenever params change. It moves edate to the current month end, then
    // loads the first page.
    LaunchedEffect(params) {
        edate.value = currentMonthEnd()
        refreshList(
            dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
            bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
        )
    }
    // Shows the go-to-top button whenever the first visible row is past the first item.
    LaunchedEffect(listState) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { firstVisibleItemIndex ->
                showGoTop.value = firstVisibleItemIndex > 0
            }
    }
    // Restarted when isMore, isLoading or the row count change. This makes the end-of-list check
    // run again even when the visible index pair is unchanged and distinctUntilChanged would stay
    // silent.
    LaunchedEffect(listState, isMore.value, isLoading.value, dataList.size) {
        snapshotFlow {
            // Index of the last row on screen, or 0 when nothing is laid out.
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisibleIndex to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisibleIndex, totalItemsCount) ->
                // Load the next page once the last item becomes visible
                if (dataList.isNotEmpty() && isMore.value && !isLoading.value &&
                    lastVisibleIndex >= totalItemsCount - 1
                ) {
                    // A non-refresh call, which appends the page at pageIndex. The non-empty check
                    // leaves the first page to refreshList. With 10 rows, a last visible index of
                    // 9 meets 10 - 1 and requests page 2.
                    loadData(
                        scope, isLoading, pendingRefresh, bookId, pageIndex, isMore, pageSize,
                        dateType, sdate, edate, keywords, requestGeneration, dataList, listState
                    )
                }
            }
    }
    // A close saved, changed or unsealed on the create page (closeAcct.reload) lists the closes again.
    DisposableEffect(Unit) {
        // Subscribes a handler that runs a full refresh, keeping the id it returns.
        val reloadId = EventUtil.on("closeAcct.reload") {
            refreshList(
                dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
            )
        }
        // Unsubscribes only this page's handler when the page leaves composition, so a later event
        // cannot reach disposed state.
        onDispose { EventUtil.off("closeAcct.reload", reloadId) }
    }
    Box(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(bgColor),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(bgColor),
            verticalArrangement = Arrangement.Top
        ) {
            // The right-hand action opens the create page with this book's id.
            NavBar(
                title = "封账记录",
                rightText = "新建封账",
                rightTextColor = themeColor,
                rightTextFontSize = 16,
                rightTextFontWeight = FontWeight.Bold,
                onBackClick = onBack,
                onRightClick = { onNavigate(CREATE_ROUTE, mapOf("bookId" to bookId.longValue)) }
            )
            // Arguments are positional. After onKeywordChange come onSearch, onDateTypeClick,
            // onStartDateClick and onEndDateClick, in that order.
            RecordFilterPanel(
                keywords.value,
                dateType.value,
                sdate.value,
                edate.value,
                themeColor,
                textColor,
                borderColor,
                whiteColor,
                { keywords.value = it },
                {
                    // Submitting a search reloads from page 1 with the current keyword.
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                {
                    // Tapping the date-type label resets the type to the first option in both the
                    // applied and picker copies, clears the keyword and reloads. The start and end
                    // dates are kept.
                    dateType.value = CLOSE_ACCT_DATE_TYPE_OPTIONS[0]
                    pickerDateType.value = CLOSE_ACCT_DATE_TYPE_OPTIONS[0]
                    keywords.value = ""
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                {
                    // Tapping the start date copies the applied filter into the picker copies and
                    // opens the picker on the start field.
                    pickerDateType.value = dateType.value
                    pickerSdate.value = sdate.value
                    pickerEdate.value = edate.value
                    pickerField.intValue = START_DATE_FIELD
                    showDatePicker.value = true
                },
                {
                    // Same as the start-date tap, but the picker opens on the end field.
                    pickerDateType.value = dateType.value
                    pickerSdate.value = sdate.value
                    pickerEdate.value = edate.value
                    pickerField.intValue = END_DATE_FIELD
                    showDatePicker.value = true
                }
            )
            // Takes the space below the filter panel, and nestedScroll routes drags through the
            // elastic connection.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(bgColor)
                    .nestedScroll(scrollConnection),
                state = listState
            ) {
                // Rows are keyed by position. Each one is wrapped in a box shifted by the animated
                // elastic offset, so all rows move together.
                items(dataList.size) { i ->
                    Box(modifier = Modifier.offset(y = elasticOffsetDp)) {
                        // Delete reloads the whole list after it succeeds. Rename and status
                        // changes replace only this row.
                        RecordItemView(
                            state = dataList[i],
                            redColor = themeColor,
                            textColor = textColor,
                            secondaryTextColor = hintColor,
                            lightTextColor = dividerColor,
                            lineColor = borderColor,
                            pageBackground = bgColor,
                            sectionBackground = whiteColor,
                            onRename = OpenRenameAction(dataList[i], scope, bookId, dataList),
                            onDelete = {
                                confirmDelete(
                                    scope, bookId, dataList, requestGeneration, elasticOffsetPx, listState, isLoading,
                                    pendingRefresh, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords, dataList[i]
                                )
                            },
                            onStatusChange = { closed -> confirmStatus(scope, bookId, dataList, dataList[i], closed) }
                        )
                    }
                }
            }
        }
        // Jumps to the first item without animation.
        if (showGoTop.value) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(alignment = Alignment.BottomEnd)
                    .padding(
                        end = 22.dp,
                        bottom = 48.dp
                    )
                    .size(size = 42.5.dp)
                    .clickable { scope.launch { listState.scrollToItem(0) } }
            )
        }
        if (showDatePicker.value) {
            // The year range ends one year after the current one. onConfirm copies both dates into
            // the picker and applied states and reloads. onDateTypeChange applies the new type and
            // reloads at once, before any confirm. onHide only closes the picker.
            DatePickerBoth(
                dateTypeOptions = CLOSE_ACCT_DATE_TYPE_OPTIONS,
                dateType = pickerDateType.value,
                startYear = 1999,
                endYear = LocalDate.now().year + 1,
                initialStartDate = pickerSdate.value,
                initialEndDate = pickerEdate.value,
                initialActiveDateField = pickerField.intValue,
                highlightedDateType = "创建日期",
                highlightedDateTypeColor = themeColor,
                highlightedDateTypeFontWeight = FontWeight.Bold,
                onConfirm = { result ->
                    pickerSdate.value = result.startDate
                    pickerEdate.value = result.endDate
                    dateType.value = pickerDateType.value
                    sdate.value = result.startDate
                    edate.value = result.endDate
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                onDateTypeChange = { type ->
                    pickerDateType.value = type
                    dateType.value = type
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                onHide = { showDatePicker.value = false }
            )
        }
    }
}

fun emptyAction() = Unit
fun ignoreChange(value: String, params: Map<String, Any?>) = Unit

/**
 * Thin accessors over the shared state holders. refreshList, requestPayload and loadData use them
 * to read and write the filter, paging and loading state.
 */
private fun writeFloatState(target: MutableState<Float>, value: Float) { target.value = value }
private fun readFloatState(target: MutableState<Float>): Float = target.value

private fun readBookId(target: MutableLongState): Long = target.longValue
private fun readDateType(target: MutableState<String>): String = target.value
private fun readSdate(target: MutableState<String>): String = target.value
private fun readEdate(target: MutableState<String>): String = target.value
private fun readKeyword(target: MutableState<String>): String = target.value
private fun readPageNum(target: MutableIntState): Int = target.intValue
private fun writePageNum(target: MutableIntState, value: Int) { target.intValue = value }
private fun readLoading(target: MutableState<Boolean>): Boolean = target.value
private fun writeLoading(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readPendingRefresh(target: MutableState<Boolean>): Boolean = target.value
private fun writePendingRefresh(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readRequestGeneration(target: MutableIntState): Int = target.intValue
private fun readIsMore(target: MutableState<Boolean>): Boolean = target.value
private fun writeIsMore(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readFlag45(target: MutableState<Boolean>): Boolean = target.value
private fun writeFlag46(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readFlag49(target: MutableState<Boolean>): Boolean = target.value
private fun writeFlag50(target: MutableState<Boolean>, value: Boolean) { target.value = value }
private fun readText52(target: MutableState<String>): String = target.value
private fun readText55(target: MutableState<String>): String = target.value
private fun readText58(target: MutableState<String>): String = target.value
private fun readCount61(target: MutableIntState): Int = target.intValue

/**
 * Reads the current filter and paging values into a new map at call time, so editing the filter
 * afterwards does not change a request already built. userId comes from userService.user.
 */
private fun requestPayload(
    pageSize: Int,
    bookId: MutableLongState,
    dateType: MutableState<String>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    keyword: MutableState<String>,
    pageNum: MutableIntState
): Map<String, Any> = mapOf(
        "userId" to userService.user.userId,
        "bookId" to readBookId(bookId),
        "dateType" to readDateType(dateType),
        "sdate" to readSdate(sdate),
        "edate" to readEdate(edate),
        "keyword" to readKeyword(keyword),
        "pageNum" to readPageNum(pageNum),
        "pageSize" to pageSize
    )

/**
 * Loads one page of records. It reserves isLoading, builds the payload, fetches on the IO
 * dispatcher, then either replaces the rows (refresh) or appends them (next page), and finally
 * advances paging. A refresh that arrives while a load is running is not lost: it is replayed once
 * that load finishes.
 */
private fun loadData(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    pendingRefresh: MutableState<Boolean>,
    bookId: MutableLongState,
    pageNum: MutableIntState,
    isMore: MutableState<Boolean>,
    pageSize: Int,
    dateType: MutableState<String>,
    sdate: MutableState<String>,
    edate: MutableState<String>,
    keyword: MutableState<String>,
    requestGeneration: MutableIntState,
    dataList: SnapshotStateList<RecordItemState>,
    listState: LazyListState,
    isRefresh: Boolean = false
) {
    // While a load runs, a refresh is queued through pendingRefresh and a next-page request is
    // dropped. The scroll effect tries the next page again when isLoading changes.
    if (readLoading(isLoading)) {
        if (isRefresh) {
            writePendingRefresh(pendingRefresh, true)
        }
        return
    }
    // A non-positive user or book id stops before isLoading is set, so the lock is never left
    // held.
    if (userService.user.userId <= 0 || readBookId(bookId) <= 0L) {
        Uni.showFailToast("用户或账本信息异常，请稍后重试")
        return
    }

    // Set before launching, so a second call in the same frame already sees the lock.
    writeLoading(isLoading, true)

    // A refresh resets paging before the payload is built, so the request asks for page 1.
    if (isRefresh) {
        writePageNum(pageNum, 1)
        writeIsMore(isMore, true)
    }

    val payload = requestPayload(
        pageSize = pageSize,
        bookId = bookId,
        dateType = dateType,
        sdate = sdate,
        edate = edate,
        keyword = keyword,
        pageNum = pageNum
    )
    // Generation this request belongs to. refreshList may bump the counter while the fetch is
    // still running.
    val requestId = readRequestGeneration(requestGeneration)

    // Runs in the page's coroutine scope. Only the fetch moves to the IO dispatcher; the state
    // updates happen back in this scope.
    scope.launch {
        try {
            val res = withContext(Dispatchers.IO) {
                fetchClosedAcctList(payload)
            }

            // Drop the response of a request that has been superseded
            if (requestId != readRequestGeneration(requestGeneration)) return@launch

            // Success means code 200, or status 200 when code is absent.
            if (res.responseCode() == 200) {
                // A missing or non-record data field gives an empty map, so list and pageInfo then
                // read as empty.
                val data = res["data"].asRecord() ?: emptyMap()

                val listRaw = data.readField("list").asRecordList()
                // Elements of data.list that are not records were already dropped by asRecordList.
                val newList = listRaw.map { it.toRecordItemState() }

                // A refresh replaces the rows and scrolls to the top; a next page is appended.
                if (isRefresh) {
                    dataList.clear()
                    dataList.addAll(newList)
                    listState.scrollToItem(0)
                } else {
                    dataList.addAll(newList)
                }

                // isMore needs both lastPage false and a non-empty page. Page 1 with 10 rows and
                // lastPage false gives isMore true and pageNum 2. A following page of 3 rows with
                // lastPage true gives isMore false, and pageNum stays 2.
                val pageInfo = data.readField("pageInfo").asRecord()
                val isLastPage = (pageInfo?.readField("lastPage")).asBoolean(false)
                writeIsMore(isMore, !isLastPage && newList.isNotEmpty())
                if (readIsMore(isMore)) {
                    writePageNum(pageNum, readPageNum(pageNum) + 1)
                }
            } else {
                Uni.showFailToast(res.responseMessage("加载失败"))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the scope can cancel the coroutine; the finally block
            // still releases the lock.
            throw e
        } catch (e: Exception) {
            // Errors from superseded requests are not reported to the user.
            if (requestId == readRequestGeneration(requestGeneration)) {
                Uni.showFailToast("网络异常")
            }
        } finally {
            // Runs on every path, including the early return for a stale response, so the lock is
            // released after each launched load.
            writeLoading(isLoading, false)

            // 如果刷新过程中发生了排队的新请求，马上触发一次最新的刷新
            if (readPendingRefresh(pendingRefresh)) {
                writePendingRefresh(pendingRefresh, false)
                // The queued refresh reads the filter and generation as they are at this moment.
                loadData(
                    scope, isLoading, pendingRefresh, bookId, pageNum, isMore, pageSize,
                    dateType, sdate, edate, keyword, requestGeneration, dataList, listState, isRefresh = true
                )
            }
        }
    }
}

/**
 * Starts over from page 1. It bumps requestGeneration so any in-flight response is discarded,
 * empties the rows, zeroes the elastic offset, scrolls to the top, and calls loadData as a
 * refresh. If a load is still running, loadData queues the refresh and that load's finally block
 * starts it.
 */
private fun refreshList(
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    scope: kotlinx.coroutines.CoroutineScope,
    requestGenerationState: androidx.compose.runtime.MutableIntState,
    elasticOffsetState: androidx.compose.runtime.MutableState<Float>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    bookIdState: androidx.compose.runtime.MutableLongState,
    pageIndexState: androidx.compose.runtime.MutableIntState,
    isMoreState: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    dateTypeState: androidx.compose.runtime.MutableState<String>,
    sdateState: androidx.compose.runtime.MutableState<String>,
    edateState: androidx.compose.runtime.MutableState<String>,
    keywordState: androidx.compose.runtime.MutableState<String>
) {
    requestGenerationState.intValue = readRequestGeneration(requestGenerationState) + 1
    // Emptying the rows at once removes the old filter's results while the new page loads.
    list.clear()
    writeFloatState(elasticOffsetState, 0f)
    scope.launch { listState.scrollToItem(0, 0) }
    loadData(
        scope = scope,
        isLoading = isLoadingState,
        pendingRefresh = pendingRefreshState,
        bookId = bookIdState,
        pageNum = pageIndexState,
        isMore = isMoreState,
        pageSize = pageSize,
        dateType = dateTypeState,
        sdate = sdateState,
        edate = edateState,
        keyword = keywordState,
        requestGeneration = requestGenerationState,
        dataList = list,
        listState = listState,
        isRefresh = true
    )
}

/**
 * Builds the body for writes to a single record: user and book ids, plus item.toPayload with the
 * overrides. The defaults keep the item's current closed flag and name, so a caller can change
 * just one of them.
 */
internal fun payloadFor(
    bookIdState: androidx.compose.runtime.MutableLongState,
    item: RecordItemState,
    closedOverride: Boolean = item.closed,
    nameOverride: String = item.name
): Map<String, Any?> {
    val userId = getUserService().user.userId
    val bookId = readBookId(bookIdState)
    return mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "info" to item.toPayload(closedOverride, nameOverride)
    )
}

/**
 * Replaces the row whose id matches the original item. If that row is gone, for example after a
 * refresh, nothing changes. Assigning into the snapshot list recomposes the row.
 */
private fun updateItem(
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    updated: RecordItemState
) {
    val index = list.indexOfFirst { it.id == item.id }
    if (index >= 0) list[index] = updated
}

/**
 * Sends the close or unseal change and hides the loading indicator before checking the result. On
 * success only this row's closed flag is updated and paging is untouched. Any thrown exception
 * hides the indicator and shows the network toast.
 */
private fun runStatusRequest(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    targetClosed: Boolean
) {
    scope.launch {
        Uni.showLoading("正在处理...")
        try {
            val res = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                updateClosedAcctStatus(item, targetClosed, bookIdState)
            }
            Uni.hideLoading()
            if (res.responseCode() == 200) {
                Uni.showSuccessToast(if (targetClosed) "封账成功" else "解封成功")
                updateItem(list, item, item.copy(closed = targetClosed))
            } else {
                Uni.showFailToast(res.responseMessage("操作失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        }
    }
}

/**
 * Opens an editable modal prefilled with the current title and limited to 20 characters. Cancel
 * does nothing, and a title that is blank after trimming is rejected with a toast. The name is
 * sent and stored as typed, without trimming; on success only this row's name changes.
 */
internal fun openRename(
    item: RecordItemState,
    scope: CoroutineScope,
    bookId: MutableLongState,
    dataList: SnapshotStateList<RecordItemState>,
) {
    Uni.showModal(
        title = "修改封账标题",
        content = item.name,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        editable = true,
        placeholderText = "请输入封账标题",
        maxLength = 20
    ) { result ->
        val newName = result.content ?: ""
        if (!result.confirm) return@showModal
        if (newName.trim().isBlank()) {
            Uni.showToast("标题不能为空")
            return@showModal
        }
        scope.launch {
            Uni.showLoading("正在修改...")
            try {
                val res = withContext(Dispatchers.IO) { renameClosedAcct(item, newName, bookId) }
                Uni.hideLoading()
                if (res.responseCode() == 200) {
                    Uni.showSuccessToast("修改成功")
                    updateItem(dataList, item, item.copy(name = newName))
                } else {
                    Uni.showFailToast(res.responseMessage("修改失败"))
                }
            } catch (e: Exception) {
                Uni.hideLoading()
                Uni.showFailToast("网络异常")
            }
        }
    }
}

/**
 * Asks for confirmation with a message that depends on the direction, close or unseal, and calls
 * runStatusRequest only when the user confirms.
 */
private fun confirmStatus(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    item: RecordItemState,
    targetClosed: Boolean
) {
    val content = if (targetClosed) {
        "确定封账吗？\n封账之后账本内成员仅限查看无法修改/删除相应信息。"
    } else {
        "确定解封吗？\n解封之后账本内有权限的成员将可以修改/删除相应信息。"
    }
    Uni.showModal(
        title = "提示",
        content = content,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { res ->
        if (res.confirm) {
            runStatusRequest(scope, bookIdState, list, item, targetClosed)
        }
    }
}

/**
 * Deletes the record and, on success, reloads the whole list through refreshList instead of
 * removing the row locally, so paging restarts from the server's current data. On failure the list
 * is left as it is.
 */
private fun runDeleteRequest(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    requestGenerationState: androidx.compose.runtime.MutableIntState,
    elasticOffsetState: androidx.compose.runtime.MutableState<Float>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    pageIndexState: androidx.compose.runtime.MutableIntState,
    isMoreState: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    dateTypeState: androidx.compose.runtime.MutableState<String>,
    sdateState: androidx.compose.runtime.MutableState<String>,
    edateState: androidx.compose.runtime.MutableState<String>,
    keywordState: androidx.compose.runtime.MutableState<String>,
    item: RecordItemState
) {
    scope.launch {
        Uni.showLoading("正在删除...")
        try {
            val res = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                deleteClosedAcct(item, bookIdState)
            }
            Uni.hideLoading()
            if (res.responseCode() == 200) {
                Uni.showSuccessToast("已删除")
                refreshList(
                    list,
                    scope,
                    requestGenerationState,
                    elasticOffsetState,
                    listState,
                    isLoadingState,
                    pendingRefreshState,
                    bookIdState,
                    pageIndexState,
                    isMoreState,
                    pageSize,
                    dateTypeState,
                    sdateState,
                    edateState,
                    keywordState
                )
            } else {
                Uni.showFailToast(res.responseMessage("删除失败"))
            }
        } catch (e: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常")
        }
    }
}

/**
 * Confirmation step before runDeleteRequest. It passes along all the paging and filter state that
 * refreshList needs after the deletion.
 */
private fun confirmDelete(
    scope: kotlinx.coroutines.CoroutineScope,
    bookIdState: androidx.compose.runtime.MutableLongState,
    list: androidx.compose.runtime.snapshots.SnapshotStateList<RecordItemState>,
    requestGenerationState: androidx.compose.runtime.MutableIntState,
    elasticOffsetState: androidx.compose.runtime.MutableState<Float>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    isLoadingState: androidx.compose.runtime.MutableState<Boolean>,
    pendingRefreshState: androidx.compose.runtime.MutableState<Boolean>,
    pageIndexState: androidx.compose.runtime.MutableIntState,
    isMoreState: androidx.compose.runtime.MutableState<Boolean>,
    pageSize: Int,
    dateTypeState: androidx.compose.runtime.MutableState<String>,
    sdateState: androidx.compose.runtime.MutableState<String>,
    edateState: androidx.compose.runtime.MutableState<String>,
    keywordState: androidx.compose.runtime.MutableState<String>,
    item: RecordItemState
) {
    Uni.showModal(
        title = "提示",
        content = "确定删除吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定"
    ) { res ->
        if (res.confirm) {
            runDeleteRequest(
                scope,
                bookIdState,
                list,
                requestGenerationState,
                elasticOffsetState,
                listState,
                isLoadingState,
                pendingRefreshState,
                pageIndexState,
                isMoreState,
                pageSize,
                dateTypeState,
                sdateState,
                edateState,
                keywordState,
                item
            )
        }
    }
}

/**
 * Adds one full-width coloured spacer of the given height as a single list item.
 */
fun LazyListScope.topSpacerItem(height: Dp, color: Color) {
    item { Spacer(Modifier.fillMaxWidth().height(height).background(color)) }
}

private fun LazyListScope.emptyRecordItem(color: Color) {
    item { EmptyRecord(color) }
}

// Falls back to name and date when the record has no id.
private fun recordItemKey(item: RecordItemState): Any = item.id.ifBlank { "${item.name}_${item.date}" }

private fun LazyListScope.bottomSpacerItem(height: Dp, color: Color) {
    item { Spacer(Modifier.fillMaxWidth().height(-height).background(color)) }
}

private fun scrollToTop(scope: CoroutineScope, state: LazyListState) {
    scope.launch { state.scrollToItem(0) }
}

// Filter panel: keyword search bar, date type switch and the start/end date pickers,
// followed by a grey separator.
@Composable
private fun RecordFilterPanel(
    keyword: String,
    dateType: String,
    sdate: String,
    edate: String,
    redColor: Color,
    textColor: Color,
    lineColor: Color,
    sectionBackground: Color,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    onDateTypeClick: () -> Unit,
    onStartDateClick: () -> Unit,
    onEndDateClick: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .background(sectionBackground)
            .padding(top = 10.dp, bottom = 10.dp)
    ) {
        // Typing updates only the keyword; the list reloads on submit.
        SearchInputBar(
            placeholder = "搜索封账标题",
            text = keyword,
            onTextChange = onKeywordChange,
            onTextSubmit = { onSearch() },
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .align(Alignment.CenterHorizontally)
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, end = 15.dp)
        ) {
            // Tapping this label calls onDateTypeClick, which the page uses to reset the filter.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .height(34.dp)
                    .clickable { onDateTypeClick() }
                    .padding(start = 15.dp, end = 10.dp)
            ) {
                // Shown in red for the creation-date type, matching the picker's
                // highlightedDateType. Autosize shrinks the text from 14 to 9 in 0.5 sp steps to
                // keep it on one line.
                Text(
                    text = dateType,
                    color = if (dateType == "创建日期") redColor else textColor,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = displayService.getFontSize(9f).sp,
                        maxFontSize = displayService.getFontSize(14f).sp,
                        stepSize = 0.5.sp
                    ),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Clip,
                    maxLines = 1
                )
                Image(
                    painter = painterResource(R.drawable.book_down),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .size(10.dp)
                )
            }
            // The two date buttons take equal shares of the remaining width.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.weight(1f)
            ) {
                DateFilterButton(
                    text = sdate,
                    textColor = textColor,
                    lineColor = lineColor,
                    onClick = onStartDateClick,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = "-",
                    color = textColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    modifier = Modifier.padding(horizontal = 3.dp)
                )
                // A blank end date shows the dashed placeholder, so the button keeps its compact
                // style.
                DateFilterButton(
                    text = if (edate.isBlank()) "----/--/--" else edate,
                    textColor = textColor,
                    lineColor = lineColor,
                    onClick = onEndDateClick,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    // Emitted after the panel's Column, so it lands in the caller's layout as a 10 dp grey gap
    // above the list.
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(colorResource(R.color.color_F0F0F0))
    )
}

@Composable
private fun DateFilterButton(
    text: String,      // 左侧显示的日期文本
    textColor: Color,  // 日期文本颜色
    lineColor: Color,  // 按钮边框颜色
    onClick: () -> Unit, // 点击回调
    modifier: Modifier = Modifier // 外部修饰符
) {
    // 按钮容器：背景 + 边框 + 点击事件
    BoxWithConstraints(
        modifier = modifier.height(34.dp)
            .background(
                shape = RoundedCornerShape(4.dp),
                color = colorResource(R.color.color_FFFFFF)
            )
            .border(0.5.dp, lineColor, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center // 内容居中
    ) {
        // 响应式适配参数：宽度不足或日期未选时使用紧凑样式
        val shouldSmall = maxWidth < 112.dp || text == "----/--/--"
        val horizontalPadding = if (shouldSmall) 4.dp else 6.dp
        val arrowSize = 10.dp
        // The placeholder gets size 11, a narrow button 12, and anything else 13. For example, a
        // 100 dp button showing a date uses 12, and a 120 dp one uses 13.
        val textSize = if (text == "----/--/--") 11f else if (shouldSmall) 12f else 13f
        val arrowGap = if (shouldSmall) 3.dp else 5.dp

        // 内容行：日期文本 + 小三角
        Row(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 日期文本（单行，带省略号，避免换行）
            Text(
                text = text,
                color = textColor,
                fontSize = displayService.getFontSize(textSize).sp,
                textAlign = TextAlign.Center,

                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            // 小三角图标
            Image(
                painter = painterResource(id = R.drawable.book_down),
                contentDescription = null,
                modifier = Modifier.padding(start = arrowGap).size(arrowSize)
            )
        }
    }
}

// One record entry: title with rename/delete action, range lines, status button and person/date line.
@Composable
private fun RecordItemView(
    state: RecordItemState,
    redColor: Color,
    textColor: Color,
    secondaryTextColor: Color,
    lightTextColor: Color,
    lineColor: Color,
    pageBackground: Color,
    sectionBackground: Color,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onStatusChange: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(sectionBackground)
                .padding(start = 15.dp, top = 12.5.dp, end = 15.dp, bottom = 15.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes all width left beside the action icon and ends in an ellipsis
                // when too long.
                Text(
                    text = state.name,
                    modifier = Modifier.weight(1f),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Closed records offer rename through the edit icon, while open records offer
                // delete instead. This row therefore shows no delete action while a record is
                // closed.
                if (state.closed) {
                    Box(
                        modifier = Modifier
                            .offset(x = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(onClick = onRename)
                            .padding(5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.edit_name),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            colorFilter = ColorFilter.tint(colorResource(R.color.color_272727)),
                        )
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .offset(x = 5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .clickable(onClick = onDelete)
                            .padding(5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon("\uea7d", 15f, colorResource(R.color.color_272727))
                    }
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(bottom = 15.dp),
                thickness = 0.5.dp,
                color = lineColor,
            )
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    // Each range line appears only when hasValue() returns true for that range.
                    if (state.daily.hasValue()) {
                        RecordRangeLine("日常记账 | 收支日期", state.daily, secondaryTextColor)
                    }
                    if (state.stock.hasValue()) {
                        RecordRangeLine("库存车辆 | 收车日期", state.stock, secondaryTextColor)
                    }
                    if (state.sold.hasValue()) {
                        RecordRangeLine("已售车辆 | 销售日期", state.sold, secondaryTextColor)
                    }
                }
                // Passes the opposite of the current flag, so the button always requests the other
                // state.
                RecordStatusButton(
                    state.closed,
                    redColor,
                    { onStatusChange(!state.closed) },
                )
            }
        }
        // Sits on the page background outside the white card, so it reads as a caption under the
        // card.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(pageBackground)
                .padding(top = 4.dp, end = 15.dp, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The prefix follows the current state: 封账 when closed, 解封 otherwise.
            Text(
                text = "${if (state.closed) "封账" else "解封"}人/日期：${state.personName} ${state.date}",
                modifier = Modifier.fillMaxWidth(),
                color = lightTextColor,
                fontSize = getDisplayService().getFontSize(11f).sp,
                textAlign = TextAlign.End,
            )
        }
    }
}

// This file holds part of the record screen's composables: the item click
// handler, the status button, the date range line and the empty-state view.

// Reports the item's toggled closed state.
private fun toggleClosed(
    onItemClick: (Boolean) -> Unit,
    item: RecordItemState,
) {
    onItemClick(!item.closed)
}

/**
 * The label names the action a tap performs. An open record shows a filled red 封账 button, and a
 * closed record shows an outlined 解封 button with red text.
 */
@Composable
private fun RecordStatusButton(
    closed: Boolean,
    redColor: Color,
    onClick: () -> Unit,
) {
    val boxModifier = Modifier
        .padding(start = 8.dp)  // 8dp的space
        .width(60.dp)
        .height(30.dp)
        .background(
            color = if (closed) Color.Transparent else redColor,
            shape = RoundedCornerShape(15.dp),
        )
        .border(
            width = 1.dp,
            color = redColor,
            shape = RoundedCornerShape(15.dp),
        )
        .clickable(onClick = onClick)

    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(            text = if (closed) "解封" else "封账",
            color = if (closed) redColor else Color.White,
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One line holding the title plus start and end dates. Autosize steps from 12 down to 8 so long
 * ranges shrink instead of wrapping, and anything still too long is clipped.
 */
@Composable
private fun RecordRangeLine(
    title: String,
    range: RecordRange,
    color: Color,
) {
    val fontSize = getDisplayService().getFontSize(12f).sp
    val lineHeight = getDisplayService().getFontSize(13f).sp

    Text(
        text = "$title ${range.sdate} - ${range.edate}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 1.dp),
        color = color,
        autoSize = TextAutoSize.StepBased(
            minFontSize = getDisplayService().getFontSize(8f).sp,
            maxFontSize = fontSize,
            stepSize = 0.5.sp,
        ),
        fontSize = fontSize,
        lineHeight = lineHeight,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun EmptyRecord(placeholderColor: Color) {
    Column(
        modifier = Modifier.fillMaxWidth().height(400.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            modifier = Modifier
                .padding(top = 100.dp)
                .size(125.dp),
            painter = painterResource(R.drawable.no_data),
            contentDescription = null,
            colorFilter = ColorFilter.tint(placeholderColor),
        )

        Text(
            modifier = Modifier.padding(top = 10.dp),
            text = "暂无封账记录",
            color = placeholderColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
    }
}

// Footer shown at the end of the record list: a spinner while loading, an end marker when nothing more is left.
@Composable
private fun LoadMoreFooter(
    visible: Boolean,
    isLoading: Boolean,
    isMore: Boolean,
    textColor: Color
) {
    if (!visible) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.weight(1f))
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = textColor,
                strokeWidth = 2.dp
            )
            Text(
                text = "正在加载...",
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.padding(start = 5.dp)
            )
        } else if (!isMore) {
            Text(
                text = "-- 没有更多了 --",
                color = textColor,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        Spacer(modifier = Modifier.weight(1f))
    }
}

/**
 * Reads bookId from the navigation params and accepts a number or a numeric string. "42" gives 42,
 * while "abc", a missing key or 0 give the invalid state.
 */
private fun Map<String, Any?>.toRecordPageInitialState(): RecordPageInitialState {
    val bookId = readField("bookId").asLong()
    if (bookId <= 0L) {
        return RecordPageInitialState(valid = false)
    }
    return RecordPageInitialState(bookId = bookId)
}

/**
 * Maps one list element to a row. Missing text fields become empty strings and closed becomes
 * false. A missing person becomes an empty map with an empty name, and missing ranges become
 * default RecordRange values.
 */
private fun Map<String, Any?>.toRecordItemState(): RecordItemState {
    val person = readField("person").asRecord() ?: emptyMap()
    return RecordItemState(
        id = readField("id").asText(),
        name = readField("name").asText(),
        closed = readField("closed").asBoolean(),
        date = readField("date").asText(),
        person = person,
        personName = person.readField("name").asText(),
        daily = readField("daily").asRange(),
        stock = readField("stock").asRange(),
        sold = readField("sold").asRange()
    )
}

/**
 * Anything that is not a map, JSONObject or JSON object text gives the default RecordRange.
 */
private fun Any?.asRange(): RecordRange {
    val rangeMap = asRecord() ?: return RecordRange()
    return RecordRange(
        sdate = rangeMap.readField("sdate").asText(),
        edate = rangeMap.readField("edate").asText()
    )
}

/**
 * ISO yyyy-MM-dd text of the last day of the current month in the system default time zone.
 * YearMonth takes care of month lengths and leap years.
 */
private fun currentMonthEnd(): String {
    return YearMonth.from(LocalDate.now()).atEndOfMonth().toString()
}

private fun String.toLocalDateOrNull(): LocalDate? {
    return runCatching { LocalDate.parse(this) }.getOrNull()
}

private fun String.monthEnd(): String {
    val date = toLocalDateOrNull() ?: return this
    return date.withDayOfMonth(date.lengthOfMonth()).toString()
}

// Looks up a field under its plain key, then under the "__" and "__ob_" prefixed keys.
private fun Map<String, Any?>.readField(name: String): Any? {
    // Because the elvis operator also skips keys whose value is null, a null plain value falls
    // through to the prefixed keys.
    return this[name] ?: this["__$name"] ?: this["__ob_$name"]
}

/**
 * Turns a Map, a JSONObject or JSON object text into a Map with String keys, stringifying the keys
 * of a plain Map. Invalid JSON text and any other type give null.
 */
private fun Any?.asRecord(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { "${it.key}" to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * The array counterpart of asRecord. Elements that are not records are dropped, and unparsable
 * text gives an empty list.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    return when (this) {
        is List<*> -> mapNotNull { it.asRecord() }
        is JSONArray -> toRecordList()
        is String -> runCatching { JSONArray(this).toRecordList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Walks the array by index and drops elements that cannot be read as records.
 */
private fun JSONArray.toRecordList(): List<Map<String, Any?>> {
    return (0 until length()).mapNotNull { index ->
        opt(index).asRecord()
    }
}

/**
 * Converts every key and normalises nested values recursively, so callers never handle org.json
 * types.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        opt(key).normalizeJsonValue()
    }
}

/**
 * Array counterpart of toMap, keeping every element, including those normalised to null.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        opt(index).normalizeJsonValue()
    }
}

/**
 * JSONObject.NULL becomes null, so readField's fallbacks and the as* defaults treat it like a
 * missing key.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> toListValue()
        else -> this
    }
}

/**
 * Numbers and booleans become their text, for example 12 gives "12". Maps, lists and null give the
 * default.
 */
private fun Any?.asText(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * Numbers are truncated, so 12.9 gives 12. Strings are trimmed and must hold a whole number: " 42
 * " gives 42, while "12.5" gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> default
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Non-zero numbers are true. A string is true only for true, 1, yes or 已封账 after trimming and
 * lowercasing, so the string "2" is false while the number 2 is true. Any other string gives
 * false, not the default.
 */
private fun Any?.asBoolean(default: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> default
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase().let { it == "true" || it == "1" || it == "yes" || it == "已封账" }
        else -> default
    }
}

/**
 * Uses "code" and falls back to "status" when code is null or not a whole number. {"status":200}
 * and {"code":"200"} both give 200, and with neither key the result is 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asLong(this["status"].asLong()).toInt()
}

/**
 * A missing, null or blank msg gives the caller's default text.
 */
private fun Map<String, Any?>.responseMessage(default: String): String {
    return this["msg"].asText(default).ifBlank { default }
}

private fun String.isIsoDate(): Boolean {
    return runCatching { LocalDate.parse(this) }.isSuccess
}

private val bookManageCloseAcctRecordPageSetIntState: (MutableIntState, Int) -> Unit = { state, value ->
    state.intValue = value
}

private val bookManageCloseAcctRecordPageDisposableEffect: DisposableEffectScope.() -> DisposableEffectResult = {
    onDispose { }
}
