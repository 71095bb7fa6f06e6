package cn.valrorio.book.pages.book.statistics.statistics.components.sold

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.sold.components.SoldComponentsStatStatisticsSummaryData
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.launch

@Composable
fun CashbookStatisticsSoldPanel(
    visiblePanels: List<FilterTypes>,
    showExternalAdd: Boolean,
    onSettingClick: () -> Unit,
    onStatPageClick: () -> Unit,
    saleName: String?,
    authCode: String?,
    payeeName: String?,
    express: Boolean,
) {
    val scope = rememberCoroutineScope()
    // Remembered without keys, so express and payeeName are read only on first composition; later
    // changes to them do not rebuild the query.
    val paramProvider = remember { provideInitSoldQueryParam(express, payeeName) }
    val params = remember { mutableStateOf(paramProvider.provide()) }
    val pageNum = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val loadingMore = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val lastPage = remember { mutableStateOf(false) }
    // Starts from the provider's no-stat condition rather than from the current params.
    val statCond = remember { mutableStateOf(paramProvider.noStat()) }
    val summaryData = remember { mutableStateOf(SoldComponentsStatStatisticsSummaryData()) }
    // A show event triggers a reload only while neither a load nor a pull-to-refresh is running,
    // so repeated show events cannot start overlapping first-page loads.
    val canReloadOnShow = remember { derivedStateOf { !loading.value && !refreshing.value } }
    val billList = remember { mutableStateOf<List<Bill>>(emptyList()) }
    val dataSource = remember { SmoothPagedListDataSource<Bill>() }
    val listState = rememberLazyListState()

    // Subscribes once when the panel enters composition and unsubscribes on dispose, so the show
    // handler never outlives this panel.
    DisposableEffect(Unit) {
        val showEventSubscriptionId = EventUtil.on("statistics-sold-show") {
            if (canReloadOnShow.value) {
                scope.launch {
                    loadFirstPage(LoadMode.DIALOG)
                }
            }
        }

        onDispose {
            EventUtil.off(showEventSubscriptionId)
        }
    }

    // The item is the displayed chip label; it must match one of these strings exactly, and any
    // other label only resets pageIndex.
    fun onRemoveSelectedClick(item: String) {
        editParams {
            when (item) {
                "出入库申请" -> it.churus = emptyList()
                "总览关联账本" -> it.links = emptyList()
                "筛选" -> it.filters = emptyList()
                "付款人" -> it.payPersons = emptyList()
                "合车人" -> it.hechePersons = emptyList()
                "收款人" -> it.payeePersons = emptyList()
                "收车人" -> it.getcarPersons = emptyList()
                "销售人" -> it.salePersons = emptyList()
                "利润分配" -> it.profits = emptyList()
                "客户来源" -> it.customerSources = emptyList()
                "开票过户" -> it.kaipiaos = emptyList()
                "收支账户" -> it.payAccounts = emptyList()
                "收支项目" -> it.items = emptyList()
                "收车渠道" -> it.getcarChannels = emptyList()
                "检测报告" -> it.reports = emptyList()
                "车库位置" -> it.carports = emptyList()
                "车辆品牌" -> it.brandInfo = BrandFilterInfo()
                "车辆标签" -> it.carLabels = emptyList()
                "销售方式" -> {
                    // The sale-type chip covers two fields, so both the sale type and its loan
                    // choices are cleared together.
                    it.saletype = ""
                    it.loan = emptyList()
                }

                else -> {}
            }
            // Paging restarts at 1 so the changed filters are not applied to a later page.
            it.pageIndex = 1
        }
    }

    // Clears every filter that a single chip can remove and resets paging, then reloads from the
    // first page.
    fun onClearSelectedClick() {
        editParams {
            it.getcarPersons = emptyList()
            it.salePersons = emptyList()
            it.payPersons = emptyList()
            it.payeePersons = emptyList()
            it.filters = emptyList()
            it.getcarChannels = emptyList()
            it.carLabels = emptyList()
            it.carports = emptyList()
            it.payAccounts = emptyList()
            it.customerSources = emptyList()
            it.churus = emptyList()
            it.reports = emptyList()
            it.profits = emptyList()
            it.items = emptyList()
            it.links = emptyList()
            it.kaipiaos = emptyList()
            it.hechePersons = emptyList()
            it.saletype = ""
            it.loan = emptyList()
            it.brandInfo = BrandFilterInfo()
            it.pageIndex = 1
        }

        // The reload uses the dialog mode, the same one used when the panel is shown again.
        scope.launch {
            loadFirstPage(LoadMode.DIALOG)
        }
    }

    CommonPageContainer(
        title = R.string.cashbook_statistics_sold_title,
        showExternalAdd = showExternalAdd,
        onSettingClick = onSettingClick,
        onStatPageClick = onStatPageClick,
    ) {
        Refresher(
            refreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // Pull-to-refresh uses its own mode, so its progress is shown by the refresher
                    // rather than a dialog.
                    loadFirstPage(LoadMode.REFRESH)
                }
            },
        ) {
            SmoothPagedList(
                dataSource,
                ::loadPage,
                Modifier
                    .fillMaxSize()
                    // white while the list is empty, grey behind the bill rows otherwise
                    .background(
                        colorResource(
                            if (billList.value.isEmpty()) R.color.color_FFFFFF else R.color.color_F0F0F0
                        )
                    ),
                listState,
                cappedFlingBehavior,
                preloadDistance = 300.dp,
                itemHeight = 107.dp,
                enableLoadMore = true,
                onPageLoaded = ::onPageLoaded,
                header = {
                    item {
                        SoldStatQuickFiltersBar(
                            params = params,
                            visiblePanels = visiblePanels,
                            onRemoveSelectedClick = ::onRemoveSelectedClick,
                            onClearSelectedClick = ::onClearSelectedClick,
                        )
                    }
                },
                footer = {
                    item {
                        // Adds space below the last bill so the bottom padding area does not cover
                        // it.
                        Spacer(Modifier.height(bottomPadding))
                    }
                },
                emptyContent = {
                    SoldEmptyView(loading = loading.value)
                },
                key = { it.id },
            ) { index, bill ->
                SoldBillItem(
                    index = index,
                    bill = bill,
                    params = params,
                    scope = scope,
                )
            }
        }
    }
}
