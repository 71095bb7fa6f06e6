package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.StockStatCondition
import cn.valrorio.book.services.StockStatQueryParams
import cn.valrorio.book.services.bookStatisticsStockService
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.components.SmoothPagedListPage
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CashbookStatisticsStockPanel(
    onLayerClick: () -> Unit,
) {
    var displayDetailList by remember {
        mutableStateOf<List<Bill>>(emptyList())
    }
    var displaySummary by remember {
        mutableStateOf(StockComponentsStatStatisticsSummaryData())
    }
    var displayCondition by remember {
        mutableStateOf<StockStatCondition?>(null)
    }
    val stockStatListDataSource = remember {
        SmoothPagedListDataSource<Bill>(pageSize = 50, maxBatchSize = 50)
    }
    val queryParams = remember {
        mutableStateOf(
            StockStatQueryParams(
                queryDim = "2",
                global = false,
                styleType = 21,
                mainCurrency = "CNY",
                otherCurrency = "CNY",
                isFilterHidden = false,
                bookId = stockStatisticsBookId.value,
                start = 0,
                limit = 20,
                orderProp = "ctime",
                orderDir = 1,
                pageIndex = 1,
            )
        )
    }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    var isLoadingMore by remember { mutableStateOf(false) }
    var isLastPage by remember { mutableStateOf(false) }
    var pageNum by remember { mutableIntStateOf(1) }

    fun syncParam(): StockStatQueryParams = run {
        queryParams.value.copy()
    }

    fun editParams(
        transform: (StockStatQueryParams) -> Unit,
    ): StockStatQueryParams = run {
        // The transform runs on a copy, so queryParams itself is left unchanged.
        queryParams.value.copy().also(transform)
    }

    // Marks a bill selected when its ID for the active dimension matches an entry in that
    // dimension's ID list. Any other queryDim selects nothing.
    fun applyBillSelectedState(
        source: List<Bill>,
        query: StockStatQueryParams? = null,
    ): MutableList<Bill> {
        // A passed query only chooses the dimension. The ID lists are still read from the current
        // queryParams.
        val selectedClassify = query?.queryDim ?: queryParams.value.queryDim
        return source.map { item ->
            item.copy(selected = (selectedClassify == "1" && queryParams.value.ssids.any {
                it?.egt("${item.ssid}")
                    ?: false
            }) || (selectedClassify == "2" && queryParams.value.assetIds.any {
                it?.egt("${item.assetId}")
                    ?: false
            }) || (selectedClassify == "3" && queryParams.value.classifyIds.any {
                it?.egt("${item.classifyId}")
                    ?: false
            }) || (selectedClassify == "4" && queryParams.value.ownerIds.any {
                it?.egt("${item.ownerId}")
                    ?: false
            }) || (selectedClassify == "5" && queryParams.value.projectIds.any {
                it?.egt("${item.projectId}")
                    ?: false
            }) || (selectedClassify == "7" && queryParams.value.tagIds.any {
                it?.egt("${item.tagId}")
                    ?: false
            }))
        }.toMutableList()
    }

    suspend fun loadFirstPage(mode: LoadMode) {
        // A load already in progress wins. A refresh request is dropped, and its spinner is
        // cleared so it does not stay shown.
        if (isLoading || isLoadingMore) {
            if (mode == LoadMode.REFRESH) isRefreshing = false
            return
        }
        isLoading = true
        isRefreshing = mode == LoadMode.REFRESH
        if (mode == LoadMode.DIALOG) Uni.showLoading()
        try {
            // Reset the data source and page counter before fetching, so a failed fetch does not
            // keep stale paging.
            stockStatListDataSource.beginFirstPage()
            pageNum = 1
            val pageParams = editParams { it.pageIndex = 1 }
            // The request runs on the IO dispatcher. State is written only after it returns.
            val pageData = withContext(Dispatchers.IO) {
                bookStatisticsStockService.getStockStatList(pageNum, 20)
            }
            displayCondition = pageData.condition
            displaySummary = pageData.data.toSummaryData()
            displayDetailList = applyBillSelectedState(pageData.list, pageParams)
            // The total is at least the number of rows received, and a non-positive server
            // pageSize falls back to the request size of 20.
            stockStatListDataSource.initialize(
                SmoothPagedListPage(
                    items = displayDetailList,
                    total = pageData.total.coerceAtLeast(displayDetailList.size),
                    totalPage = pageData.totalPage,
                    pageSize = pageData.pageSize.takeIf { it > 0 } ?: 20,
                    // A page shorter than the request size means nothing more to load
                    lastPage = pageData.lastPage || displayDetailList.size < 20,
                )
            )
            isLastPage = pageData.lastPage
            syncParam()
            // The dialog spinner is shown only in DIALOG mode, so it is hidden on both the success
            // and failure paths.
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
        } catch (e: Exception) {
            // On failure the list and summary are emptied, and paging is not marked finished.
            displayDetailList = emptyList()
            stockStatListDataSource.restoreCached(emptyList())
            displaySummary = StockComponentsStatStatisticsSummaryData()
            isLastPage = false
            if (mode == LoadMode.DIALOG) Uni.hideLoading()
        } finally {
            isLoading = false
            isRefreshing = false
            isLoadingMore = false
        }
    }

    suspend fun requestSmoothPage(targetPage: Int): SmoothPagedListPage<Bill> {
        val pageData = withContext(Dispatchers.IO) {
            bookStatisticsStockService.getStockStatList(targetPage, 20)
        }
        val mappedBills = applyBillSelectedState(pageData.list)
        return SmoothPagedListPage(
            items = mappedBills,
            total = pageData.total.coerceAtLeast((targetPage - 1) * 20 + mappedBills.size),
            totalPage = pageData.totalPage,
            pageSize = pageData.pageSize.takeIf { it > 0 } ?: 20,
            lastPage = pageData.lastPage || mappedBills.size < 20,
        )
    }

    fun onSmoothPageLoaded(targetPage: Int, page: SmoothPagedListPage<Bill>) {
        displayDetailList = stockStatListDataSource.loadedItems()
        // max keeps pageNum from moving back when an earlier page finishes after a later one.
        pageNum = max(pageNum, targetPage)
        isLastPage = page.lastPage
    }

}

private fun Map<String, Any?>.toSummaryData(): StockComponentsStatStatisticsSummaryData =
    StockComponentsStatStatisticsSummaryData(
        totalCount = Uni.isEmpty(this["totalProfitBillCount"])
            .numToStr() + Uni.isEmpty(this["totalLossBillCount"]).numToStr(),
        incomeTotal = Uni.isEmpty(this["totalValue"]).numToStr(),
        incomeCount = Uni.isEmpty(this["totalProfitBillCount"]).numToStr(),
        loseTotal = Uni.isEmpty(this["totalProfit"]).numToStr(),
        loseCount = Uni.isEmpty(this["totalLossBillCount"]).numToStr(),
    )
