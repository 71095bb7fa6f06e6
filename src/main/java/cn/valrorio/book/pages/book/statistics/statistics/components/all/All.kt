package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.getBookAllBillService
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookService
import java.time.format.DateTimeFormatter

private const val DATE_TYPE_GET_CAR = "收车日期"
private const val END_DATE_FIELD = 1
private const val MUTI_CONTACT_ROUTE = "pages/book/common/muti_contact/muti_contact"
private const val PAGE_SIZE = 20
private const val SEARCH_FILTER_ROUTE = "pages/book/common/search_filter/search_filter"
private const val START_DATE_FIELD = 0

private val allDateTypeOptions = listOf(DATE_TYPE_GET_CAR)
private val allDateTypeConfigList = listOf(DatePickerBothDateTypeConfig(DATE_TYPE_GET_CAR, "yyyy-MM-dd"))
private val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

// Per-book caches of list position, panel state and callback records.
private val allListScrollCache = mutableMapOf<Long, Pair<Int, Int>>()
private val allPanelStateCache = mutableMapOf<Long, AllPanelStateCache>()
private val allCallbackRecords = mutableMapOf<String, Pair<String, String>>()

/**
 * Clears every per-book cache and the service's shared params, so the next panel for any book
 * starts at the top with default filters instead of restoring a prior session.
 */
fun resetAllStatisticsPanelCache() {
    allListScrollCache.clear()
    allPanelStateCache.clear()
    allCallbackRecords.clear()
    getBookAllBillService().resetAllParams()
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CashbookStatisticsAllPanel(
    modifier: Modifier = Modifier,
    bookId: Long = 0L,
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    active: Boolean = true,
    keyboardController: KeyboardCustomController? = null
) {
    val scope = rememberCoroutineScope()

    // A bookId of zero or below means "not given", so the book id held by the book service is used
    // instead. All caches below are keyed by this resolved id.
    val effectiveBookId = remember(bookId){
        if(bookId > 0) {
            bookId
        }else{
            getBookService().bookId
        }
    }


    // Falls back to the top of the list (index 0, offset 0) when this book has no saved position.
    // rememberLazyListState applies these values only when its state is first created.
    val (initialIndex, initialOffset) = remember(effectiveBookId) {
        allListScrollCache[effectiveBookId] ?: (0 to 0)
    }

    // When present, this snapshot seeds the list source, rows, filters, page number and flags
    // below. A returning panel then resumes where it was instead of starting empty.
    val existingCache = remember(effectiveBookId){
        allPanelStateCache[effectiveBookId]
    }

    val density = LocalDensity.current

    val baseFling = ScrollableDefaults.flingBehavior()

    // The cap is set in dp so it scales with the screen. At density 2.0, 3500 dp/s becomes 7000
    // px/s.
    val maxFlingVelocity = with(density) { 3500.dp.toPx() }

    // Limits the fling velocity before handing it to the default fling behavior.
    val cappedFling = remember(baseFling, maxFlingVelocity) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // coerceIn keeps the direction. At density 2.0, -9000 px/s becomes -7000 px/s, and
                // 3000 px/s passes through unchanged.
                val cappedVelocity = initialVelocity.coerceIn(-maxFlingVelocity, maxFlingVelocity)
                return with(baseFling) { performFling(cappedVelocity) }
            }
        }
    }

    // Lays out half a viewport ahead of and behind the visible items. The window is remembered
    // without keys, so it is created once.
    val smartCacheWindow = remember{
        LazyLayoutCacheWindow(0.5f, 0.5f)
    }

    val listState = rememberLazyListState(
        cacheWindow = smartCacheWindow,
        initialFirstVisibleItemIndex = initialIndex,
        initialFirstVisibleItemScrollOffset = initialOffset
    )


    // Reuses the cached source for this book so its loaded pages survive leaving and re-entering
    // the panel. A new source is built only on a cache miss.
    val smoothList = remember(effectiveBookId) {
        existingCache?.smoothList ?: SmoothPagedListDataSource<Bill>(
            20,
            false,
            true,
            ::smoothListLoader
        )
    }

    // The effects below are keyed on Unit or on active. Reading these values through updated state
    // gives them the latest callback and flag without restarting.
    val currentOnNavigate = rememberUpdatedState(onNavigate)

    val currentActive = rememberUpdatedState(active)

    // Each book-keyed state below starts again from the cache, or from defaults, whenever the
    // resolved book id changes.
    val billList = remember(effectiveBookId){ mutableStateOf( existingCache?.billList ?: emptyList()) }
    val summaryData = remember(effectiveBookId){
        mutableStateOf(
            existingCache?.summaryData ?: StatStatisticsSummaryData()
        )
    }
    val condition = remember(effectiveBookId){ mutableStateOf(existingCache?.condition ?: AllCondition()) }
    val allParams = remember(effectiveBookId){
        mutableStateOf(
            existingCache?.param ?: getBookAllBillService().allParams
        )
    }
    val showMore = remember(effectiveBookId){ mutableStateOf(existingCache?.showMore ?: false) }
    val filterPanelMenuPop = remember{ mutableStateOf(false) }
    val isRefreshing = remember{ mutableStateOf(false) }
    val isLoading = remember{ mutableStateOf(false) }
    val lastPage = remember(effectiveBookId){ mutableStateOf(existingCache?.lastPage ?: false) }
    val memberRole = remember(effectiveBookId){ mutableStateOf(existingCache?.memberRole ?: "成员") }
    val initialLoaded = remember(effectiveBookId){ mutableStateOf(existingCache?.initialLoaded ?: false) }
    // Page numbering starts at 1 when nothing is cached.
    val pageNum = remember(effectiveBookId){ mutableIntStateOf(existingCache?.pageNum ?: 1) }
    val showDatePicker = remember { mutableStateOf(false) }
    val dateRangeStart = remember { mutableStateOf("") }
    val dateRangeEnd = remember { mutableStateOf("") }
    // Holds START_DATE_FIELD (0) or END_DATE_FIELD (1) and is passed to the picker as
    // useRangeStart.
    val datePickerField = remember { mutableIntStateOf(0) }

    val currentScreenHeight = LocalConfiguration.current.screenHeightDp
    // The panel height is 20% of the screen height. An 800 dp screen gives 160 dp.
    val maxListWH = (currentScreenHeight * 0.2f).dp

    val paramsForView = allParams.value
    // These values are recomputed only when a new params object is assigned to allParams. Mutating
    // the existing object in place leaves them stale.
    val selectedListState = remember(paramsForView) { buildSelectedList(paramsForView) }

    val filterParamView = remember(paramsForView) {
        toFilterPanelParamView(paramsForView)
    }

    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame.
    val showScrollToTop = remember {
        derivedStateOf { showToTopDerived(listState) }
    }

    // Restarts whenever active toggles, and the previous run is cancelled. Keying on the panel's
    // visibility lets it load data on demand.
    LaunchedEffect(active){
        loadPanelData(
            active = active, effectiveBookId = effectiveBookId,
            initialLoaded = initialLoaded, allParams = allParams,
            memberRole = memberRole, smoothList = smoothList,
            showFilterDialog = filterPanelMenuPop,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            pageNum = pageNum,
            condition = condition, summaryData = summaryData,
            billList = billList, lastPage = lastPage
        )
    }

    // Keyed on Unit, so it is set up once when this panel enters composition and disposed once
    // when it leaves. It reads active through currentActive.
    DisposableEffect(Unit) {
        disposableEffectResult(
            scope = scope,
            currentActive = currentActive,
            allParams = allParams,
            smoothList = smoothList,
            showFilterDialog = filterPanelMenuPop,
            isLoading = isLoading,
            isRefreshing = isRefreshing,
            pageNum = pageNum,
            condition = condition,
            summaryData = summaryData,
            billList = billList,
            lastPage = lastPage,
            effectiveBookId = effectiveBookId,
            listState = listState,
            showMore = showMore,
            memberRole = memberRole,
            initialLoaded = initialLoaded
        )
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        Refresher(
            isRefreshing = isRefreshing.value,
            onRefresh = remember(scope, smoothList, pageNum, allParams, condition, summaryData, billList, lastPage) {{
                refreshPanel(
                    scope = scope,
                    smoothList = smoothList,
                    showFilterDialog = filterPanelMenuPop,
                    isLoading = isLoading,
                    isRefreshing = isRefreshing,
                    pageNum = pageNum,
                    allParams = allParams,
                    condition = condition,
                    summaryData = summaryData,
                    billList = billList,
                    lastPage = lastPage,
                )
            } },
            modifier = Modifier.fillMaxSize()
        ) {
            panelContent(
                smoothList = smoothList,
                listState = listState,
                filterParamView = filterParamView,
                selectedListState = selectedListState,
                scope = scope,
                isRefreshing = isRefreshing,
                cappedFling = cappedFling,
                billList = billList,
                currentOnNavigate = currentOnNavigate,
                showMore = showMore,
                filterPanelMenuPop = filterPanelMenuPop,
                panelHeight = maxListWH,
                controller = keyboardController,
                allCallbackRecords = allCallbackRecords,
                effectiveBookId = effectiveBookId,
                allParams = allParams,
                pageNum = pageNum,
                lastPage = lastPage,
                condition = condition,
                summaryData = summaryData,
                dateRangeStart = dateRangeStart,
                dateRangeEnd = dateRangeEnd,
                datePickerField = datePickerField,
                showDatePicker = showDatePicker,
                isLoading = isLoading,
                memberRole = memberRole
            )
        }

        // The button is hidden while the list is empty, even if the scroll state alone would show
        // it.
        if (showScrollToTop.value && billList.value.isNotEmpty()) {
            Image(
                painter = painterResource(id = R.drawable.totop),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(start = 0.dp, top = 0.dp, end = 16.dp, bottom = 80.dp)
                    .size(45.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_FFFFFF))
                    .clickable(onClick = remember(scope, listState) { { scrollToTop(scope, listState) } }),
                contentScale = ContentScale.Fit
            )
        }

        if (showDatePicker.value) {
            val startText = dateRangeStart.value
            val endText = dateRangeEnd.value
            // The year is read at composition time. Picker years then run up to one past the
            // current year.
            val currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
            val supposeMaxYear = currentYear + 1
            val datePickerField = datePickerField.value
            DatePickerBoth(
                dateTypeOptions = allDateTypeOptions,
                dateTypeConfigList = allDateTypeConfigList,
                selectedDateType = DATE_TYPE_GET_CAR,
                defaultOpenDateType = 1999,
                currentMaxDateOpenYear = supposeMaxYear,
                startDate = startText,
                endDate = endText,
                useRangeStart = datePickerField,
                singleDate = false,
                onDateChange = remember(allParams, scope, smoothList, pageNum, condition, summaryData, billList, lastPage) {
                    dateChangedHandler(
                        scope = scope,
                        showDatePicker = showDatePicker,
                        allParams = allParams,
                        smoothList = smoothList,
                        showFilterDialog = filterPanelMenuPop,
                        isLoading = isLoading,
                        isRefreshing = isRefreshing,
                        pageNum = pageNum,
                        condition = condition,
                        summaryData = summaryData,
                        billList = billList,
                        lastPage = lastPage
                    )
                },
                onDismiss = remember { { dismissDatePicker(showDatePicker) } }
            )
        }

    }

}
