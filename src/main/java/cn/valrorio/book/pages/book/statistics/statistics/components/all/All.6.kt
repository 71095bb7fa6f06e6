package cn.valrorio.book.pages.book.statistics.statistics.components.all

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.all.components.StatStatisticsSummaryData
import cn.valrorio.book.services.AllCondition
import cn.valrorio.book.services.AllQueryParams
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.Refresher
import cn.valrorio.common.components.SmoothPagedList
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.models.BrandFilterInfo
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.launch

@Composable
fun CashbookStatisticsAllPanel(
    isPanelActive: State<Boolean>,
    controller: KeyboardCustomController
) {
    // The delegate reads the State each time it is used, so the event handler below sees the
    // current active flag, not the one captured when it subscribed.
    val panelActive by isPanelActive
    var billList by remember { mutableStateOf(listOf<Bill>()) }
    var loading by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var lastPage by remember { mutableStateOf(false) }
    // Paging starts at 1, matching the pageIndex that clearing the filters resets to.
    var pageNum by remember { mutableIntStateOf(1) }
    var param by remember {
        mutableStateOf(AllQueryParams())
    }

    // The remembered source is kept across recomposition, so the loaded rows are not rebuilt on
    // every state change.
    val smoothList = remember {
        SmoothPagedListDataSource<Bill>()
    }

    var condition by remember {
        mutableStateOf(AllCondition())
    }
    var summaryData by remember {
        mutableStateOf(StatStatisticsSummaryData())
    }
    // Loads launched here are cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    val lazyListState = rememberLazyListState()

    // Resets every selected filter and reloads the first page
    fun onClearSelectedClick() {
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
            // The cleared query must start from the first page, or the reload could ask for a page
            // past the end of the smaller result.
            next.pageIndex = 1
        }
        scope.launch {
            loadFirstPage(LoadMode.DIALOG)
        }
    }

    // The Unit key subscribes once per entry into composition, not on each recomposition.
    DisposableEffect(Unit) {
        // Reloads the list whenever the panel is shown while it is active
        val showEventSubscriptionId = EventUtil.on("statistics-all-show") {
            // Hidden panels ignore the show event, so only the active panel reloads.
            if (!panelActive) return@on
            scope.launch {
                loadFirstPage(LoadMode.DIALOG)
            }
        }
        onDispose {
            // Unsubscribing stops later show events from reaching a handler whose scope is already
            // cancelled.
            EventUtil.off(showEventSubscriptionId)
        }
    }

    Column {
        Refresher(
            onRefresh = {
                scope.launch {
                    // Pull to refresh uses REFRESH mode, while the show event and clearing the
                    // filters use DIALOG.
                    loadFirstPage(LoadMode.REFRESH)
                }
            }
        ) {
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
                        AllFilterPanel(
                            params = filterParamView,
                            onClearSelectedClick = { onClearSelectedClick() }
                        )
                        StatStatisticsSummaryHeaderView(summary = summaryData)
                    }
                },
                footer = {
                    item {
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
