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
import cn.valrorio.common.utils.Uni
import java.time.LocalDate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

private const val CREATE_ROUTE = "pages/book/manage/close_acct/create/create"

private const val DEFAULT_START_DATE = "----/--/--"

private const val DEFAULT_END_DATE = "----/--/--"

private const val START_DATE_FIELD = 0

private const val END_DATE_FIELD = 1

private val CLOSE_ACCT_DATE_TYPE_OPTIONS = listOf("封账日期", "创建日期")

@Composable
fun BookManageCloseAcctRecordPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Invalid params show a toast and close the page. The early return skips all later state and
    // effects for that composition.
    val initialState = remember(params) { toRecordPageInitialState(params) }
    if (!initialState.valid) {
        LaunchedEffect(params) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
        return
    }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    val maxElasticOffsetPx = with(density) { 90.dp.toPx() }
    val elasticOffsetPx = remember { mutableStateOf(0f) }
    // The raw offset jumps and this spring eases it, so the items glide back rather than snap.
    val elasticOffset by animateFloatAsState(
        targetValue = elasticOffsetPx.value,
        animationSpec = spring(),
        label = "CloseAcctRecordElasticOffset"
    )
    val elasticOffsetDp = with(density) { elasticOffset.toDp() }
    // Keyed on the list state and the px cap, so a density change rebuilds the connection with the
    // new bound.
    val scrollConnection = remember(listState, maxElasticOffsetPx) {
        object : NestedScrollConnection {
            /**
             * Only drags may shrink the stretch; flings and an unstretched list pass through
             * untouched.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || elasticOffsetPx.value == 0f) return Offset.Zero
                // Only consume scroll that pulls the elastic offset back towards zero
                val shrinking =
                    (elasticOffsetPx.value > 0f && available.y < 0f) ||
                            (elasticOffsetPx.value < 0f && available.y > 0f)
                if (!shrinking) return Offset.Zero
                // Capped at the current offset so the offset never crosses zero. Example: offset
                // 30px with a -50px drag consumes -30px, leaving the offset at 0 and -20px for the
                // list.
                val consumed = if (elasticOffsetPx.value > 0f) {
                    available.y.coerceAtLeast(-elasticOffsetPx.value)
                } else {
                    available.y.coerceAtMost(-elasticOffsetPx.value)
                }
                // The coerceIn keeps the same ±90dp bound that onPostScroll uses.
                elasticOffsetPx.value = (elasticOffsetPx.value + consumed)
                    .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                return Offset(0f, consumed)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dragY = available.y
                // Stretch only past an edge the list can't scroll beyond: down at the top, up at
                // the bottom.
                val shouldElastic =
                    (!listState.canScrollBackward && dragY > 0) ||
                            (!listState.canScrollForward && dragY < 0)
                if (!shouldElastic) return Offset.Zero
                // A damping of 0.45 makes the pull feel heavy. Example: a 100px drag adds 45px,
                // capped at 90dp converted to px.
                val next = (elasticOffsetPx.value + dragY * 0.45f)
                    .coerceIn(-maxElasticOffsetPx, maxElasticOffsetPx)
                elasticOffsetPx.value = next
                // The whole drag is reported as consumed even when the cap clipped it, so outer
                // scroll parents never see it.
                return Offset(0f, dragY)
            }

            /**
             * While stretched, the release snaps the offset back and swallows all vertical
             * velocity, so the list does not fling during the spring-back.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (elasticOffsetPx.value == 0f) return Velocity.Zero
                elasticOffsetPx.value = 0f
                return Velocity(0f, available.y)
            }

            /**
             * This resets the offset after every fling, even one this connection didn't start.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                elasticOffsetPx.value = 0f
                return Velocity.Zero
            }
        }
    }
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
    val dateType = remember { mutableStateOf("封账日期") }
    // The start date opens unset and the end date opens at the current month's end.
    val sdate = remember { mutableStateOf(DEFAULT_START_DATE) }
    val edate = remember { mutableStateOf(currentMonthEnd()) }
    val keywords = remember { mutableStateOf("") }
    val pageIndex = remember { mutableIntStateOf(1) }
    val isLoading = remember { mutableStateOf(false) }
    val pendingRefresh = remember { mutableStateOf(false) }
    val requestGeneration = remember { mutableIntStateOf(0) }
    val isMore = remember { mutableStateOf(true) }
    val showGoTop = remember { mutableStateOf(false) }
    val dataList = remember { mutableStateListOf<RecordItemState>() }
    val showDatePicker = remember { mutableStateOf(false) }
    val pickerDateType = remember { mutableStateOf("封账日期") }
    val pickerSdate = remember { mutableStateOf("") }
    val pickerEdate = remember { mutableStateOf("") }
    val pickerField = remember { mutableIntStateOf(0) }
    val pageSize = 10
    // When params change, the end date goes back to the current month end before the first page is
    // fetched.
    LaunchedEffect(params) {
        edate.value = currentMonthEnd()
        refreshList(
            dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
            bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
        )
    }
    LaunchedEffect(listState) {
        // The go-to-top button shows once the first row has scrolled out of view.
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { firstVisibleItemIndex ->
                showGoTop.value = firstVisibleItemIndex > 0
            }
    }
    // isMore, isLoading and the list size are keys so the flow restarts after each load. Otherwise
    // the distinct (last, total) pair may not re-emit while the last item stays on screen, and no
    // further page would load.
    LaunchedEffect(listState, isMore.value, isLoading.value, dataList.size) {
        snapshotFlow {
            // An empty layout reports index 0; the dataList.isNotEmpty() check keeps that from
            // starting a load.
            val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            lastVisibleIndex to listState.layoutInfo.totalItemsCount
        }
            .distinctUntilChanged()
            .collect { (lastVisibleIndex, totalItemsCount) ->
                // Load the next page once the last item becomes visible
                if (dataList.isNotEmpty() && isMore.value && !isLoading.value &&
                    lastVisibleIndex >= totalItemsCount - 1
                ) {
                    loadList(
                        dataList, isMore, isLoading, scope, pendingRefresh, bookId, pageIndex, pageSize,
                        dateType, sdate, edate, keywords, requestGeneration, listState
                    )
                }
            }
    }
    DisposableEffect(Unit) {
        onDispose { }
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
            NavBar(
                title = "封账记录",
                rightText = "新建封账",
                rightTextColor = themeColor,
                rightTextSize = 16,
                rightTextFontWeight = FontWeight.Bold,
                onBack = onBack,
                onRightClick = { onNavigate(CREATE_ROUTE, mapOf("bookId" to bookId.longValue)) }
            )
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
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                {
                    // Reset restores the first date type and clears keywords; sdate and edate keep
                    // their current values.
                    dateType.value = CLOSE_ACCT_DATE_TYPE_OPTIONS[0]
                    pickerDateType.value = CLOSE_ACCT_DATE_TYPE_OPTIONS[0]
                    keywords.value = ""
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                {
                    // The picker works on copies of the filter, so editing it changes nothing
                    // until confirm or a type change.
                    pickerDateType.value = dateType.value
                    pickerSdate.value = sdate.value
                    pickerEdate.value = edate.value
                    // The field value decides which date the picker opens on.
                    pickerField.intValue = START_DATE_FIELD
                    showDatePicker.value = true
                },
                {
                    pickerDateType.value = dateType.value
                    pickerSdate.value = sdate.value
                    pickerEdate.value = edate.value
                    pickerField.intValue = END_DATE_FIELD
                    showDatePicker.value = true
                }
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(bgColor)
                    .nestedScroll(scrollConnection),
                state = listState
            ) {
                // Each row is offset on its own, and the list bounds stay put while the content
                // stretches.
                items(dataList.size) { i ->
                    Box(modifier = Modifier.offset(y = elasticOffsetDp)) {
                        RecordItemView(
                            dataList[i],
                            whiteColor,
                            borderColor,
                            themeColor,
                            textColor,
                            hintColor,
                            dividerColor,
                            bgColor
                        )
                    }
                }
            }
        }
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
        // A type change is applied and refetched at once, without waiting for confirm. Only
        // onDismiss hides the picker.
        if (showDatePicker.value) {
            DatePickerBoth(
                list = CLOSE_ACCT_DATE_TYPE_OPTIONS,
                title = pickerDateType.value,
                year = 1999,
                yearEnd = LocalDate.now().year + 1,
                startDate = pickerSdate.value,
                endDate = pickerEdate.value,
                currentField = pickerField.intValue,
                singleMode = false,
                createDateType = "创建日期",
                themeColor = themeColor,
                fontWeight = FontWeight.Bold,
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
                onTypeChange = { type ->
                    pickerDateType.value = type
                    dateType.value = type
                    refreshList(
                        dataList, scope, requestGeneration, elasticOffsetPx, listState, isLoading, pendingRefresh,
                        bookId, pageIndex, isMore, pageSize, dateType, sdate, edate, keywords
                    )
                },
                onDismiss = { showDatePicker.value = false }
            )
        }
    }
}
