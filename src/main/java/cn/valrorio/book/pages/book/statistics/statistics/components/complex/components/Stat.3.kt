package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.services.ComplexDateRange

// Public stat card wrapper: fills in the default values and hands everything to ComplexStatisticsStatCard.
@Composable
fun CashbookStatisticsComplexStatCard(
    summaryData: StatComplexSummaryData = StatComplexSummaryData(),
    dateRange: ComplexDateRange = ComplexDateRange(),
    showMore: Boolean = false,
    isStaffRole: Boolean = false,
    payPersonsCount: Int = 0,
    payeePersonsCount: Int = 0,
    allCostText: String = "总成本",
    allCostValue: String = "0元",
    allCostColor: Color? = null,
    noHecheCostText: String = "不含临时合车人总成本",
    noHecheCostValue: String = "0元",
    perCostText: String = "平均库存",
    perCostValue: String = "0元/辆",
    lineNoDataText: String = "暂无详细统计",
    leftHeight: Dp = 280.dp,
    rightHeight: Dp = 280.dp,
    resolvePayPersonName: (StatStatisticsAmountItem) -> String = { "" },
    resolvePayeePersonName: (StatStatisticsAmountItem) -> String = { "" },
    onShowTip: () -> Unit = {},
    onToggleShowMore: () -> Unit = {},
) = ComplexStatisticsStatCard(
    summaryData = summaryData,
    dateRange = dateRange,
    showMore = showMore,
    isStaffRole = isStaffRole,
    payPersonsCount = payPersonsCount,
    payeePersonsCount = payeePersonsCount,
    allCostText = allCostText,
    allCostValue = allCostValue,
    allCostColor = allCostColor,
    noHecheCostText = noHecheCostText,
    noHecheCostValue = noHecheCostValue,
    perCostText = perCostText,
    perCostValue = perCostValue,
    lineNoDataText = lineNoDataText,
    leftHeight = leftHeight,
    rightHeight = rightHeight,
    resolvePayPersonName = resolvePayPersonName,
    resolvePayeePersonName = resolvePayeePersonName,
    onShowTip = onShowTip,
    onToggleShowMore = onToggleShowMore,
)
