/*
 * Builds the daily-bill search page: a filter header (sale type, payee/payer, item, keyword, date
 * range), a totals row, and a paged bill list with pull-to-refresh, load-more and a back-to-top
 * button. The page composable creates every piece of state as a remembered holder and hands the
 * holders to free helper functions, which read and write them directly. Filters always go through
 * bookDailyBillService: updateParams patches the service's dailyParams, then syncParams copies
 * them back into the holders, and loadFirstPage or loadMore queries the service with those params.
 * Before opening a child page, navigateChild stores a snapshot in PageReturnStateStore and raises
 * a pending flag, so the page can rebuild its list and scroll position on return. exitPage writes
 * the filters saved at entry back into the service before going back.
 */
package cn.valrorio.book.pages.book.daily.search

import androidx.compose.runtime.Composable
import cn.valrorio.common.utils.Logger
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.DailyStatisticsData
import cn.valrorio.book.services.getBookDailyBillService
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.models.DailyItemData
import cn.valrorio.common.services.bookService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import java.util.Date
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.book.services.bookDailyBillService
import cn.valrorio.common.models.DailyFilterParams
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import cn.valrorio.common.models.DailyPersonFilterRef
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import androidx.compose.foundation.clickable
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.LoadMore
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import cn.valrorio.common.services.displayService
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.services.BookDailyBillService
import cn.valrorio.common.models.ApprovalInfo
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import cn.valrorio.book.pages.home.components.DailyItem
import cn.valrorio.common.components.SearchInputBar

// Entry point of the daily search page; forwards to the page with the default modifier.
@Composable
fun Search(
    map: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CashbookDailySearchSearchPage(
        params = map,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

private val dailySearchLogger = Logger("DailySearchPage")

/**
 * Pairs display text with a value for each filter field. The start date defaults to
 * DATE_ALL_START, the placeholder the page treats as "no start limit".
 */
private data class DailySearchCriteria(
    val typeText: String = "",
    val typeValue: String? = null,
    val channelText: String = "",
    val channelValue: String? = null,
    val financeType: String = "",
    val titleText: String = "",
    val contactText: String = "",
    val contactValue: String? = null,
    val remarkText: String = "",
    val dateText: String = "",
    val dateStart: String? = DATE_ALL_START,
    val dateEnd: String? = null,
)

/**
 * Carries the book id, an optional contact and an optional date range as nullable strings, except
 * for the book id, which is required.
 */
private data class DailySearchNavigationArgs(
    val bookId: String,
    val contactId: String?,
    val contactName: String?,
    val startDate: String?,
    val endDate: String?,
)

/**
 * Fixed test tag strings, one for each filter field of the search header.
 */
private object DailySearchTestTags {
    const val DATE = "daily-search-date"
    const val TYPE = "daily-search-type"
    const val CHANNEL = "daily-search-channel"
    const val TITLE = "daily-search-title"
    const val CONTACT = "daily-search-contact"
    const val REMARK = "daily-search-remark"
}

private const val DAILY_CREATE_ROUTE = "pages/book/daily/create/create"
/**
 * Start date placeholder meaning "no lower bound". The header shows it as DATE_DISPLAY_EMPTY, and
 * the date picker treats it as unset.
 */
private const val DATE_ALL_START = "1945-10-01"
private const val DATE_DISPLAY_EMPTY = "----/--/--"
/**
 * Rows requested per page by both loadFirstPage and loadMore. A returned page with fewer rows ends
 * paging.
 */
private const val PAGE_SIZE = 20
private const val ROUTE_SEARCH_SELECTOR = "pages/book/common/search_selector/search_selector"
private const val ROUTE_SELECTOR_CONTACT = "pages/book/common/selector_contact/selector_contact"
/**
 * Parses bill createTime strings for sorting, using the device's default locale.
 */
private val dailySearchTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/**
 * Owns all page state. When PageReturnStateStore holds a snapshot under returnStateKey, every
 * holder starts from that snapshot and no route setup runs. Otherwise the holders start from a
 * copy of the service's current dailyParams and empty lists, and the first LaunchedEffect applies
 * the route params and loads page 1.
 */
@Composable
fun CashbookDailySearchSearchPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // Keeps the latest onNavigate, so helpers launched earlier still call the current callback
    // when they navigate.
    val navigate = rememberUpdatedState(onNavigate)
    val controller = remember { LabelPickerController() }
    // The same book and the same route params give the same key. Coming back from a child page
    // therefore finds the snapshot that was stored before leaving, and the two callback ids derive
    // from this key.
    val returnStateKey = remember(params) { "daily-search|${bookService.getBookId()}|${params.hashCode()}" }
    val restoredSnapshot =
        remember(returnStateKey) {
            // A non-null result means the page is coming back from a child page. The cast to
            // DailySearchReturnSnapshot? fails if a value of another type is stored under this
            // key.
            PageReturnStateStore.take(returnStateKey) as DailySearchReturnSnapshot?
        }
    val personCallbackId = remember(returnStateKey) { "$returnStateKey|person" }
    val itemCallbackId = remember(returnStateKey) { "$returnStateKey|item" }
    // Restores the first visible item and its pixel offset, so the list reopens where the user
    // left it.
    val listState =
        rememberLazyListState(
            initialFirstVisibleItemIndex = restoredSnapshot?.listIndex ?: 0,
            initialFirstVisibleItemScrollOffset = restoredSnapshot?.listOffset ?: 0
        )
    val backupParams =
        remember(returnStateKey) {
            // Filters as they were when the search was entered, taken from the snapshot when
            // restoring. exitPage writes these back into the service, so the caller gets its own
            // filters back.
            restoredSnapshot?.backupParams ?: getBookDailyBillService().dailyParams.copySearchValue()
        }
    // navigateChild sets this to true and exitPage sets it to false. onDispose reads it to decide
    // between storing a snapshot and dropping the callbacks.
    val childNavigationPending = remember { mutableStateOf(false) }
    // Stays 0 until applyRouteParams sets it from bookService. It is sent to the selector pages as
    // "bookId".
    val bookId = remember { mutableStateOf(restoredSnapshot?.currentBookId ?: 0L) }
    val queryParams =
        remember {
            mutableStateOf(
                restoredSnapshot?.queryParams ?: getBookDailyBillService().dailyParams.copySearchValue()
            )
        }
    val searchText = remember { mutableStateOf(restoredSnapshot?.searchText ?: "") }
    val selectedList =
        remember {
            mutableStateOf<List<SearchDailySelectedTag>>(restoredSnapshot?.selectedList ?: emptyList())
        }
    val statisticsData =
        remember {
            mutableStateOf(
                restoredSnapshot?.statisticsData ?: DailyStatisticsData()
            )
        }
    val billList =
        remember {
            mutableStateOf<List<DailyItemData>>(restoredSnapshot?.billList ?: emptyList())
        }
    val loading = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val lastPage = remember { mutableStateOf(restoredSnapshot?.lastPage ?: false) }
    // Last page number loaded. loadFirstPage resets it to 1, and loadMore advances it only after a
    // fetch succeeds.
    val pageNum = remember { mutableIntStateOf(restoredSnapshot?.pageNum ?: 1) }
    // Follows lastPage after each successful load and is reset to false when the first load fails.
    // It picks which end-of-list text the footer shows.
    val noMoreInDate = remember { mutableStateOf(restoredSnapshot?.noMoreInDate ?: false) }
    // 当前打开的日期选择字段，为 null 时不显示日期选择器。
    val datePickerField = remember { mutableStateOf<DateField?>(null) }
    // syncParams increments this on every filter sync. It is part of each row key, so a new search
    // never reuses row keys from the old one.
    val requestVersion = remember { mutableIntStateOf(0) }
    // Becomes true as soon as the header item (index 0) has scrolled out as the first visible
    // item.
    val showBackToTop = remember { derivedStateOf { listState.firstVisibleItemIndex > 0 } }
    // 根据滚动位置判断是否加载下一页。
    val shouldLoadMore =
        remember {
            derivedStateOf {
                val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Example: header, 20 bills and footer make 22 items, so a load triggers once the
                // last visible index reaches 19. Before the first layout the index falls back to
                // -1, and an empty bill list never triggers.
                billList.value.isNotEmpty() && lastVisibleIndex >= listState.layoutInfo.totalItemsCount - 3
            }
        }
    // 首次进入时应用路由参数；从子页面返回时还原筛选并处理回传结果。
    LaunchedEffect(params) {
        if (restoredSnapshot == null) {
            applyRouteParams(params, bookId, queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate)
        } else {
            // The service gets this page's filters back before syncParams reads them, because
            // syncParams always copies from the service rather than from the snapshot.
            getBookDailyBillService().restoreSearchParams(queryParams.value)
            syncParams(queryParams, searchText, selectedList, requestVersion)
            // A payee/payer result left by the contact selector is applied here, which updates the
            // filter and reloads with a dialog.
            EventUtil.consumeSticky(personCallbackId)?.let { result ->
                cashbookDailySearchSearchPageApplyPersonSelection(queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, result)
            }
            EventUtil.consumeSticky(itemCallbackId)?.let { result ->
                cashbookDailySearchSearchPageApplyItemSelection(queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, result)
            }
            // A pending "daily.bills.reload" event reloads page 1 with the restored filters.
            // Without one, the list from the snapshot is shown as it was.
            if (EventUtil.consumeSticky("daily.bills.reload") != null) {
                loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, requestVersion, billList, statisticsData, lastPage, noMoreInDate)
            }
        }
    }
    // Runs each time the derived flag changes value, but only acts when it turns true. loadMore's
    // own guards stop a second request while one is in flight.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) {
            loadMore(scope, loading, refreshing, loadingMore, lastPage, pageNum, billList, noMoreInDate)
        }
    }
    // 可见末项或列表总数变化时重新评估是否加载更多。
    LaunchedEffect(listState) {
        // Covers the case where shouldLoadMore stays true across layouts, for example after a
        // short page is appended and the end is still in view. Only distinct (last visible index,
        // total count) pairs are collected.
        snapshotFlow {
            Pair(
                listState.layoutInfo.visibleItemsInfo
                    .lastOrNull()
                    ?.index,
                listState.layoutInfo.totalItemsCount
            )
        }.distinctUntilChanged().collectLatest {
            if (shouldLoadMore.value) {
                loadMore(scope, loading, refreshing, loadingMore, lastPage, pageNum, billList, noMoreInDate)
            }
        }
    }
    // 跳到子页面时保存列表与筛选状态，返回时据此还原。
    DisposableEffect(Unit) {
        onDispose {
            if (childNavigationPending.value) {
                // Runs when the page leaves composition after navigateChild. The snapshot keeps
                // filters, results, paging flags and scroll position under returnStateKey for the
                // restore path above.
                PageReturnStateStore.put(
                    returnStateKey,
                    DailySearchReturnSnapshot(
                        backupParams = backupParams,
                        currentBookId = bookId.value,
                        queryParams = queryParams.value,
                        searchText = searchText.value,
                        selectedList = selectedList.value,
                        statisticsData = statisticsData.value,
                        billList = billList.value,
                        lastPage = lastPage.value,
                        pageNum = pageNum.intValue,
                        noMoreInDate = noMoreInDate.value,
                        listIndex = listState.firstVisibleItemIndex,
                        listOffset = listState.firstVisibleItemScrollOffset,
                    )
                )
            } else {
                // The page is closing for good, so pending results and listeners under both
                // callback ids are cleared.
                EventUtil.consumeSticky(personCallbackId)
                EventUtil.consumeSticky(itemCallbackId)
                EventUtil.off(personCallbackId)
                EventUtil.off(itemCallbackId)
            }
        }
    }
    Box(
        modifier =
            modifier
                .customKeyboardPan()
                .fillMaxSize()
                .background(colorResource(id = R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Back goes through exitPage, which clears the pending flag, drops the snapshot and
            // restores backupParams before calling onBack.
            NavBar(
                title = "查找账单",
                showBack = true,
                onBackClick = {
                    exitPage(returnStateKey, backupParams, onBack, childNavigationPending)
                }
            )
            // Uses the default LoadMode.NORMAL, so loadFirstPage does not set refreshing to true
            // itself, though its finally block still sets it to false.
            val refreshAndLoadMore = {
                loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, requestVersion, billList, statisticsData, lastPage, noMoreInDate)
            }
            Refresher(
                refreshing = refreshing.value,
                onRefresh = refreshAndLoadMore,
                modifier =
                    Modifier
                        .weight(1f)
                        .background(colorResource(id = R.color.color_F0F0F0))
            ) {
                DailySearchResultList(
                    listState = listState,
                    controller = controller,
                    scope = scope,
                    personCallbackId = personCallbackId,
                    returnStateKey = returnStateKey,
                    backupParams = backupParams,
                    navigate = navigate,
                    itemCallbackId = itemCallbackId,
                    requestVersion = requestVersion,
                    statisticsData = statisticsData,
                    queryParams = queryParams,
                    searchText = searchText,
                    selectedList = selectedList,
                    loading = loading,
                    loadingMore = loadingMore,
                    refreshing = refreshing,
                    pageNum = pageNum,
                    billList = billList,
                    lastPage = lastPage,
                    noMoreInDate = noMoreInDate,
                    bookId = bookId,
                    childNavigationPending = childNavigationPending,
                    datePickerField = datePickerField,
                    showBackToTop = showBackToTop,
                )
            }
        }
        // The picker is shown only while datePickerField names a field. Closing it by confirm,
        // cancel or hide sets the field back to null.
        val field = datePickerField.value
        if (field != null) {
            val isStart = field == DateField.START
            val current = queryParams.value
            // 起始日期为占位值 1945-10-01 时视为未设置。
            val dateValue =
                if (isStart) current.startDate.takeUnless { it == "1945-10-01" } ?: "" else current.endDate
            // Years run from 1999 through next year. With no stored date, the picker opens on
            // today's date.
            DatePickerSingle(
                startYear = 1999,
                endYear = currentYear() + 1,
                value = dateValue.ifBlank { DateUtils.formatDate(Date()) },
                onConfirm = { result ->
                    datePickerField.value = null
                    updateParams(
                        queryParams,
                        searchText,
                        selectedList,
                        requestVersion,
                        mapOf((if (isStart) "startDate" else "endDate") to result.date)
                    )
                    loadFirstPage(scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText, selectedList, requestVersion, billList, statisticsData, lastPage, noMoreInDate)
                },
                onCancel = { datePickerField.value = null },
                onHide = { datePickerField.value = null }
            )
        }
        // Hosts the sheet that cashbookDailySearchSearchPageOnSaleTypePick opens through the
        // shared controller.
        LabelPicker(
            controller = controller,
        )
    }
}


/**
 * The get/set helpers from here to setBookId each read or write one holder's value and do nothing
 * else.
 */
internal fun isPageOpened(state: MutableState<Boolean>): Boolean = state.value

private fun setPageOpened(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getSavedTime(state: MutableState<Long>): Long = state.value

private fun setSavedTime(state: MutableState<Long>, value: Long) {
  state.value = value
}

internal fun getQueryParams(state: MutableState<DailyFilterParams>): DailyFilterParams = state.value

private fun getSearchText(state: MutableState<String>): String = state.value

private fun getSelectedList(state: MutableState<List<SearchDailySelectedTag>>): List<SearchDailySelectedTag> =
  state.value

private fun getStatisticsData(state: MutableState<DailyStatisticsData>): DailyStatisticsData = state.value

private fun getBillList(state: MutableState<List<DailyItemData>>): List<DailyItemData> = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isLoadingMore(state: MutableState<Boolean>): Boolean = state.value

private fun setLoadingMore(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun isLastPage(state: MutableState<Boolean>): Boolean = state.value

private fun setLastPage(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getPageNum(state: MutableIntState): Int = state.intValue

private fun isNoMoreInDate(state: MutableState<Boolean>): Boolean = state.value

private fun setNoMoreInDate(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun getDateField(state: MutableState<DateField>): DateField = state.value

private fun getRefreshToken(state: MutableIntState): Int = state.intValue

private fun setQueryParams(state: MutableState<DailyFilterParams>, value: DailyFilterParams) { state.value = value }

private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }

private fun setSelectedList(state: MutableState<List<SearchDailySelectedTag>>, value: List<SearchDailySelectedTag>) { state.value = value }

private fun setStatisticsData(state: MutableState<DailyStatisticsData>, value: DailyStatisticsData) { state.value = value }

private fun setBillList(state: MutableState<List<DailyItemData>>, value: List<DailyItemData>) { state.value = value }

private fun setRefreshToken(state: MutableIntState, value: Int) { state.intValue = value }

private fun setPageNum(state: MutableIntState, value: Int) { state.intValue = value }

private fun setBookId(state: MutableState<Long>, value: Long) { state.value = value }

/**
 * True once the first item is scrolled past, or is at least 100 pixels up. For example, item 0
 * with an offset of 120 counts as scrolled.
 */
internal fun isListScrolled(listState: LazyListState): Boolean {
  return listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset >= 100
}

/**
 * Needs a visible item to proceed and fires within the last two items. Example: with 22 items, the
 * last visible index must be at least 20.
 */
internal fun shouldLoadMore(
  listState: LazyListState,
  billList: MutableState<List<DailyItemData>>,
): Boolean {
  val layoutInfo = listState.layoutInfo
  val lastVisibleItemIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
  return getBillList(billList).isNotEmpty() && lastVisibleItemIndex >= layoutInfo.totalItemsCount - 2
}

/**
 * Stores a snapshot under returnStateKey. Filters get a deep copy through copySearchValue, and the
 * tag and bill lists are copied with toList, so later changes to the holders' lists do not alter
 * the stored snapshot.
 */
internal fun saveReturnState(
  returnStateKey: String,
  params: DailyFilterParams,
  listState: LazyListState,
  savedTime: MutableState<Long>,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  statisticsData: MutableState<DailyStatisticsData>,
  billList: MutableState<List<DailyItemData>>,
  lastPage: MutableState<Boolean>,
  pageNum: MutableIntState,
  noMoreInDate: MutableState<Boolean>,
) {
  PageReturnStateStore.put(
    returnStateKey,
    DailySearchReturnSnapshot(
      params.copySearchValue(),
      getSavedTime(savedTime),
      getQueryParams(queryParams).copySearchValue(),
      getSearchText(searchText),
      getSelectedList(selectedList).toList(),
      getStatisticsData(statisticsData),
      getBillList(billList).toList(),
      isLastPage(lastPage),
      getPageNum(pageNum),
      isNoMoreInDate(noMoreInDate),
      listState.firstVisibleItemIndex,
      listState.firstVisibleItemScrollOffset,
    )
  )
}

/**
 * The order matters. The snapshot is stored and the pending flag raised before navigate is called,
 * so a dispose caused by navigating keeps the state and does not drop the callbacks.
 */
private fun navigateChild(
  returnStateKey: String,
  params: DailyFilterParams,
  listState: LazyListState,
  savedTime: MutableState<Long>,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  statisticsData: MutableState<DailyStatisticsData>,
  billList: MutableState<List<DailyItemData>>,
  lastPage: MutableState<Boolean>,
  pageNum: MutableIntState,
  noMoreInDate: MutableState<Boolean>,
  pageOpened: MutableState<Boolean>,
  navigate: State<(String, Map<String, Any>) -> Unit>,
  pageName: String,
  params2: Map<String, Any>,
) {
  saveReturnState(
    returnStateKey = returnStateKey,
    params = params,
    listState = listState,
    savedTime = savedTime,
    queryParams = queryParams,
    searchText = searchText,
    selectedList = selectedList,
    statisticsData = statisticsData,
    billList = billList,
    lastPage = lastPage,
    pageNum = pageNum,
    noMoreInDate = noMoreInDate,
  )
  setPageOpened(pageOpened, true)
  navigate.value(pageName, params2)
}

/**
 * The service params are restored before backToPage, so the previous page reads its own filters
 * and not the search ones.
 */
private fun exitPage(
  returnStateKey: String,
  params: DailyFilterParams,
  backToPage: () -> Unit,
  pageOpened: MutableState<Boolean>,
) {
  setPageOpened(pageOpened, false)
  PageReturnStateStore.remove(returnStateKey)
  bookDailyBillService.restoreSearchParams(params)
  backToPage.invoke()
}

/**
 * The service's dailyParams is the single source of filters. This copies them into the query
 * holder, refills the keyword and tag row from them, and bumps the row-key token.
 */
private fun syncParams(
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
) {
  val dailyParams = bookDailyBillService.dailyParams.copySearchValue()
  setQueryParams(queryParams, dailyParams)
  setSearchText(searchText, dailyParams.searchVal)
  setSelectedList(selectedList, buildSearchSelectedList(dailyParams))
  setRefreshToken(refreshToken, getRefreshToken(refreshToken) + 1)
}

/**
 * Writes a partial patch such as mapOf("saleType" to "支出") into the service, then pulls the full
 * result back through syncParams, so the holders always match the service.
 */
private fun updateParams(
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
  updates: Map<String, Any>,
) {
  bookDailyBillService.updateDailyParams(updates)
  syncParams(queryParams, searchText, selectedList, refreshToken)
}

/**
 * Restarts the result list from page 1 using the service's current params, so callers must update
 * the params first. The mode decides the busy indicator: REFRESH drives the refresher, and DIALOG
 * shows the Uni loading dialog.
 */
private fun loadFirstPage(
  scope: CoroutineScope,
  isDialogLoading: MutableState<Boolean>,
  isLoadMore: MutableState<Boolean>,
  isRefresh: MutableState<Boolean>,
  pageNum: MutableIntState,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
  billList: MutableState<List<DailyItemData>>,
  statisticsData: MutableState<DailyStatisticsData>,
  lastPage: MutableState<Boolean>,
  noMoreInDate: MutableState<Boolean>,
  type: LoadMode = LoadMode.NORMAL,
) {
  // Only one first-page or load-more request runs at a time. A REFRESH that arrives during one
  // still clears the refresher spinner so it does not hang.
  if (isLoading(isDialogLoading) || isLoadingMore(isLoadMore)) {
    if (type == LoadMode.REFRESH) {
      setRefreshing(isRefresh, false)
    }
    return
  }
  setLoading(isDialogLoading, true)
  if (type === LoadMode.REFRESH) {
    setRefreshing(isRefresh, true)
  }
  if (type === LoadMode.DIALOG) {
    Uni.showLoading()
  }

  scope.launch {
    try {
      // Page 1 is recorded both locally and in the service's pageIndex before the fetch, so the
      // service query starts from the first page.
      setPageNum(pageNum, 1)
      updateParams(queryParams, searchText, selectedList, refreshToken, mapOf("pageIndex" to 1))
      // The list and the totals are fetched one after the other on the IO dispatcher with the same
      // params, and both land in state together.
      val result = withContext(Dispatchers.IO) {
        val pagedResult = bookDailyBillService.getDailyList(1, PAGE_SIZE)
        val stats = bookDailyBillService.getDailyStatistics()
        pagedResult to stats
      }
      setBillList(billList, result.first.list.sortDailySearchBills())
      setStatisticsData(statisticsData, result.second)
      // A page shorter than 20 items means there is nothing more to load.
      setLastPage(lastPage, result.first.lastPage || result.first.list.size < PAGE_SIZE)
      // noMoreInDate takes the same value as lastPage. Example: 13 rows with lastPage false from
      // the service gives true for both.
      setNoMoreInDate(noMoreInDate, isLastPage(lastPage))
    } catch (error: Exception) {
      // On failure the page shows an empty list with zero totals and stops paging until the next
      // first-page load.
      dailySearchLogger.error("[DailySearchPage] loadFirstPage error", error.message)
      setBillList(billList, emptyList())
      setStatisticsData(statisticsData, DailyStatisticsData())
      setLastPage(lastPage, true)
      setNoMoreInDate(noMoreInDate, false)
    } finally {
      // All three busy flags are cleared whatever the outcome, including loadingMore, so a stale
      // load-more flag cannot block later loads.
      setLoading(isDialogLoading, false)
      setRefreshing(isRefresh, false)
      setLoadingMore(isLoadMore, false)
      if (type === LoadMode.DIALOG) {
        Uni.hideLoading()
      }
    }
  }
}


/**
 * Appends the next page. It is skipped while a first-page load, refresh or load-more is running,
 * or once lastPage is set. Example: with pageNum 2, page 3 is requested, and pageNum becomes 3
 * only after the rows arrive.
 */
internal fun loadMore(scope: CoroutineScope, firstPageLoading: MutableState<Boolean>, refreshing: MutableState<Boolean>, loadingMore: MutableState<Boolean>, lastPage: MutableState<Boolean>, pageNum: MutableIntState, billList: MutableState<List<DailyItemData>>, noMoreInDate: MutableState<Boolean>) {
    if (isLoading(firstPageLoading) || isRefreshing(refreshing) || isLoadingMore(loadingMore) || isLastPage(lastPage)) return
    setLoadingMore(loadingMore, true)
    scope.launch {
        try {
            val nextPage = getPageNum(pageNum) + 1
            val result = withContext(Dispatchers.IO) { loadMoreResult(nextPage) }
            // Rows whose billId matches an existing row replace it in place, and new rows are
            // appended. The whole list is then re-sorted newest first.
            setBillList(billList, mergeSearchBills(getBillList(billList), result.list).sortDailySearchBills())
            setPageNum(pageNum, nextPage)
            setLastPage(lastPage, result.lastPage || result.list.size < PAGE_SIZE)
            setNoMoreInDate(noMoreInDate, isLastPage(lastPage))
        } catch (e: Exception) {
            dailySearchLogger.error("[DailySearchPage] loadMore error", e.message)
            // On error the page number is not advanced and lastPage stays as it was, so the next
            // scroll near the end retries the same page.
            setPageNum(pageNum, getPageNum(pageNum).coerceAtLeast(1))
        } finally {
            setLoadingMore(loadingMore, false)
        }
    }
}

/**
 * Fresh-entry setup. It stops with a toast when the current book id is not positive, and then
 * nothing loads. The state parameters are forwarded to syncParams and loadFirstPage by position,
 * so keep their order when editing.
 */
private fun applyRouteParams(route: Map<String, Any?>, bookId: MutableState<Long>, filter: MutableState<DailyFilterParams>, searchText: MutableState<String>, tags: MutableState<List<SearchDailySelectedTag>>, pageIndex: MutableIntState, scope: CoroutineScope, firstLoading: MutableState<Boolean>, refreshing: MutableState<Boolean>, lastPage: MutableState<Boolean>, pageNum: MutableIntState, billList: MutableState<List<DailyItemData>>, statistics: MutableState<DailyStatisticsData>, noMoreInDate: MutableState<Boolean>, initialized: MutableState<Boolean>) {
    val id = bookService.getBookId()
    setBookId(bookId, id)
    if (id <= 0) {
        Uni.showToast("账本信息异常")
        return
    }
    val nowYmd = DateUtils.formatDate(Date())
    val dateRange = DateUtils.getMonthSEDate(nowYmd)
    // Defaults are applied after a reset: no start limit (the placeholder), end at the end of the
    // range that getMonthSEDate returns for today, every sale type, and no person, item or
    // keyword.
    bookDailyBillService.resetDailyParams()
    bookDailyBillService.updateDailyParams(
        mapOf(
            "checkDate" to false,
            "pageIndex" to 1,
            "dateType" to "收支日期",
            "saleType" to "全部",
            "person" to DailyPersonFilterRef(),
            "persons" to emptyList<DailyPersonFilterRef>(),
            "item" to emptyList<Any>(),
            "appr" to emptyList<String>(),
            "payType" to emptyList<String>(),
            "links" to emptyList<Map<String, Any>>(),
            "searchVal" to "",
            "startDate" to "1945-10-01",
            "endDate" to dateRange.end,
        ),
    )
    // A nested "param" entry, whether a map or a JSON object string, takes priority over the
    // top-level route map. Its values override the defaults just written.
    applySearchRouteParams(route["param"].asMap() ?: route)
    syncParams(filter, searchText, tags, pageIndex)
    loadFirstPage(scope, firstLoading, refreshing, lastPage, pageNum, filter, searchText, tags, pageIndex, billList, statistics, noMoreInDate, initialized)
}

private fun openDailyCreatePage(pagePath: String, currentParams: DailyFilterParams, listState: LazyListState, bookId: MutableState<Long>, filter: MutableState<DailyFilterParams>, searchText: MutableState<String>, tags: MutableState<List<SearchDailySelectedTag>>, statistics: MutableState<DailyStatisticsData>, billList: MutableState<List<DailyItemData>>, firstPageLoading: MutableState<Boolean>, pageNum: MutableIntState, lastPage: MutableState<Boolean>, noMoreInDate: MutableState<Boolean>, dataSourceChangedHandler: State<(String, Map<String, Any>) -> Unit>, bill: DailyItemData, bookIdOverride: Long = 0, detailSnapshot: Any? = null, detailLoaded: Boolean = false) {
    // Example: with no override, billId "1234" gives 1234, and a blank or non-numeric billId gives
    // 0.
    val actualBookId = bookIdOverride.takeIf { it > 0 } ?: bill.billId.toLongOrNull().orZero()
    val params = bookDailyBillService.dailyParams
    // Parameters are handed to navigateChild by position. The dates come from the service's
    // dailyParams, and "bill" is the raw detail when one was given, otherwise the row flattened by
    // toSearchRouteMap.
    navigateChild(
        pagePath,
        currentParams,
        listState,
        bookId,
        filter,
        searchText,
        tags,
        statistics,
        billList,
        firstPageLoading,
        pageNum,
        lastPage,
        noMoreInDate,
        dataSourceChangedHandler,
        "pages/book/daily/create/create",
        mapOf(
            "title" to "修改账单",
            "from" to "搜索",
            "goHome" to false,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "bill" to (detailSnapshot ?: bill.toSearchRouteMap()),
            "billId" to actualBookId,
            "detailLoaded" to detailLoaded,
        ),
    )
}


/**
 * Opens the edit page for a tapped row. Rows without a usable id open at once with the row's own
 * data. Otherwise the detail is fetched behind a loading dialog, and the branch taken decides
 * which bill data and id the edit page receives.
 */
internal fun cashbookDailySearchSearchPageOpenBillDetail(
    scope: CoroutineScope,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    currentBookId: MutableState<Long>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    statisticsData: MutableState<DailyStatisticsData>,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    pageNum: MutableIntState,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any>) -> Unit>,
    data: DailyItemData
) {
    Uni.hideKeyboard()
    val requestedBillId = data.billId.toLongOrNull().orZero()
    // Refunded bills open the refund bill instead
    val billId = if (data.refund == 1 && data.refundId > 0L) data.refundId.toLong() else requestedBillId
    if (billId <= 0L) {
        openDailyCreatePage(
            returnStateKey,
            backupParams,
            listState,
            currentBookId,
            queryParams,
            searchText,
            selectedList,
            statisticsData,
            billList,
            lastPage,
            pageNum,
            noMoreInDate,
            childNavigationPending,
            latestOnNavigate,
            data
        )
        return
    }
    scope.launch {
        Uni.showLoading()
        try {
            val detailResult = withContext(Dispatchers.IO) {
                bookDailyBillService.getDailyDetail(billId)
            }
            when {
                // With a raw payload the edit page gets the raw detail, the fetched id and
                // detailLoaded true.
                detailResult.success && detailResult.raw != null -> {
                    openDailyCreatePage(
                        returnStateKey,
                        backupParams,
                        listState,
                        currentBookId,
                        queryParams,
                        searchText,
                        selectedList,
                        statisticsData,
                        billList,
                        lastPage,
                        pageNum,
                        noMoreInDate,
                        childNavigationPending,
                        latestOnNavigate,
                        detailResult.bill ?: data,
                        bookIdOverride = billId,
                        detailSnapshot = detailResult.raw,
                        detailLoaded = true
                    )
                }

                // Only a parsed bill came back, so it is flattened into the route, and
                // detailLoaded keeps its default of false.
                detailResult.success && detailResult.bill != null -> {
                    openDailyCreatePage(
                        returnStateKey,
                        backupParams,
                        listState,
                        currentBookId,
                        queryParams,
                        searchText,
                        selectedList,
                        statisticsData,
                        billList,
                        lastPage,
                        pageNum,
                        noMoreInDate,
                        childNavigationPending,
                        latestOnNavigate,
                        detailResult.bill,
                        bookIdOverride = billId
                    )
                }

                // The request did not report success but returned a raw payload, which is still
                // used. Here the dates come from queryParams, not from the service.
                detailResult.raw != null -> {
                    navigateChild(
                        returnStateKey,
                        backupParams,
                        listState,
                        currentBookId,
                        queryParams,
                        searchText,
                        selectedList,
                        statisticsData,
                        billList,
                        lastPage,
                        pageNum,
                        noMoreInDate,
                        childNavigationPending,
                        latestOnNavigate,
                        "pages/book/daily/create/create",
                        mapOf(
                            "title" to "修改账单",
                            "from" to "搜索",
                            "goHome" to false,
                            "startDate" to queryParams.value.startDate,
                            "endDate" to queryParams.value.endDate,
                            "bill" to detailResult.raw,
                            "billId" to billId,
                            "detailLoaded" to true
                        )
                    )
                }

                else -> {
                    // Nothing usable came back. The service message is shown if there is one, and
                    // the page opens with the tapped row and its own id.
                    if (detailResult.msg.isNotBlank()) Uni.showFailToast(detailResult.msg)
                    openDailyCreatePage(
                        returnStateKey,
                        backupParams,
                        listState,
                        currentBookId,
                        queryParams,
                        searchText,
                        selectedList,
                        statisticsData,
                        billList,
                        lastPage,
                        pageNum,
                        noMoreInDate,
                        childNavigationPending,
                        latestOnNavigate,
                        data,
                        bookIdOverride = requestedBillId
                    )
                }
            }
        } catch (e: Exception) {
            dailySearchLogger.error("[DailySearchPage] open detail error", e.message)
            Uni.showFailToast("网络异常，请重试")
            openDailyCreatePage(
                returnStateKey,
                backupParams,
                listState,
                currentBookId,
                queryParams,
                searchText,
                selectedList,
                statisticsData,
                billList,
                lastPage,
                pageNum,
                noMoreInDate,
                childNavigationPending,
                latestOnNavigate,
                data,
                bookIdOverride = requestedBillId
            )
        } finally {
            Uni.hideLoading()
        }
    }
}

/**
 * Opens a three-option sheet. A current sale type not among the options makes indexOf return -1,
 * which is raised to 0 ("全部"). Confirming the same label does nothing, and a new label reloads
 * with the loading dialog. Holders are forwarded by position to updateParams and loadFirstPage.
 */
internal fun cashbookDailySearchSearchPageOnSaleTypePick(
    controller: LabelPickerController,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    currentPage: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>
) {
    Uni.hideKeyboard()
    val options = listOf("全部", "支出", "收入")
    val selectedIndex = options.indexOf(queryParams.value.saleType).coerceAtLeast(0)
    controller.open(
        LabelPickerOptions(
            data = options.map { PickerItem(label = it, value = it) },
            value = listOf(selectedIndex),
            onConfirm = { picked ->
                val label = picked.label
                if (label != queryParams.value.saleType) {
                    updateParams(
                        queryParams,
                        searchText,
                        selectedList,
                        pageNum,
                        mapOf(
                            "saleType" to label,
                            "pageIndex" to 1
                        )
                    )
                    loadFirstPage(
                        scope,
                        lastPage,
                        noMoreInDate,
                        childNavigationPending,
                        currentPage,
                        queryParams,
                        searchText,
                        selectedList,
                        pageNum,
                        billList,
                        statisticsData,
                        isRefreshing,
                        isLoadingMore,
                        LoadMode.DIALOG
                    )
                }
            }
        )
    )
}

/**
 * Applies a value returned by the contact selector. Holders are forwarded by position to
 * updateParams and loadFirstPage, so keep the order.
 */
private fun cashbookDailySearchSearchPageApplyPersonSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    currentPage: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    value: Any?
) {
    // An unreadable value becomes an empty person. Example: name "" and userId 0 give an empty
    // person with no persons, which clears the person filter.
    val selectedPerson = value.toDailyPersonOrNull() ?: DailyPersonFilterRef()
    val selectedPersons = if (selectedPerson.name.isBlank() && selectedPerson.userId <= 0L) {
        emptyList()
    } else {
        listOf(selectedPerson)
    }
    // Nothing is reloaded when the selection equals the current person and persons.
    if (selectedPerson == queryParams.value.person && selectedPersons == queryParams.value.persons) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf(
            "person" to selectedPerson,
            "persons" to selectedPersons,
            "pageIndex" to 1
        )
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        currentPage,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        isRefreshing,
        isLoadingMore,
        LoadMode.DIALOG
    )
}

/**
 * Applies a value returned by the item selector, with holders forwarded by position the same way
 * as the person handler.
 */
private fun cashbookDailySearchSearchPageApplyItemSelection(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    pageNum: MutableIntState,
    scope: CoroutineScope,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    childNavigationPending: MutableState<Boolean>,
    currentPage: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    isRefreshing: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    value: Any?
) {
    val map = value.asMap()
    // "name" is used only when "itemName" is missing or null. Example: {"name":" Rent "} gives
    // "Rent", while a present but empty "itemName" gives "" and clears the filter.
    val name = (map?.get("itemName").asString(defaultValue = map?.get("name").asString())).trim()
    val selectedItems = if (name.isBlank()) emptyList() else listOf(name)
    if (selectedItems == queryParams.value.item) return
    updateParams(
        queryParams,
        searchText,
        selectedList,
        pageNum,
        mapOf(
            "item" to selectedItems,
            "pageIndex" to 1
        )
    )
    loadFirstPage(
        scope,
        lastPage,
        noMoreInDate,
        childNavigationPending,
        currentPage,
        queryParams,
        searchText,
        selectedList,
        pageNum,
        billList,
        statisticsData,
        isRefreshing,
        isLoadingMore,
        LoadMode.DIALOG
    )
}


// Loads the payee/payer candidates, registers the selection callback and
// opens the contact selector page.
fun onPersonPick(
  scope: kotlinx.coroutines.CoroutineScope,
  personCallbackId: String,
  queryParams: MutableState<DailyFilterParams>,
  searchText: MutableState<String>,
  selectedList: MutableState<List<SearchDailySelectedTag>>,
  refreshToken: MutableIntState,
  loading: MutableState<Boolean>,
  loadingMore: MutableState<Boolean>,
  refreshing: MutableState<Boolean>,
  pageNum: MutableIntState,
  billList: MutableState<List<DailyItemData>>,
  statisticsData: MutableState<DailyStatisticsData>,
  lastPage: MutableState<Boolean>,
  noMoreInDate: MutableState<Boolean>,
  currentBookId: MutableState<Long>,
  returnStateKey: String,
  backupParams: DailyFilterParams,
  listState: LazyListState,
  childNavigationPending: MutableState<Boolean>,
  latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>,
) {
  // The keyboard is hidden before the async candidate fetch, and the dialog covers the fetch and
  // the navigation that follows.
  Uni.hideKeyboard()
  scope.launch {
    Uni.showLoading()
    try {
      val list = withContext(Dispatchers.IO) { bookDailyBillService.getDailyPersons() }
      EventUtil.off(personCallbackId)
      EventUtil.consumeSticky(personCallbackId)
      // The listener removes itself after its first call, so each trip to the selector applies at
      // most one result.
      EventUtil.on(personCallbackId) { item ->
        cashbookDailySearchSearchPageApplyPersonSelection(
          queryParams,
          searchText,
          selectedList,
          refreshToken,
          scope,
          loading,
          loadingMore,
          refreshing,
          pageNum,
          billList,
          statisticsData,
          lastPage,
          noMoreInDate,
          item,
        )
        EventUtil.off(personCallbackId)
      }
      // The selector receives the candidate list, the currently filtered person as the preselected
      // item, and this page's callback id as "event".
      val routeMap = mapOf(
        "title" to "\u9009\u62e9\u6536/\u4ed8\u6b3e\u4eba",
        "itemList" to list.map { it.toRouteMap() },
        "item" to queryParams.value.person.toRouteMap(),
        "event" to personCallbackId,
        "bookId" to currentBookId.value,
        "showAll" to false,
      )
      navigateChild(
        returnStateKey,
        backupParams,
        listState,
        currentBookId,
        queryParams,
        searchText,
        selectedList,
        statisticsData,
        billList,
        lastPage,
        pageNum,
        noMoreInDate,
        childNavigationPending,
        latestOnNavigate,
        "pages/book/common/selector_contact/selector_contact",
        routeMap,
      )
    } catch (e: Exception) {
      dailySearchLogger.error("[DailySearchPage] onPersonPick error", e.message)
      Uni.showFailToast("\u52a0\u8f7d\u6536/\u4ed8\u6b3e\u4eba\u5931\u8d25")
    } finally {
      Uni.hideLoading()
    }
  }
}


/**
 * 选择项目：加载日常账单列表后跳转到选择页，并监听选择结果。
 */
private fun onItemPick(
    scope: CoroutineScope,
    itemCallbackId: String,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    currentBookId: MutableState<Long>,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    listState: LazyListState,
    childNavigationPending: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
) {
    // The candidate items come from the current start and end dates. An empty result shows a toast
    // and stays on the page.
    Uni.hideKeyboard()
    scope.launch {
        Uni.showLoading()
        try {
            val billItems = withContext(Dispatchers.IO) {
                bookDailyBillService.getDailyItems(queryParams.value.startDate, queryParams.value.endDate)
            }
            if (billItems.isNotEmpty()) {
                EventUtil.off(itemCallbackId)
                EventUtil.consumeSticky(itemCallbackId)
                // A one-shot listener, like the person pick. It removes itself after applying the
                // result.
                EventUtil.on(itemCallbackId) { obj ->
                    cashbookDailySearchSearchPageApplyItemSelection(
                        queryParams, searchText, selectedList, refreshToken, scope,
                        loading, loadingMore, refreshing, pageNum, billList,
                        statisticsData, lastPage, noMoreInDate, obj,
                    )
                    EventUtil.off(itemCallbackId)
                }
                navigateChild(
                    returnStateKey,
                    backupParams,
                    listState,
                    currentBookId,
                    queryParams,
                    searchText,
                    selectedList,
                    statisticsData,
                    billList,
                    lastPage,
                    pageNum,
                    noMoreInDate,
                    childNavigationPending,
                    latestOnNavigate,
                    "pages/book/common/search_selector/search_selector",
                    mapOf(
                        "title" to "选择日常账单",
                        "list" to billItems,
                        "key" to mapOf("name" to "itemName", "value" to "itemName"),
                        "value" to getQueryParams(queryParams).item.firstOrNull().orEmpty(),
                        "bookId" to currentBookId.value,
                        "callbackId" to itemCallbackId,
                    ),
                )
            } else {
                Uni.showToast("暂无日常记账")
            }
        } catch (e: Exception) {
            dailySearchLogger.error("[DailySearchPage] onItemPick error", e.message)
            Uni.showToast("暂无日常记账")
        } finally {
            Uni.hideLoading()
        }
    }
}

// ============================= updateStartDate/updateEndDate =============================

// checkDate 成立时，结束日期改为起始日期所在月的月末
private fun updateStartDate(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    start: String,
) {
    // A blank date is ignored. The new start and the possibly moved end are written in one patch
    // with pageIndex 1 before the DIALOG reload.
    if (start.isBlank()) return
    val endDate = getQueryParams(queryParams).endDate
    val finalEndDate = if (DateUtils.checkDate(start, endDate)) {
        DateUtils.getMonthSEDate(start).end
    } else {
        endDate
    }
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf("startDate" to start, "endDate" to finalEndDate, "pageIndex" to 1),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// checkDate 不成立时，起始日期改为结束日期所在月的月初
private fun updateEndDate(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    end: String,
) {
    // A blank date is ignored. The adjusted start and the new end are written together with
    // pageIndex 1, so syncParams never sees half a range.
    if (end.isBlank()) return
    val startDate = getQueryParams(queryParams).startDate
    val finalStartDate = if (!DateUtils.checkDate(end, getQueryParams(queryParams).startDate)) {
        DateUtils.getMonthSEDate(end).start
    } else {
        startDate
    }
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf("startDate" to finalStartDate, "endDate" to end, "pageIndex" to 1),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// ============================= 搜索关键字 =============================

/**
 * 关键字搜索。
 */
private fun onSearchSubmit(
    searchText: MutableState<String>,
    queryParams: MutableState<DailyFilterParams>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    // The trimmed keyword goes into searchVal, and syncParams then writes it back into the box.
    // Example: "  taxi " is shown and searched as "taxi".
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf("searchVal" to getSearchText(searchText).trim(), "pageIndex" to 1),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// ============================= removeSelected / clearSelected =============================

private fun removeSelected(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    label: String,
) {
    // The label is the tag's type, as set by buildSearchSelectedList. Only "收/付款人" and "项目" clear
    // a filter, and any other type returns without reloading.
    when (label) {
        "收/付款人" -> updateParams(
            queryParams,
            searchText,
            selectedList,
            refreshToken,
            mapOf("person" to DailyPersonFilterRef(), "persons" to emptyList<DailyPersonFilterRef>(), "pageIndex" to 1),
        )
        "项目" -> updateParams(
            queryParams,
            searchText,
            selectedList,
            refreshToken,
            mapOf("item" to emptyList<String>(), "pageIndex" to 1),
        )
        else -> return
    }
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

/**
 * Clears only the person and item filters. Keyword, sale type and dates stay, and page 1 reloads
 * with the dialog.
 */
private fun clearSelected(
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    updateParams(
        queryParams,
        searchText,
        selectedList,
        refreshToken,
        mapOf(
            "person" to DailyPersonFilterRef(),
            "persons" to emptyList<DailyPersonFilterRef>(),
            "item" to emptyList<String>(),
            "pageIndex" to 1,
        ),
    )
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.DIALOG,
    )
}

// ============================= 刷新 =============================

/**
 * 刷新：以 REFRESH 模式重新加载首屏。
 */
private fun onRefreshRequested(
    scope: CoroutineScope,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    refreshToken: MutableIntState,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    statisticsData: MutableState<DailyStatisticsData>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
) {
    // Unlike the Refresher's own callback, this uses REFRESH mode, so loadFirstPage sets
    // refreshing to true while it runs.
    loadFirstPage(
        scope, loading, loadingMore, refreshing, pageNum, queryParams, searchText,
        selectedList, refreshToken, billList, statisticsData, lastPage, noMoreInDate, LoadMode.REFRESH,
    )
}

// The list under the pull-to-refresh: the header with the totals, filters, search box, picked tags
// and dates, the bills and the load-more footer, with a to-top button once the list is scrolled.
@Composable
private fun DailySearchResultList(
    listState: LazyListState,
    controller: LabelPickerController,
    scope: CoroutineScope,
    personCallbackId: String,
    returnStateKey: String,
    backupParams: DailyFilterParams,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    itemCallbackId: String,
    requestVersion: MutableIntState,
    statisticsData: MutableState<DailyStatisticsData>,
    queryParams: MutableState<DailyFilterParams>,
    searchText: MutableState<String>,
    selectedList: MutableState<List<SearchDailySelectedTag>>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    billList: MutableState<List<DailyItemData>>,
    lastPage: MutableState<Boolean>,
    noMoreInDate: MutableState<Boolean>,
    bookId: MutableState<Long>,
    childNavigationPending: MutableState<Boolean>,
    datePickerField: MutableState<DateField?>,
    showBackToTop: State<Boolean>,
) {
    // The header is one list item, so it scrolls away with the bills. That is why showBackToTop
    // can use firstVisibleItemIndex > 0.
    Box(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            item(key = "daily_search_header") {
                Column(Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                    DailySearchSummaryRow(statisticsData.value)
                    Row(Modifier.fillMaxWidth().height(45.dp), verticalAlignment = Alignment.CenterVertically) {
                        Row(Modifier.weight(1f).height(35.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The button's label is the current sale type, so it shows the active
                            // choice instead of a fixed title.
                            DailySearchFilterButton(queryParams.value.saleType) {
                                cashbookDailySearchSearchPageOnSaleTypePick(controller, queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate)
                            }
                            DailySearchFilterButton("收/付款人") {
                                onPersonPick(scope, personCallbackId, queryParams, searchText, selectedList, requestVersion, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, bookId, returnStateKey, backupParams, listState, childNavigationPending, navigate)
                            }
                            DailySearchFilterButton("筛选") {
                                onItemPick(scope, itemCallbackId, queryParams, searchText, selectedList, requestVersion, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, bookId, returnStateKey, backupParams, listState, childNavigationPending, navigate)
                            }
                        }
                        // Typing only updates the local text. The search runs on submit, which
                        // writes the keyword to the service and reloads.
                        SearchInputBar(
                            modifier = Modifier.width(150.dp).padding(start = 8.dp, end = 10.dp),
                            placeholder = "搜索",
                            text = searchText.value,
                            inputBarHeight = 32f,
                            inputFontSize = 13f,
                            placeholderFontSize = 13f,
                            onTextChange = { searchText.value = it },
                            onTextSubmit = {
                                searchText.value = it
                                onSearchSubmit(searchText, queryParams, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate)
                            },
                        )
                    }
                    if (selectedList.value.isNotEmpty()) {
                        DailySearchSelectedRow(
                            selectedList.value,
                            { tag -> removeSelected(queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate, tag.type) },
                            { clearSelected(queryParams, searchText, selectedList, requestVersion, scope, loading, loadingMore, refreshing, pageNum, billList, statisticsData, lastPage, noMoreInDate) },
                        )
                    }
                    Row(Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The start date 1945-10-01 stands for no start and shows as dashes.
                        val startDate = queryParams.value.startDate
                        DailySearchDateButton(if (startDate == "1945-10-01") "----/--/--" else startDate, Modifier.weight(1f)) { datePickerField.value = DateField.START }
                        Text(text = "-", modifier = Modifier.padding(horizontal = 5.dp), color = colorResource(R.color.color_8B8B8B))
                        DailySearchDateButton(queryParams.value.endDate, Modifier.weight(1f)) { datePickerField.value = DateField.END }
                    }
                }
            }
            // The empty item shows a spinner while the first-page load is busy, and the no-bills
            // image otherwise.
            if (billList.value.isEmpty()) {
                item(key = "daily_search_empty") { DailySearchEmptyItem(loading) }
            } else {
                val bills = billList.value
                // Keys combine the request token, position and bill fields, so keys from different
                // searches never collide.
                itemsIndexed(bills, key = { index, bill -> dailySearchListKey(requestVersion, index, bill) }) { _, bill ->
                    DailyItem(item = bill, onItemClick = {
                        cashbookDailySearchSearchPageOpenBillDetail(scope, returnStateKey, backupParams, listState, bookId, queryParams, searchText, selectedList, statisticsData, billList, lastPage, pageNum, noMoreInDate, childNavigationPending, navigate, bill)
                    })
                }
                // The footer's busy state follows loadingMore. Its texts are a loading line and
                // the end-of-list line chosen from noMoreInDate.
                item { LoadMore(loading = loadingMore.value, loadingText = listOf("正在拼命拉取...", searchLoadingText(noMoreInDate.value))) }
            }
        }
        // The button sits 90dp above the bottom and animates the list back to the header.
        if (showBackToTop.value) {
            Image(
                painter = painterResource(R.drawable.totop),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 16.dp, bottom = 90.dp)
                    .size(45.dp)
                    .clickable { scrollToTop(scope, listState) },
            )
        }
    }
}

@Composable
private fun DailySearchEmptyItem(initialLoadingState: MutableState<Boolean>) {
    DailySearchEmpty(initialLoadingState.value)
}

// The search token is part of the key so that rows from an older search never share keys with the new one.
private fun dailySearchListKey(searchTokenState: MutableIntState, index: Int, item: DailyItemData): Any =
    item.dailySearchItemKey(index, searchTokenState.intValue)

private fun scrollToTop(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.animateScrollToItem(0) }
}

private fun dismissDatePicker(dateFieldState: MutableState<DateField?>) {
    dateFieldState.value = null
}

private fun cancelDatePicker(dateFieldState: MutableState<DateField?>) {
    dateFieldState.value = null
}

/**
 * A keyword field with a cancel action. Every edit calls onSubmit, not just a final confirm, and
 * the tap on 取消 calls onFinished with no ripple.
 */
@Composable
private fun DailySearchHeader(
    keyword: String,
    onSubmit: (String) -> Unit,
    onFinished: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {

        TextField(
            value = keyword,
            placeholder = {
                Text(
                    text = "关键字搜索",
                    textAlign = TextAlign.Start,
                )
            },
            modifier = Modifier
                .padding(end = 15.dp)
                .weight(1f),
            onValueChange = onSubmit,
            shape = RoundedCornerShape(5.dp),
            label = {},
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_282828),
                textAlign = TextAlign.Start,
                fontSize = 18.sp,
            ),
            maxLines = 1,
            colors = TextFieldDefaults.colors(
                unfocusedIndicatorColor = colorResource(id = R.color.color_F0F0F0),
                focusedContainerColor = colorResource(id = R.color.color_EEEEEE),
                unfocusedContainerColor = colorResource(id = R.color.color_DB),
                unfocusedTextColor = colorResource(id = R.color.color_282828),
            ),
        )
        Text(
            text = "取消",
            color = colorResource(id = R.color.color_2E90FA),
            modifier = Modifier
                .width(30.dp)
                .clickable(indication = null, interactionSource = null) { onFinished() },
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Three equal-width cells for total expense, total income and balance. A blank amount shows as
 * "0".
 */
@Composable
private fun DailySearchSummaryRow(data: DailyStatisticsData) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .padding(start = 10.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        DailySearchSummaryCell(
            "总支出(元)",
            data.allCost.name.let { name ->
                if (name.isBlank()) "0" else name
            },
            R.color.color_279F45,
            R.color.color_F0F0F0,
            R.color.color_606060,
            Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))

        DailySearchSummaryCell(
            "总收入(元)",
            data.allSale.name.let { name ->
                if (name.isBlank()) "0" else name
            },
            R.color.color_C40000,
            R.color.color_F0F0F0,
            R.color.color_606060,
            Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(10.dp))

        //颜色转换
        val backgroundId =
            if (data.earnings.value >= 0) R.color.color_C40000 else R.color.color_279F45
        val textColorId = R.color.color_FFFFFF
        val strokeColorId =
            if (data.earnings.value >= 0) R.color.color_C40000 else R.color.color_279F45


        DailySearchSummaryCell(
            "结余(元)",
            data.earnings.name.let { name ->
                if (name.isBlank()) "0" else name
            },
            strokeColorId,
            backgroundId,
            textColorId,
            Modifier.weight(1f)
        )
    }
}

@Composable
private fun DailySearchSummaryCell(
    title: String,
    value: String,
    valueColorRes: Int,
    headBgColorRes: Int,
    headTextColorRes: Int,
    modifier: Modifier = Modifier
) {
    // A 20dp header strip holds the title and a 29dp body holds the bold value. Text sizes are
    // scaled through the display service, and long text is cut with an ellipsis.
    Column(
        modifier = modifier
            .height(50.dp)
            .border(0.5.dp, colorResource(id = R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(id = R.color.color_FFFFFF), RoundedCornerShape(4.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(20.dp)
                .background(
                    colorResource(id = headBgColorRes),
                    RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                color = colorResource(id = headTextColorRes),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(29.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = value,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = colorResource(id = valueColorRes),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun DailySearchFilterButton(text: String, onClick: () -> Unit) {
    // The whole row, label and down arrow together, is the tap target.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clickable(onClick = onClick)
            .padding(start = 10.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(id = R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.dp)
                .size(10.dp)
        )
    }
}

/**
 * Selected tags row + "clear selected" button.
 */
@Composable
private fun DailySearchSelectedRow(
    selectedList: List<SearchDailySelectedTag>,
    onRemoveSelected: (SearchDailySelectedTag) -> Unit,
    onClearSelected: () -> Unit,
) {
    // Tags scroll sideways in the weighted part, so the clear button on the right stays in view.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState())
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            selectedList.forEach { tag ->
                Row(
                    modifier = Modifier
                        .padding(start = 10.dp)
                        .height(22.dp)
                        .background(
                            colorResource(R.color.color_FFFFFF),
                            RoundedCornerShape(3.dp)
                        )
                        .clickable {
                            // Tapping anywhere on a tag removes that tag's filter. A tag's texts
                            // are joined with two spaces.
                            onRemoveSelected(tag)
                        }
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = tag.texts.joinToString("  "),
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(11f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    Image(
                        painter = painterResource(R.drawable.close),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(9.dp)
                    )
                }

            }

            Spacer(modifier = Modifier.width(30.dp))
        }

        Box(
            modifier = Modifier
                .size(30.dp)
                .clickable {
                    onClearSelected()
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/**
 * pageIndex that applySearchRouteParams writes into every route patch.
 */
private const val SEARCH_FIRST_INDEX = 1

@Composable
private fun DailySearchDateButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The whole bordered box opens the picker, not just the arrow.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .height(30.dp)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13f).sp,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 7.dp)
                .size(10.dp)
        )
    }
}

@Composable
private fun DailySearchEmpty(loading: Boolean) {
    // Keeps a fixed 260dp height, so the list does not collapse while empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = colorResource(R.color.color_C40000),
                strokeWidth = 2.dp
            )
        } else {
            Image(
                painter = painterResource(R.drawable.no_bill_date),
                contentDescription = null,
                modifier = Modifier.size(125.dp),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Turns loose route values into a single patch for the service. An empty route changes nothing,
 * and any non-empty route resets pageIndex to 1. Blank values are skipped, so the defaults written
 * by applyRouteParams stay in place.
 */
private fun applySearchRouteParams(route: Map<String, Any?>) {
    if (route.isEmpty()) return
    val patch = mutableMapOf<String, Any>(
        "pageIndex" to SEARCH_FIRST_INDEX
    )
    route["saleType"].asString().trim().ifBlank { null }?.let { patch["saleType"] = it }
    // The person can be given as a map or reference, or as a plain name string. Example: "person"
    // = "X" becomes a reference with name "X" and userId 0.
    val person = route["person"].toDailyPersonOrNull() ?: run {
        route["person"].asString().trim().ifBlank { null }?.let {
            DailyPersonFilterRef(name = it)
        }
    }
    // Without an explicit "persons" list, the single person, if any, becomes the list.
    val persons = route["persons"].toDailyPersonList().ifEmpty {
        person?.let { listOf(it) }.orEmpty()
    }
    if (person != null) patch["person"] = person
    if (persons.isNotEmpty()) patch["persons"] = persons
    val itemSingle = route["item"].asString().trim()
    if (itemSingle.isNotBlank()) {
        patch["item"] = listOf(itemSingle)
    } else {
        val itemList = route["item"].asStringList()
        if (itemList.isNotEmpty()) patch["item"] = itemList
    }
    // "search" wins over "searchVal". When both are blank the keyword is left untouched.
    val keyword = route["search"].asString().trim()
        .ifBlank { route["searchVal"].asString().trim() }
        .ifBlank { null }
    if (keyword != null) patch["searchVal"] = keyword
    route["startDate"].asString().trim().ifBlank { null }?.let { patch["startDate"] = it }
    route["endDate"].asString().trim().ifBlank { null }?.let { patch["endDate"] = it }
    bookDailyBillService.updateDailyParams(patch)
}

/**
 * Builds at most two tags. The person tag uses person.name, falling back to the first entry of
 * persons. Example: a blank name with persons [X] gives ("收/付款人", ["X"]). The item tag lists every
 * selected item.
 */
private fun buildSearchSelectedList(params: DailyFilterParams): List<SearchDailySelectedTag> {
    val result = mutableListOf<SearchDailySelectedTag>()
    val singlePerson = params.person.name.trim().ifBlank {
        params.persons.firstOrNull()?.name.orEmpty().trim()
    }
    if (singlePerson.isNotBlank()) {
        result += SearchDailySelectedTag("收/付款人", listOf(singlePerson))
    }
    if (params.item.isNotEmpty()) {
        result += SearchDailySelectedTag("项目", params.item)
    }
    return result.filter { it.texts.isNotEmpty() }
}

/**
 * false, which follows a lastPage that was not reached or a failed first load, gives the
 * date-range sentence. true gives the all-viewable-bills sentence.
 */
private fun searchLoadingText(noMoreInDate: Boolean): String {
    return if (!noMoreInDate) {
        "-- 没有更多了 以上是日期范围内的所有账单 --"
    } else {
        "-- 没有更多了 以上是您可查看的所有账单 --"
    }
}

/**
 * Copies the person and each entry of persons, and takes new lists for every list field. Later
 * changes to the service's lists therefore do not reach the copy.
 */
private fun DailyFilterParams.copySearchValue(): DailyFilterParams {
    return copy(
        person = person.copy(),
        persons = persons.map { it.copy() },
        links = links.toList(),
        item = item.toList(),
        payType = payType.toList(),
        appr = appr.toList()
    )
}

// This file shows part of the search page's top-level helpers: restoring saved
// filter parameters, sorting and merging daily bills, building route maps, and
// converting loose values (maps, lists, strings) into typed data.


private fun BookDailyBillService.restoreSearchParams(params: DailyFilterParams) {
    // Writes back all 13 filter fields in one patch, including pageIndex and checkDate, so the
    // service matches the given params field by field.
    updateDailyParams(
        mapOf(
            "pageIndex" to params.pageIndex,
            "checkDate" to params.checkDate,
            "dateType" to params.dateType,
            "startDate" to params.startDate,
            "endDate" to params.endDate,
            "saleType" to params.saleType,
            "person" to params.person,
            "persons" to params.persons,
            "links" to params.links,
            "item" to params.item,
            "payType" to params.payType,
            "appr" to params.appr,
            "searchVal" to params.searchVal,
        )
    )
}

private fun List<DailyItemData>.sortDailySearchBills(): List<DailyItemData> {
    // Newest createTime first. Rows whose time cannot be parsed count as 0 and go last, and the
    // sort is stable, so equal times keep their order.
    return sortedByDescending { it.createTime.toDailySearchMs() }
}

private fun String.toDailySearchMs(): Long {
    // Cut to 19 characters, the length of "yyyy-MM-dd HH:mm:ss", so milliseconds or a zone suffix
    // are dropped. Slashes become dashes, so both separator styles parse, while a date with no
    // time fails and gives 0.
    val value = trim().take(19)
    if (value.isBlank()) return 0L
    return runCatching { dailySearchTimeFormat.parse(value.replace("/", "-"))?.time ?: 0L }.getOrDefault(0L)
}

private fun mergeSearchBills(current: List<DailyItemData>, next: List<DailyItemData>): List<DailyItemData> {
    if (next.isEmpty()) return current
    val merged = current.toMutableList()
    next.forEach { item ->
        val index = merged.indexOfFirst { item.billId.isNotBlank() && it.billId == item.billId }
        if (index >= 0) {
            merged[index] = item
        } else {
            merged.add(item)
        }
    }
    return merged
}

private fun DailyItemData.dailySearchItemKey(index: Int, token: Int): String {
    // Example: token 2, index 5 and billId "77" give "daily_search_2_5_77_" followed by money,
    // update time and date. The index keeps keys unique even when two rows share a billId.
    return "daily_search_${token}_${index}_${billId}_${moneyStr}_${updateTime}_$date"
}

private fun DailyItemData.toSearchRouteMap(): Map<String, Any?> {
    // Flattens the row, with its approval as a nested map, for routes that expect plain values.
    return mapOf(
        "billId" to billId,
        "itemName" to itemName,
        "moneyStr" to moneyStr,
        "saleStatus" to saleStatus,
        "bookkeeper" to bookkeeper,
        "date" to date,
        "createTime" to createTime,
        "createDate" to createDate,
        "updateTime" to updateTime,
        "remarks" to remarks,
        "overview" to overview,
        "refund" to refund,
        "refundId" to refundId,
        "approval" to approval.toSearchRouteMap(),
        "imgList" to imgList,
        "click" to click,
        "closed" to closed,
    )
}

private fun ApprovalInfo.toSearchRouteMap(): Map<String, Any?> {
    return mapOf(
        "status" to status,
        "recheck" to recheck,
    )
}

private fun DailyPersonFilterRef.toRouteMap(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )
}

private fun Any?.toDailyPersonList(): List<DailyPersonFilterRef> {
    // Lists and JSON arrays are converted entry by entry, dropping entries that are not persons.
    // Any other value is read as a map with a "list" entry, and null or anything else gives an
    // empty list.
    return when (this) {
        is List<*> -> mapNotNull { it.toDailyPersonOrNull() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                opt(index).toDailyPersonOrNull()?.let { add(it) }
            }
        }
        else -> asMap()?.get("list")?.toDailyPersonList() ?: emptyList()
    }
}

private fun Any?.toDailyPersonOrNull(): DailyPersonFilterRef? {
    // A reference is returned as it is. A map needs a non-blank name or a positive userId.
    // Example: {"userId":"12"} gives name "", userId 12 and portrait "".
    if (this is DailyPersonFilterRef) return this
    val map = asMap() ?: return null
    val name = map["name"].asString()
    val userId = map["userId"].asLong()
    return if (name.isBlank() && userId <= 0) {
        null
    } else {
        DailyPersonFilterRef(
            name = name,
            userId = userId,
            portrait = map["portrait"].asString(),
        )
    }
}


/**
 * Used as the picker's upper year bound, plus one.
 */
private fun currentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

private fun Long?.orZero(): Long = this ?: 0L

/**
 * Maps are cast without checking key types, JSON objects are converted recursively, and strings
 * are parsed as a JSON object text. A string that does not parse and every other type give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> @Suppress("UNCHECKED_CAST") (this as Map<String, Any?>)
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * null gives the default, and everything else gives its toString(). A present but empty string
 * stays "", so callers fall back only on null.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        null -> defaultValue
        else -> toString()
    }
}

/**
 * Numbers are truncated (3.9 gives 3), numeric strings are parsed, and a Boolean gives 1 or 0.
 * Unparsable strings and other types give the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Null and blank entries are dropped. A string is parsed as a JSON array when it can be, otherwise
 * the whole string becomes one entry. Example: "a" gives ["a"], and the JSON array text of "a" and
 * "" gives ["a"].
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                add(opt(index)?.toString()?.takeIf(String::isNotBlank) ?: continue)
            }
        }
        is String -> if (isBlank()) emptyList() else runCatching {
            val array = JSONArray(this)
            buildList {
                for (index in 0 until array.length()) {
                    add(array.opt(index)?.toString()?.takeIf(String::isNotBlank) ?: continue)
                }
            }
        }.getOrElse { listOf(this) }
        else -> emptyList()
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    return buildMap {
        val iterator = keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = opt(key)
            put(
                key,
                when (value) {
                    // JSON null becomes Kotlin null. Nested objects and arrays are converted
                    // recursively, so the result holds only plain maps, lists and scalars.
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}

private fun JSONArray.toListValue(): List<Any?> {
    return buildList(length()) {
        for (index in 0 until length()) {
            add(
                when (val value = opt(index)) {
                    // Same conversion as JSONObject.toMap, with entries kept in array order.
                    JSONObject.NULL -> null
                    is JSONObject -> value.toMap()
                    is JSONArray -> value.toListValue()
                    else -> value
                }
            )
        }
    }
}
