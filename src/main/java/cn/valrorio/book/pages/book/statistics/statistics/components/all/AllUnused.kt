/*
 * Shows a book's bills in a filterable, pull-to-refresh, paged list, with a filter panel and a
 * summary header scrolling above the rows. Filter changes go through editParams, which also sets
 * pageIndex back to 1, and the first page is then reloaded through loadFirstPage. The panel also
 * reloads when a "statistics-all-show" event arrives while it is active. Each person picker hands
 * its own title, key, current selection and filter to openPersonPicker. Each picker's result
 * callback writes the new selection and restarts paging. A bill row composable and a
 * filter-plus-stat-card item share state with the panel through the MutableState objects passed
 * into them.
 */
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.book.services.bookAllBillService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.State
import cn.valrorio.common.models.PersonFilterRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllSelectedTagItem
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cn.valrorio.common.components.SmoothPagedList
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsAmountItem
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.AllFilterPanelParamView
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatisticsLineItem
import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Panel state per Long key, held at file level, so it lives for the whole process and not just for
 * one composition.
 */
private val allPanelStateCache = mutableMapOf<Long, AllPanelStateCache>()
/**
 * All bill, paging and filter state lives in remember'd Compose state, so it survives
 * recomposition but is rebuilt when the panel leaves composition.
 */
@Composable
fun CashbookStatisticsAllPanel(
    isPanelActive: State<Boolean>,
    controller: KeyboardCustomController
) {
    // Read through a delegate, so each use reads isPanelActive at that moment. The event handler,
    // registered only once, still sees the current value.
    val panelActive by isPanelActive
    var billList by remember { mutableStateOf(listOf<Bill>()) }
    var loading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var lastPage by remember { mutableStateOf(false) }
    // Paging starts at 1, the same value the filter edits write back to pageIndex.
    var pageNum by remember { mutableIntStateOf(1) }
    // Held as one state object, so only assigning a new AllQueryParams triggers recomposition.
    var param by remember {
        mutableStateOf(AllQueryParams())
    }

    // The paged list reads its rows from this source. Remembering it keeps the loaded rows across
    // recompositions.
    val smoothList = remember {
        SmoothPagedListDataSource<Bill>()
    }

    var condition by remember {
        mutableStateOf(AllCondition())
    }
    var summaryData by remember {
        mutableStateOf(StatStatisticsSummaryData())
    }
    // Coroutines launched here are cancelled when the panel leaves composition, so a pending load
    // does not outlive it.
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    // Resets every selected filter and reloads the first page
    fun onClearSelectedClick() {
        // Empties every list filter, resets saletype to an empty string and brandInfo to a fresh
        // BrandFilterInfo, and sets pageIndex to 1. The reload below then starts from the first
        // page.
        editParams { next ->
            next.getcarPersons = emptyList()
            next.salePersons = emptyList()
            next.payPersons = emptyList()
            next.payeePersons = emptyList()
            next.filters = emptyList()
            next.getcarChannels = emptyList()
            next.carLabels = emptyList()
            next.carports = emptyList()
            next.payAccounts = emptyList()
            next.customerSources = emptyList()
            next.churus = emptyList()
            next.reports = emptyList()
            next.items = emptyList()
            next.links = emptyList()
            next.kaipiaos = emptyList()
            next.hechePersons = emptyList()
            next.saletype = ""
            next.loan = emptyList()
            next.brandInfo = BrandFilterInfo()
            next.pageIndex = 1
        }
        // Runs after the edit, so the load sees the cleared parameters. DIALOG is the mode used
        // for reloads triggered by filters and events.
        scope.launch {
            loadFirstPage(LoadMode.DIALOG)
        }
    }

    // Keyed on Unit, so it subscribes once per entry into composition rather than on every
    // recomposition.
    DisposableEffect(Unit) {
        // Reloads the list whenever the panel is shown while it is active
        val showEventSubscriptionId = EventUtil.on("statistics-all-show") {
            // Shows that arrive while the panel is inactive are ignored, so a hidden panel does
            // not reload.
            if (!panelActive) return@on
            scope.launch {
                loadFirstPage(LoadMode.DIALOG)
            }
        }
        // Unsubscribes with the id returned by on(), so the handler cannot launch into the scope
        // after disposal.
        onDispose {
            EventUtil.off(showEventSubscriptionId)
        }
    }

    Column {
        // A pull on the refresher reloads the first page in REFRESH mode instead of DIALOG.
        Refresher(
            onRefresh = {
                scope.launch {
                    loadFirstPage(LoadMode.REFRESH)
                }
            }
        ) {
            // The background is white while billList is empty and F0 otherwise. The header
            // reserves 300.dp and the bottom 107.dp. The empty view is hidden while loading, so it
            // does not flash before the first page arrives. Rows are keyed by bill id.
            SmoothPagedList(
                smoothList,
                ::onItemChecked,
                Modifier
                    .fillMaxSize()
                    .background(colorResource(if (billList.isEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0)),
                lazyListState,
                cappedFlingBehavior,
                headerSpace = 300.dp,
                bottomSpace = 107.dp,
                useLiquidGlass = true,
                onLoadMore = ::loadMore,
                header = {
                    item {
                        // The filter panel and the summary share one header item, so they scroll
                        // together as a block above the rows.
                        AllFilterPanel(
                            params = filterParamView,
                            onClearSelectedClick = { onClearSelectedClick() }
                        )
                        StatStatisticsSummaryHeaderView(summary = summaryData)
                    }
                },
                footer = {
                    item {
                        // A spacer of the bottom inset keeps the last row clear of the screen's
                        // bottom edge.
                        Spacer(Modifier.height(bottomInset))
                    }
                },
                emptyItem = {
                    if (!loading) EmptyView()
                },
                key = { it.id },
                rowContent = { _, bill ->
                    BillItem(bill)
                }
            )
        }
    }
}

/**
 * Passes every shared state straight through and adds a title, the key "getcar", the current
 * getcarPersons and getcarPersonFilter(). The trailing lambda receives the picker's result.
 */
private fun openGetcarPicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择收车人",
  "getcar",
  currentParams(queryParams).getcarPersons,
  getcarPersonFilter()
) { result ->
  editParams(queryParams) {
    it.getcarPersons = result
    // A new selection changes the result set, so paging restarts at the first page.
    it.pageIndex = 1
  }
}
/**
 * Same pass-through as the getcar picker, but with the key "sale" and the salePersons selection.
 */
private fun openSalePicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择销售人",
  "sale",
  currentParams(queryParams).salePersons,
  salePersonFilter()
) { result ->
  editParams(queryParams) {
    it.salePersons = result
    it.pageIndex = 1
  }
}
/**
 * Same pass-through with the key "pay". Its callback also clears the payee selection.
 */
private fun openPayPicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择付款人",
  "pay",
  currentParams(queryParams).payPersons,
  payPersonFilter()
) { result ->
  editParams(queryParams) {
    it.payPersons = result
    // Payer and payee filters are mutually exclusive: choosing payers drops any payee selection.
    it.payeePersons = emptyList()
    it.pageIndex = 1
  }
}
/**
 * Same pass-through with the key "payee". Its callback also clears the payer selection.
 */
private fun openPayeePicker(
  scope: CoroutineScope,
  bookId: Long,
  listDatasource: SmoothPagedListDataSource<Bill>,
  selectedBook: MutableState<String>,
  editingBook: MutableState<String>,
  selectedBill: MutableState<String>,
  selectedBillIndex: MutableIntState,
  queryParams: MutableState<AllQueryParams>,
  isCategoryModalVisible: MutableState<Boolean>,
  systemCategories: MutableState<String>,
  pendingCardAction: MutableState<String>,
  statisticsModalVisible: MutableState<Boolean>,
  searchKeywords: Map<String, Any>,
  personState: State<String>
) = openPersonPicker(
  scope,
  bookId,
  listDatasource,
  selectedBook,
  editingBook,
  selectedBill,
  selectedBillIndex,
  queryParams,
  isCategoryModalVisible,
  systemCategories,
  pendingCardAction,
  statisticsModalVisible,
  searchKeywords,
  personState,
  "选择收款人",
  "payee",
  currentParams(queryParams).payeePersons,
  payeePersonFilter()
) { result ->
  editParams(queryParams) {
    it.payeePersons = result
    // The mirror of the pay picker: choosing payees drops any payer selection.
    it.payPersons = emptyList()
    it.pageIndex = 1
  }
}
// One row of the bill list: the bill with its selection toggle in the top-end corner, then a divider.
@Composable
private fun LazyItemScope.billItem(
    panelCallback: State<((String, Map<String, Any?>) -> Unit)>,
    queryParams: MutableState<AllQueryParams>,
    statisticsData: MutableState<StatStatisticsSummaryData>,
    coroutineScope: CoroutineScope,
    selectData: MutableState<List<Bill>>,
    licField: MutableState<String>,
    billInfo: Bill,
) {
    // The white row background sits over the list's F0 background, so the gaps between rows show
    // grey.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // The Box stacks the toggle over the bill item instead of placing it beside it.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
            // The label is fixed, and the license text is read from licField. The click lambda is
            // remembered against billInfo and panelCallback, so it is rebuilt only when they
            // change. The callback's current value is read at click time.
            CashbookStatisticsBillItem(
                modifier = Modifier.fillMaxWidth(),
                item = billInfo,
                statusLabel = "全部",
                licenseDisplayText = readPanelText(licField),
                onClick = remember(billInfo, panelCallback) {
                    { openStatisticsVehicleDetails(billInfo, readPanelCallback(panelCallback)) }
                },
            )
            // The toggle's state comes from billInfo.click. A tap hands the scope, the selection
            // list, the params and the summary to onBillSelectClick, which may update all of them.
            CashbookStatisticsToggle(
                state = billInfo.click,
                onClick = remember(billInfo, coroutineScope, queryParams, statisticsData, selectData) {
                    { onBillSelectClick(coroutineScope, selectData, queryParams, statisticsData, billInfo) }
                },
            )
        }
        // A 0.5.dp divider in DC grey under each row.
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC),
        )
    }
}

/**
 * Builds the filter panel and the stat card. Every filter callback here ends in reloadList, or
 * changes only the time fields.
 */
@Composable
fun LazyItemScope.AllStatisticsItem(
  view: AllFilterPanelParamView,
  accountBooks: List<Account>,
  statsState: MutableState<StatStatisticsSummaryData>,
  stateList: MutableState<SnapshotStateList<Map<String, Any>>>,
  scope: CoroutineScope,
  dataSource: SmoothPagedListDataSource<Map<String, Any>>,
  pageIndex: MutableIntState,
  reload: MutableState<Boolean>,
  stateSummary: MutableState<StatStatisticsSummaryData>,
  fav: MutableState<Boolean>,
  keyboardController: KeyboardCustomController,
  personMap: Map<Long, PersonDto>,
  tapRefreshKey: Long,
  allTab: State<Int>,
  expanded: MutableState<Boolean>,
  incomeTime: MutableState<Map<String, Any>>,
  payTime: MutableState<Map<String, Any>>,
  payTimeIndex: MutableIntState,
  payType: MutableState<Int>,
  payItem: MutableState<Map<String, Any>>,
  incomeItem: MutableState<Map<String, Any>>,
  accountId: MutableState<AccountQuery20Vm.DataAccount>
) {
  // Restarts paging from the first page and drops the loaded summary
  fun reloadList() {
    // Sets pageIndex to 1, flips fav and reload, resets the data source and blanks the summary.
    // Flipping the two booleans gives a new value on every call, so anything that watches them
    // sees a change even on repeated reloads.
    scope.launch {
      pageIndex.intValue = 1
      fav.value = !fav.value
      reload.value = !reload.value
      dataSource.reset()
      stateSummary.value = StatStatisticsSummaryData()
    }
  }

  // Replaces the summary with a default one but copies the old id onto it, so the id survives the
  // reset.
  fun resetFilter() {
    val currentStatsId = statsState.value.id
    statsState.value = StatStatisticsSummaryData()
    statsState.value.id = currentStatsId
    reloadList()
  }

  Column(modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(id = R.color.color_FFFFFF))
      .padding(bottom = 10.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
  ) {
    // The first two callbacks set the same time defaults: empty income time, pay time "ALL", and
    // payTimeIndex and payType both 3. The others hide the keyboard and/or call reloadList.
    AllStatisticsFilterPanel(view, accountBooks,
        {
          // This first callback differs from the second only in clearing isSearchTimeIncome, where
          // the second clears isSearchTimePay.
          statsState.value.isSearchTimeIncome = false
          incomeTime.value = mapOf()
          payTime.value = mapOf("time" to "ALL")
          payTimeIndex.intValue = 3
          payType.value = 3
        },
        {
          statsState.value.isSearchTimePay = false
          incomeTime.value = mapOf()
          payTime.value = mapOf("time" to "ALL")
          payTimeIndex.intValue = 3
          payType.value = 3
        },
        ::resetFilter,
        {
          // The keyboard is hidden before the reload starts.
          keyboardController.hide()
          reloadList()
        },
        {
          keyboardController.hide()
          reloadList()
        },
        { reloadList() },
        { reloadList() },
        { reloadList() },
        { reloadList() },
        ::reloadList,
        { _ -> reloadList() },
        ::reloadList)
    // Passes the summary, the expanded flag, the counts of selected payers and payees, content
    // heights and no-data text. The two lambdas each return a percentage width string for a bar.
    AllStatisticsStatCard(
      stateSummary.value,
      expanded.value,
      statsState.value.payPersons.size,
      statsState.value.payeePersons.size,
      leftContentHeight(stateSummary.value, expanded.value),
      rightContentHeight(stateSummary.value, expanded.value),
      rightNoDataText(statsState.value),
      { amountItem ->
        val expenseTotal = maxOf(statsState.value.income, statsState.value.expense)

        // The scale is max(income, expense) and bars span up to 87.5%. If both are 0, the result
        // is "12.5%". Otherwise the expense share is used; a zero expense on a non-EXPENSE item
        // gives "87.5%". For example, income 200 and expense 100 give 100/200*87.5 = 43.75,
        // formatted with %.1f as "43.8%".
        when {
          expenseTotal == 0.0 -> "12.5%"
          amountItem == StatisticsAmountItem.EXPENSE -> "${String.format("%.1f", statsState.value.expense / expenseTotal * 87.5)}%"
          statsState.value.expense == 0.0 -> "87.5%"
          else -> "${String.format("%.1f", statsState.value.expense / expenseTotal * 87.5)}%"
        }
      },
      { amountItem ->
        val incomeTotal = maxOf(statsState.value.income, statsState.value.expense)

        // Only a zero income gives the "12.5%" floor. Otherwise income is scaled against the
        // larger total. For example, income 50 and expense 200 give 50/200*87.5 = 21.875, shown as
        // "21.9%". Income 200 and expense 100 give the full "87.5%".
        when {
          statsState.value.income == 0.0 -> "12.5%"
          else -> "${String.format("%.1f", statsState.value.income / incomeTotal * 87.5)}%"
        }
      },
      { },
      { expanded.value = !expanded.value })
  }
}
