/*
 * Backs the statistics history panel: edits the shared HistoryQueryParams state and starts a
 * first-page reload, renders the summary card and the loading and empty placeholders, and converts
 * loosely typed response data into typed models. Every click handler follows the same order. It
 * edits the params through cashbookStatisticsHistoryPanelEditParams, resets pageIndex to 1, and
 * then launches cashbookStatisticsHistoryPanelLoadFirstPage in the given scope with the same
 * loading, paging, list and summary states. The tags that buildSelectedList produces are the input
 * that the remove handler maps back to params fields. The as* helpers and the item mappers accept
 * a Map, a JSONObject, a JSON string or an already typed object, and fall back to defaults instead
 * of throwing.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history

import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.CashbookStatisticsStockStatCard
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StockComponentsStatStatisticsSummaryData
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsAmountItem as StockAmountItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsLineItem as StockLineItem
import cn.valrorio.book.pages.book.statistics.statistics.components.stock.components.StatisticsHecheItem as StockHecheItem
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.ComponentsStatStatisticsSummaryData
import cn.valrorio.book.services.HistoryCondition
import cn.valrorio.book.services.HistoryQueryParams
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.SmoothPagedListDataSource
import cn.valrorio.common.models.Bill
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistorySelectedTagItem
import cn.valrorio.common.models.BrandFilterInfo
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.HistoryFilterPanelParamView
import cn.valrorio.common.components.SmoothPagedList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsAmountItem
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.utils.EventUtil
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.HorizontalDivider
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsBillItem
import cn.valrorio.book.pages.book.statistics.statistics.components.item.CashbookStatisticsToggle
import cn.valrorio.book.pages.book.statistics.statistics.components.item.openStatisticsVehicleDetails
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsHecheItem
import cn.valrorio.book.pages.book.statistics.statistics.components.history.components.StatisticsLineItem
import cn.valrorio.common.models.LinkBookFilterRef
import cn.valrorio.common.models.PersonFilterRef
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// Date and price handlers of the history panel that update the query parameters and start a
// first-page reload, plus the price keyboard or modal that feeds them.

/**
 * 清空某个已选筛选项
 */
// The it-lambda form of editParams the panel's click handlers use.
internal fun cashbookStatisticsHistoryPanelEditParams(state: MutableState<HistoryQueryParams>, transform: (HistoryQueryParams) -> Unit): HistoryQueryParams = editParams(state) { transform(this) }

/**
 * Removes the filter behind one selected tag, chosen by its position in list, then reloads the
 * first page. Each label that buildSelectedList emits has a matching branch here, so the label
 * text on both sides must stay identical.
 */
internal fun cashbookStatisticsHistoryPanelOnRemoveSelectedClick(
    list: List<HistorySelectedTagItem>,
    scope: CoroutineScope,
    param: MutableState<HistoryQueryParams>,
    source: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>,
    index: Int
) {
    // An index out of range or a tag without a type ends the call here, so nothing is edited and
    // no reload starts.
    val item = list.getOrNull(index) ?: return
    val type = item.type ?: return
    // A type that matches no branch clears no field, but pageIndex is still reset and the page
    // still reloads.
    cashbookStatisticsHistoryPanelEditParams(param) {
        when (type) {
            "合车人" -> it.hechePersons = emptyList()
            "收车人" -> it.getcarPersons = emptyList()
            "付款人" -> it.payPersons = emptyList()
            "收款人" -> it.payeePersons = emptyList()
            "销售人" -> it.salePersons = emptyList()
            "开票过户" -> it.kaipiaos = emptyList()
            "出入库申请" -> it.churus = emptyList()
            "检测报告" -> it.reports = emptyList()
            "车辆标签" -> it.carLabels = emptyList()
            "车辆品牌" -> it.brandInfo = BrandFilterInfo()
            "筛选" -> it.filters = emptyList()
            "收车渠道" -> it.getcarChannels = emptyList()
            "客户来源" -> it.customerSources = emptyList()
            "销售方式" -> {
                // Sale type and loan share one tag (buildSelectedList joins them), so removing
                // that tag clears both values together.
                it.saletype = ""
                it.loan = emptyList()
            }
            "收支项目" -> it.items = emptyList()
            "车库位置" -> it.carports = emptyList()
            "收支账户" -> it.payAccounts = emptyList()
            "总览关联账本" -> it.links = emptyList()
        }
        // A changed filter makes the old paging position meaningless, so the query restarts from
        // page 1.
        it.pageIndex = 1
    }

    // The reload runs after the edit has been written to param, so it queries with the cleared
    // filter.
    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            source,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            param,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * 点击清空“已选”按钮事件
 * @param scope
 * @param state
 * @param smoothList
 * @param loading
 * @param loadingMore
 * @param refreshing
 * @param pageNum
 * @param condition
 * @param summaryData
 * @param billList
 * @param lastPage
 */
internal fun onClearSelectedClick(
    scope: CoroutineScope,
    state: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    pageNum: MutableIntState,
    condition: MutableState<HistoryCondition>,
    summaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    billList: MutableState<List<Bill>>,
    lastPage: MutableState<Boolean>
) {
    // Resets every field that buildSelectedList can turn into a tag. startDate, selectAll and the
    // price range are not assigned here, so they survive a clear-all.
    cashbookStatisticsHistoryPanelEditParams(state) { next ->
        next.getcarPersons = listOf()
        next.salePersons = listOf()
        next.payPersons = listOf()
        next.payeePersons = listOf()
        next.filters = listOf()
        next.getcarChannels = listOf()
        next.carLabels = listOf()
        next.carports = listOf()
        next.payAccounts = listOf()
        next.customerSources = listOf()
        next.churus = listOf()
        next.reports = listOf()
        next.items = listOf()
        next.links = listOf()
        next.kaipiaos = listOf()
        next.hechePersons = listOf()
        next.saletype = ""
        next.loan = listOf()
        next.brandInfo = BrandFilterInfo()

        // Paging restarts at 1, as in the single-tag removal.
        next.pageIndex = 1
    }
    // Uses the same reload call and LoadMode.DIALOG as the other handlers, so every filter change
    // reloads the same way.
    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            smoothList,
            loading,
            loadingMore,
            refreshing,
            pageNum,
            state,
            condition,
            summaryData,
            billList,
            lastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Returns one fixed key whatever the bill holds, so every bill row reports the same content type.
 */
internal fun historyBillContentType(bill: Bill): Any = "statistics_history_bill"

/**
 * Adds one extra list item with an empty spacer of the given height after the rows.
 */
internal fun LazyListScope.historyBottomSpacer(height: Dp) {
    item {
        Spacer(Modifier.height(height))
    }
}

/**
 * The shared commit path for both price bounds. It validates the raw text, fills the other bound
 * from the current params, orders the pair, stores both, and reloads the first page. On invalid
 * input it shows a toast and leaves the params and the list untouched.
 */
private fun commitPrice(
    scope: CoroutineScope,
    panelParams: MutableState<HistoryQueryParams>,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    isStart: Boolean,
    raw: String
) {
    // Strips blanks, commas and a trailing "元" before validating. For example, " 1,200元" becomes
    // "1200".
    val value = normalizePriceInput(raw)
    val validValue = isValidPriceInput(value)
    if (!validValue) { Uni.showToast("请输入正确金额"); return }
    // Only the bound being edited takes the new value. The other one is re-read from the current
    // params so that it can be compared and stored again.
    var start = if (isStart) value else readParams(panelParams).startPrice
    var end = if (isStart) readParams(panelParams).endPrice else value
    // A blank bound gives null here, so no swap happens and an open-ended range is kept as
    // entered.
    val sValue = start.toDoubleOrNull()
    val eValue = end.toDoubleOrNull()
    // Keep the range ordered: swap when the minimum exceeds the maximum.
    if (sValue != null && eValue != null && sValue > eValue) {
        run { val t = start; start = end; end = t }
    }
    // Both bounds are written together because the swap may have moved the new value into the
    // other slot. For example, entering a minimum of 500 while the maximum is 300 stores 300 and
    // 500.
    cashbookStatisticsHistoryPanelEditParams(panelParams) {
        it.startPrice = start
        it.endPrice = end
        it.pageIndex = 1
    }
    // Launched only after the params edit, so the first page is queried with the committed range.
    scope.launch {
        cashbookStatisticsHistoryPanelLoadFirstPage(
            smoothList,
            panelLoading,
            panelLoadingMore,
            panelRefreshing,
            panelPageNum,
            panelParams,
            panelCondition,
            panelSummaryData,
            panelBillList,
            panelLastPage,
            LoadMode.DIALOG
        )
    }
}

/**
 * Asks for one price bound, preferring the custom numeric keyboard and falling back to an editable
 * modal when no controller is given. Both routes pass the entered text to commitPrice, so
 * validation, swapping and the reload are the same either way.
 */
internal fun openPriceKeyboard(
    keyboardController: KeyboardCustomController?,
    panelParams: MutableState<HistoryQueryParams>,
    scope: CoroutineScope,
    smoothList: SmoothPagedListDataSource<Bill>,
    panelLoading: MutableState<Boolean>,
    panelLoadingMore: MutableState<Boolean>,
    panelRefreshing: MutableState<Boolean>,
    panelPageNum: MutableIntState,
    panelCondition: MutableState<HistoryCondition>,
    panelSummaryData: MutableState<ComponentsStatStatisticsSummaryData>,
    panelBillList: MutableState<List<Bill>>,
    panelLastPage: MutableState<Boolean>,
    isStart: Boolean
) {
    // isStart picks both the title and the bound that pre-fills the input, so the same function
    // serves the minimum and the maximum.
    val title = if (isStart) "车辆成本最小值" else "车辆成本最大值"
    val params = readParams(panelParams)
    val currentValue = if (isStart) params.startPrice else params.endPrice
    // When a controller exists the keyboard handles input and the modal is never shown.
    if (keyboardController != null) {
        keyboardController.open(
            KeyboardCustomOptions(
                type = KeyboardCustomPanelType.NUMX,
                inputType = KeyboardCustomInputType.DIGIT,
                title = title,
                defaultValue = currentValue,
                placeholder = "请输入金额",
                maxlength = 10,
                valueColor = Color(0xFFC40000),
                unit = "元",
                autoFocus = true,
                autoClose = true,
                onConfirm = { value ->
                    commitPrice(
                        scope, panelParams, smoothList, panelLoading, panelLoadingMore, panelRefreshing, panelPageNum,
                        panelCondition, panelSummaryData, panelBillList, panelLastPage, isStart, value
                    )
                }
            )
        )
        // This return stops the modal from opening on top of the keyboard.
        return
    }
    // Fallback path: an editable system modal pre-filled with the current bound and limited to 10
    // characters, the same limit as the keyboard.
    Uni.showModal(
        title = title,
        content = currentValue,
        editable = true,
        placeholderText = "请输入金额",
        maxLength = 10,
        success = { res: UniShowModalResult ->
            if (res.confirm) {
                // Only a confirm commits. Cancelling leaves the params and the list unchanged.
                commitPrice(
                    scope, panelParams, smoothList, panelLoading, panelLoadingMore, panelRefreshing, panelPageNum,
                    panelCondition, panelSummaryData, panelBillList, panelLastPage, isStart, res.content
                )
            }
        }
    )
}

/**
 * The public entry point. It passes modifier and onNavigate straight to
 * CashbookStatisticsHistoryPanel, which does all the work.
 */
@Composable
fun History(
    modifier: Modifier = Modifier,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookStatisticsHistoryPanel(
        modifier = modifier,
        onNavigate = onNavigate
    )
}

/**
 * A white full-width column with an animated GIF placed between fixed spacers, shown while data
 * loads.
 */
@Composable
internal fun HistoryLoadingState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(75.dp))
        GifResourceImage(
            resId = R.drawable.loading2,
            modifier = Modifier.size(90.dp, 60.dp),
            contentScale = ContentScale.FillBounds
        )
        Spacer(modifier = Modifier.height(60.dp))
    }
}

/**
 * A white full-width column showing a static image between spacers, for a query that returns no
 * bills.
 */
@Composable
internal fun HistoryEmptyState() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(55.dp))
        Image(
            painter = painterResource(R.drawable.no_bill_date3),
            contentDescription = null,
            modifier = Modifier.size(150.dp, 75.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.height(60.dp))
    }
}

/**
 * The summary card of the history panel: a past date's stock summary, shown on the stock panel's
 * card. A balance (总结余) takes balanceColor, a cost costColor.
 */
@Composable
internal fun HistoryStatCard(
    data: ComponentsStatStatisticsSummaryData,
    param: HistoryQueryParams,
    showMore: Boolean,
    costColor: Color,
    balanceColor: Color,
    onToggleShowMore: () -> Unit
) {
    // Converts the history data to the stock card's types, and derives each label and value from
    // the sign of its amount. allCostColor compares against the same text that allCostText
    // returns, so both must change together.
    CashbookStatisticsStockStatCard(
        summaryData = data.toStockSummaryData(),
        showMore = showMore,
        payPersonsCount = param.payPersons.size,
        payeePersonsCount = param.payeePersons.size,
        allCostText = data.allCostText(),
        allCostValue = data.allCostValue(),
        allCostColor = if (data.allCostText() == "总成本") costColor else balanceColor,
        noHecheCostText = data.noHecheCostText(),
        noHecheCostValue = data.noHecheCostValue(),
        perCostText = data.perCostText(),
        perCostValue = data.perCostValue(),
        leftHeight = data.leftContentHeight(showMore),
        rightHeight = data.rightContentHeight(showMore),
        rightNoDataText = param.rightNoDataText(),
        resolvePayPersonName = { StatisticsAmountItem(it.userId, it.name, it.value).resolvePersonAmountName(param.payPersons) },
        resolvePayeePersonName = { StatisticsAmountItem(it.userId, it.name, it.value).resolvePersonAmountName(param.payeePersons) },
        onShowTip = { EventUtil.fire("statistics-showTip", emptyMap<String, Any>()) },
        onToggleShowMore = onToggleShowMore
    )
}

/**
 * Builds the stock summary positionally. Most arguments are Strings, so this order must follow the
 * stock class's constructor exactly: a swapped pair would still compile and show values under the
 * wrong labels.
 */
private fun ComponentsStatStatisticsSummaryData.toStockSummaryData() = StockComponentsStatStatisticsSummaryData(
    stockCars, allCost, allCostHeche, payPersonCost,
    payPersonCosts.map { StockAmountItem(it.userId, it.name, it.value) },
    payeePersonSale,
    payeePersonSales.map { StockAmountItem(it.userId, it.name, it.value) },
    paidCost, surplusCost, allSale, paidSale, paidServiceCharge, surplusSale,
    stockPerPrice, stockPerDay, stockShortestDay, stockLongestDay,
    list.map { StockLineItem(it.name, it.value, it.paid, it.refund, it.unpaid, it.serviceCharge) },
    list2.map { StockLineItem(it.name, it.value, it.paid, it.refund, it.unpaid, it.serviceCharge) },
    heches.map { StockHecheItem(it.portrait, it.nickname, it.userId, it.count, it.stockPerDay, it.allMoney, it.showAllProfit, it.allProfitName, it.allProfit, it.showProfit, it.profitName, it.profit) }
)

/**
 * Builds the filter panel's view model. The start date is shown as a slash-separated placeholder
 * instead of the raw value.
 */
internal fun HistoryQueryParams.toFilterPanelParamView(): HistoryFilterPanelParamView {
    return HistoryFilterPanelParamView(
        startDate = startDate.toDatePlaceholder(),
        selectAll = selectAll,
        startPrice = startPrice,
        endPrice = endPrice
    )
}

/**
 * Turns each non-empty filter in the params into a labelled tag, in a fixed order. Person and
 * linked-book filters show their names, and the plain string filters show their values as stored.
 */
internal fun buildSelectedList(param: HistoryQueryParams): List<HistorySelectedTagItem> {
    val result = mutableListOf<HistorySelectedTagItem>()
    if (param.getcarPersons.isNotEmpty()) {
        result += HistorySelectedTagItem("收车人", param.getcarPersons.map { it.name })
    }
    if (param.salePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("销售人", param.salePersons.map { it.name })
    }
    if (param.payPersons.isNotEmpty()) {
        result += HistorySelectedTagItem("付款人", param.payPersons.map { it.name })
    }
    if (param.payeePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("收款人", param.payeePersons.map { it.name })
    }
    if (param.filters.isNotEmpty()) {
        result += HistorySelectedTagItem("筛选", param.filters)
    }
    if (param.getcarChannels.isNotEmpty()) {
        result += HistorySelectedTagItem("收车渠道", param.getcarChannels)
    }
    if (param.carLabels.isNotEmpty()) {
        result += HistorySelectedTagItem("车辆标签", param.carLabels)
    }
    if (param.carports.isNotEmpty()) {
        result += HistorySelectedTagItem("车库位置", param.carports)
    }
    if (param.payAccounts.isNotEmpty()) {
        result += HistorySelectedTagItem("收支账户", param.payAccounts)
    }
    if (param.customerSources.isNotEmpty()) {
        result += HistorySelectedTagItem("客户来源", param.customerSources)
    }
    if (param.churus.isNotEmpty()) {
        result += HistorySelectedTagItem("出入库申请", param.churus)
    }
    if (param.reports.isNotEmpty()) {
        result += HistorySelectedTagItem("检测报告", param.reports)
    }
    // Ledger item entries are shown without their first two characters unless that would leave
    // only blanks. For example, a two-character value is shown unchanged.
    if (param.items.isNotEmpty()) {
        // Drop the two-character prefix unless nothing but blanks would remain
        result += HistorySelectedTagItem("收支项目", param.items.map { item -> item.drop(2).takeIf { it.isNotBlank() } ?: item })
    }
    if (param.links.isNotEmpty()) {
        result += HistorySelectedTagItem("总览关联账本", param.links.map { it.name })
    }
    if (param.kaipiaos.isNotEmpty()) {
        result += HistorySelectedTagItem("开票过户", param.kaipiaos)
    }
    if (param.hechePersons.isNotEmpty()) {
        result += HistorySelectedTagItem("合车人", param.hechePersons.map { it.name })
    }
    // The sale type opens the tag and any loan entries follow it. Loans alone, with a blank sale
    // type, produce no tag.
    if (param.saletype.isNotBlank()) {
        result += HistorySelectedTagItem("销售方式", listOf(param.saletype) + param.loan)
    }
    // The brand tag depends on carBrandId, not on the display names. Its text joins brand and
    // series and is trimmed, so an empty series leaves no trailing space.
    if (param.brandInfo.carBrandId.isNotBlank()) {
        result += HistorySelectedTagItem("车辆品牌", listOf("${param.brandInfo.brand} ${param.brandInfo.series}".trim()))
    }
    return result
}

/**
 * Left column height: 520.dp when expanded, 165.dp when there are no heche rows, and 240.dp
 * otherwise.
 */
private fun ComponentsStatStatisticsSummaryData.leftContentHeight(showMore: Boolean): Dp {
    if (showMore) return 520.dp
    if (heches.isEmpty()) return 165.dp
    return 240.dp
}

/**
 * The right column follows the left one, but also needs list or list2 rows to reach 240.dp. For
 * example, heches present with both lists empty gives 165.dp.
 */
private fun ComponentsStatStatisticsSummaryData.rightContentHeight(
    showMore: Boolean
): Dp {
    return when {
        showMore -> 520.dp
        heches.isEmpty() -> 165.dp
        // Only reached when heches is non-empty, so a non-empty list alone cannot raise the height
        // while heches is empty.
        list.isNotEmpty() || list2.isNotEmpty() -> 240.dp
        else -> 165.dp
    }
}

/**
 * The payer filter takes priority. With both payer and payee filters set, the payer message is
 * used.
 */
private fun HistoryQueryParams.rightNoDataText(): String {
    return when {
        payPersons.isNotEmpty() -> "暂无付款项目"
        payeePersons.isNotEmpty() -> "暂无收款项目"
        else -> "暂无详细统计"
    }
}

/**
 * Prefers the name from the selected person filter that matches this item's userId, and falls back
 * to the item's own name.
 */
private fun StatisticsAmountItem.resolvePersonAmountName(
    selectedList: List<PersonFilterRef>
): String {
    // A userId of 0 has no person to look up, so the item's own name is used.
    if (userId == 0L) return name
    return selectedList.firstOrNull { it.userId == userId }?.name ?: name
}

/**
 * Any "-" in the amount switches the label to the balance form. For example, "-300元" is labelled
 * "总结余".
 */
private fun ComponentsStatStatisticsSummaryData.allCostText(): String {
    return if (allCost.contains("-")) "总结余" else "总成本"
}

/**
 * Every "-" is removed, so "-300元" is shown as "300元" next to the balance label chosen above.
 */
private fun ComponentsStatStatisticsSummaryData.allCostValue(): String {
    return allCost.replace("-", "")
}

/**
 * Same sign rule as allCostText, applied to the cost that excludes heche persons.
 */
private fun ComponentsStatStatisticsSummaryData.noHecheCostText(): String {
    return if (allCostHeche.contains("-")) "不含合车人结余" else "不含临时合车人总成本"
}

private fun ComponentsStatStatisticsSummaryData.noHecheCostValue(): String {
    return allCostHeche.replace("-", "")
}

/**
 * Same sign rule, applied to the per-car average.
 */
private fun ComponentsStatStatisticsSummaryData.perCostText(): String {
    return if (stockPerPrice.contains("-")) "平均结余" else "平均成本"
}

private fun ComponentsStatStatisticsSummaryData.perCostValue(): String {
    return stockPerPrice.replace("-", "")
}

/**
 * Picks the prevailing car type by counting bills. Any carType other than the two named ones,
 * including null, counts as a private car.
 */
internal fun List<Bill>.resolveCarType(): String {
    var truckCountByType = 0
    var privateCountByType = 0
    var motorcycleCountByType = 0
    forEach { bill ->
        when (bill.carType) {
            "卡车货车" -> truckCountByType++
            "摩托车" -> motorcycleCountByType++
            else -> privateCountByType++
        }
    }
    // Ties fall to the private car, except that truck wins a tie with motorcycle. For example, 2
    // trucks and 2 private cars gives "私家车", while 3 trucks, 3 motorcycles and 1 private car gives
    // "卡车货车". An empty list gives "私家车".
    return when {
        truckCountByType > privateCountByType && truckCountByType >= motorcycleCountByType -> "卡车货车"
        motorcycleCountByType > privateCountByType &&
            motorcycleCountByType > truckCountByType -> "摩托车"
        else -> "私家车"
    }
}

/**
 * A blank date becomes the dashed placeholder, and any other value has its dashes replaced with
 * slashes for display.
 */
private fun String.toDatePlaceholder(): String {
    return trim().takeIf { it.isNotBlank() }?.replace("-", "/") ?: "----/--/--"
}

/**
 * Converts a displayed date back to the picker's dash format and returns "" for anything it cannot
 * read.
 */
internal fun String.normalizeDateForPicker(): String {
    val trimmed = trim()
    // Catches the dashed placeholder that toDatePlaceholder produces, so the picker gets an empty
    // value instead of trying to parse it.
    if (trimmed.isBlank() || trimmed.contains("----")) return ""
    val normalized = trimmed.replace("/", "-")
    // Parses strictly against yyyy-MM-dd and then formats again. A month or day without its
    // leading zero fails to parse, and so yields "".
    return runCatching {
        LocalDate.parse(normalized, dateFormatter).format(dateFormatter)
    }.getOrDefault("")
}

/**
 * Only the outer blanks, commas and one trailing "元" are removed. Inner spaces stay, and
 * isValidPriceInput then rejects them.
 */
private fun normalizePriceInput(value: String): String {
    return value.trim()
        .replace(",", "")
        .removeSuffix("元")
}

/**
 * A blank value is valid, which lets the user clear a bound.
 */
private fun isValidPriceInput(value: String): Boolean {
    if (value.isBlank()) return true
    // Accepts an optional minus sign, digits, and at most two decimals. "-12.5" and "12." match,
    // while "12.345" and "1e3" do not.
    return Regex("""-?\d+(\.\d{0,2})?""").matches(value)
}

/**
 * Its keys are the ones toPersonFilterRefOrNull reads back, so a ref survives a round trip through
 * a map.
 */
internal fun PersonFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "name" to name,
        "userId" to userId
    )
}

/**
 * Its keys match what toLinkBookFilterRefOrNull reads.
 */
internal fun LinkBookFilterRef.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bookId" to bookId,
        "name" to name
    )
}

/**
 * Its keys match the fields that toBrandFilterInfo reads back.
 */
internal fun BrandFilterInfo.toMapValue(): Map<String, Any?> {
    return mapOf(
        "brand" to brand,
        "carBrandId" to carBrandId,
        "series" to series,
        "carSeriesId" to carSeriesId
    )
}

/**
 * A missing or blank field gets a unit-bearing zero default such as "0元" or "0天". The four sale
 * fields have no such default and stay "" when absent. Numbers are turned into their text, so 12
 * becomes "12".
 */
internal fun Map<String, Any?>.toHistorySummaryData(): ComponentsStatStatisticsSummaryData {
    return ComponentsStatStatisticsSummaryData(
        stockCars = get("stockCars").asString("0辆").ifBlank { "0辆" },
        allCost = get("allCost").asString("0元").ifBlank { "0元" },
        allCostHeche = get("allCostHeche").asString("0元").ifBlank { "0元" },
        payPersonCost = get("payPersonCost").asString("0元").ifBlank { "0元" },
        payPersonCosts = get("payPersonCosts").toStatisticsAmountItems(),
        payeePersonSale = get("payeePersonSale").asString("0元").ifBlank { "0元" },
        payeePersonSales = get("payeePersonSales").toStatisticsAmountItems(),
        paidCost = get("paidCost").asString("0元").ifBlank { "0元" },
        surplusCost = get("surplusCost").asString("0元").ifBlank { "0元" },
        allSale = get("allSale").asString(),
        paidSale = get("paidSale").asString(),
        paidServiceCharge = get("paidServiceCharge").asString(),
        surplusSale = get("surplusSale").asString(),
        stockPerPrice = get("stockPerPrice").asString("0元").ifBlank { "0元" },
        stockPerDay = get("stockPerDay").asString("0天").ifBlank { "0天" },
        stockShortestDay = get("stockShortestDay").asString("0天").ifBlank { "0天" },
        stockLongestDay = get("stockLongestDay").asString("0天").ifBlank { "0天" },
        list = get("list").toStatisticsLineItems(),
        list2 = get("list2").toStatisticsLineItems(),
        heches = get("heches").toStatisticsHecheItems()
    )
}

/**
 * Accepts a List or a JSONArray. Any other value, including null, gives an empty list, and
 * elements that cannot be mapped are dropped.
 */
private fun Any?.toStatisticsAmountItems(): List<StatisticsAmountItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsAmountItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsAmountItemOrNull()
        }
        else -> emptyList()
    }
}

/**
 * An element that is already typed is returned as is. A map-like element gets "" or 0 for each
 * missing field.
 */
private fun Any?.toStatisticsAmountItemOrNull(): StatisticsAmountItem? {
    if (this is StatisticsAmountItem) return this
    val map = asMap() ?: return null
    return StatisticsAmountItem(
        userId = asLong(map["userId"]),
        name = map["name"].asString(),
        value = map["value"].asString()
    )
}

/**
 * Same container handling as the amount items, applied to line items.
 */
private fun Any?.toStatisticsLineItems(): List<StatisticsLineItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsLineItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsLineItemOrNull()
        }
        else -> emptyList()
    }
}

/**
 * Every field is read as text, so a numeric paid or refund value arrives as its string form.
 */
private fun Any?.toStatisticsLineItemOrNull(): StatisticsLineItem? {
    if (this is StatisticsLineItem) return this
    val map = asMap() ?: return null
    return StatisticsLineItem(
        name = map["name"].asString(),
        value = map["value"].asString(),
        paid = map["paid"].asString(),
        refund = map["refund"].asString(),
        unpaid = map["unpaid"].asString(),
        serviceCharge = map["serviceCharge"].asString()
    )
}

/**
 * Same container handling, applied to heche rows.
 */
private fun Any?.toStatisticsHecheItems(): List<StatisticsHecheItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.toStatisticsHecheItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull {
            opt(it).toStatisticsHecheItemOrNull()
        }
        else -> emptyList()
    }
}

/**
 * The two show flags go through asBoolean, so true, 1, "1" or "true" all turn them on.
 */
private fun Any?.toStatisticsHecheItemOrNull(): StatisticsHecheItem? {
    if (this is StatisticsHecheItem) return this
    val map = asMap() ?: return null
    return StatisticsHecheItem(
        portrait = map["portrait"].asString(),
        nickname = map["nickname"].asString(),
        userId = asLong(map["userId"]),
        count = map["count"].asString(),
        stockPerDay = map["stockPerDay"].asString(),
        allMoney = map["allMoney"].asString(),
        showAllProfit = asBoolean(map["showAllProfit"]),
        allProfitName = map["allProfitName"].asString(),
        allProfit = map["allProfit"].asString(),
        showProfit = asBoolean(map["showProfit"]),
        profitName = map["profitName"].asString(),
        profit = map["profit"].asString()
    )
}

/**
 * One shared formatter serves both parsing and formatting. DateTimeFormatter is immutable, so
 * sharing it is fine.
 */
private val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

// Accepts a map, a JSON object or JSON text; anything unparsable yields null.
private fun asMap(value: Any?): Map<String, Any?>? {
    // The unchecked cast trusts that the map's keys are Strings. A JSON string that does not hold
    // an object makes the JSONObject constructor throw, and runCatching turns that into null.
    return when (value) {
        is Map<*, *> -> value as Map<String, Any?>
        is JSONObject -> value.toMapValue()
        is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
        else -> null
    }
}

// The receiver form the item mappers call.
@JvmName("asMapOf") internal fun Any?.asMap(): Map<String, Any?>? = asMap(this)

/**
 * A String is returned as is and any other non-null value via toString(). The default applies only
 * to null, not to "", which is why the summary mapper adds ifBlank.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return value as? String ?: value?.toString() ?: defaultValue
}

// The receiver form the list mappers call.
@JvmName("asStringOf") internal fun Any?.asString(defaultValue: String = ""): String = asString(this, defaultValue)
@JvmName("asStringListOf") internal fun Any?.asStringList(): List<String> = asStringList(this)

/**
 * Numbers are truncated by toLong(), so 3.9 becomes 3. Text that is not a whole number, such as
 * "3.9", gives the default.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Text is trimmed and lower-cased first, so " TRUE " reads as true. Unrecognised text such as
 * "yes" gives the default, and any non-zero number is true.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Blank and null elements are dropped. A single non-blank string becomes a one-element list, and
 * anything else gives an empty list.
 */
private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { it?.toString()?.takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index)?.toString()?.takeIf(String::isNotBlank)
        }
        is String -> value.takeIf { it.isNotBlank() }?.let { listOf(it) }.orEmpty()
        else -> emptyList()
    }
}

/**
 * Accepts a List or a JSONArray of refs or map-like entries, and skips any entry that cannot be
 * read.
 */
internal fun toPersonFilterRefList(value: Any?): List<PersonFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { it.toPersonFilterRefOrNull() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).toPersonFilterRefOrNull()
        }
        else -> emptyList()
    }
}

/**
 * A person without a usable name is dropped, and a missing userId becomes 0, which the name lookup
 * then skips.
 */
private fun Any?.toPersonFilterRefOrNull(): PersonFilterRef? {
    return when (this) {
        is PersonFilterRef -> this
        else -> {
            val map = asMap(this) ?: return null
            val name = asString(map["name"]).takeIf { it.isNotBlank() } ?: return null
            PersonFilterRef(
                name = name,
                userId = asLong(map["userId"], 0L)
            )
        }
    }
}

/**
 * Same container handling as the person refs.
 */
internal fun toLinkBookFilterRefList(value: Any?): List<LinkBookFilterRef> {
    return when (value) {
        is List<*> -> value.mapNotNull { it.toLinkBookFilterRefOrNull() }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).toLinkBookFilterRefOrNull()
        }
        else -> emptyList()
    }
}

/**
 * A nameless book is dropped, and a missing bookId becomes 0.
 */
private fun Any?.toLinkBookFilterRefOrNull(): LinkBookFilterRef? {
    return when (this) {
        is LinkBookFilterRef -> this
        else -> {
            val map = asMap(this) ?: return null
            val name = asString(map["name"]).takeIf { it.isNotBlank() } ?: return null
            LinkBookFilterRef(
                bookId = asLong(map["bookId"], 0L),
                name = name
            )
        }
    }
}

/**
 * Returns null only for input that is not map-like. Missing fields become "", and with an empty
 * carBrandId buildSelectedList shows no brand tag.
 */
internal fun Any?.toBrandFilterInfo(): BrandFilterInfo? {
    return when (this) {
        is BrandFilterInfo -> this
        else -> {
            val map = asMap(this) ?: return null
            BrandFilterInfo(
                brand = asString(map["brand"]),
                carBrandId = asString(map["carBrandId"]),
                series = asString(map["series"]),
                carSeriesId = asString(map["carSeriesId"])
            )
        }
    }
}

/**
 * Converts the object to a nested Kotlin map and keeps the key order in a LinkedHashMap.
 */
internal fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        map[key] = when (val current = opt(key)) {
            // JSONObject.NULL is turned into a real null so that the as* helpers treat it as
            // missing.
            JSONObject.NULL -> null
            is JSONObject -> current.toMapValue()
            is JSONArray -> current.toListValue()
            else -> current
        }
    }
    return map
}

/**
 * Unlike the item mappers, this keeps null entries, so element positions are preserved.
 */
private fun JSONArray.toListValue(): List<Any?> {
    return (0 until length()).map { index ->
        when (val current = opt(index)) {
            JSONObject.NULL -> null
            is JSONObject -> current.toMapValue()
            is JSONArray -> current.toListValue()
            else -> current
        }
    }
}
