/*
 * Hands a brand-sales reload straight to loadBrandSalesData with the same arguments
 * reloadBrandSalesFifth uses. These cover the brand-sales filters, dates and results, and the
 * loading flags, date settings, data lists and chart models of the monthly profit, cost and
 * turnover rate, profit rate and sales, and daily charts. Because each MutableState holder is
 * passed itself rather than its current value, any update loadBrandSalesData makes shows up in the
 * caller's state. As a private suspend function it can be reached only from this file and only
 * from a coroutine or another suspend function.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/**
 * 在协程中重新加载品牌销量数据（使用默认参数）。
 */
private suspend fun reloadBrandSalesSixth(
    statType: MutableState<String>,
    hecheType: MutableState<String>,
    brandType: MutableState<String>,
    brandSalesDateType: MutableState<String>,
    brandSalesStartDate: MutableState<String>,
    brandSalesEndDate: MutableState<String>,
    logger: Logger,
    brandSalesData: MutableState<List<BrandSalesItem>>,
    showMore: MutableState<Boolean>,
    monthlyProfitChartLoading: MutableState<Boolean>,
    monthlyProfitDateType: MutableState<String>,
    monthlyProfitStartDate: MutableState<String>,
    monthlyProfitEndDate: MutableState<String>,
    monthlyProfitData: MutableState<List<TrendPoint>>,
    monthlyProfitChart: MutableState<LineChartModel>,
    costAndTurnoverRateChartLoading: MutableState<Boolean>,
    costAndTurnoverRateDateType: MutableState<String>,
    costAndTurnoverRateStartDate: MutableState<String>,
    costAndTurnoverRateEndDate: MutableState<String>,
    costAndTurnoverRateData: MutableState<List<TrendPoint>>,
    costAndTurnoverRateChart: MutableState<LineChartModel>,
    profitRateAndSalesChartLoading: MutableState<Boolean>,
    profitRateAndSalesDateType: MutableState<String>,
    profitRateAndSalesStartDate: MutableState<String>,
    profitRateAndSalesEndDate: MutableState<String>,
    profitRateAndSalesData: MutableState<List<ProfitRateSalesItem>>,
    profitRateAndSalesChart: MutableState<MixedChartModel>,
    dailyChartLoading: MutableState<Boolean>,
    dailyDateType: MutableState<String>,
    dailyStartDate: MutableState<String>,
    dailyEndDate: MutableState<String>,
    dailyData: MutableState<List<TrendPoint>>,
    dailyChart: MutableState<LineChartModel>
) {
    // Named arguments tie each holder to the parameter of the same name, which keeps this call
    // correct if loadBrandSalesData reorders its parameters. A rename on that side stops
    // compilation instead of sending a value to the wrong slot, and parameters left out here take
    // their declared defaults. The call runs in the current coroutine without launching a new one,
    // so reloadBrandSalesSixth finishes only when loading finishes. Any exception is not handled
    // here and passes straight to whoever called this function.
    loadBrandSalesData(
        statType = statType,
        hecheType = hecheType,
        brandType = brandType,
        brandSalesDateType = brandSalesDateType,
        brandSalesStartDate = brandSalesStartDate,
        brandSalesEndDate = brandSalesEndDate,
        logger = logger,
        brandSalesData = brandSalesData,
        showMore = showMore,
        monthlyProfitChartLoading = monthlyProfitChartLoading,
        monthlyProfitDateType = monthlyProfitDateType,
        monthlyProfitStartDate = monthlyProfitStartDate,
        monthlyProfitEndDate = monthlyProfitEndDate,
        monthlyProfitData = monthlyProfitData,
        monthlyProfitChart = monthlyProfitChart,
        costAndTurnoverRateChartLoading = costAndTurnoverRateChartLoading,
        costAndTurnoverRateDateType = costAndTurnoverRateDateType,
        costAndTurnoverRateStartDate = costAndTurnoverRateStartDate,
        costAndTurnoverRateEndDate = costAndTurnoverRateEndDate,
        costAndTurnoverRateData = costAndTurnoverRateData,
        costAndTurnoverRateChart = costAndTurnoverRateChart,
        profitRateAndSalesChartLoading = profitRateAndSalesChartLoading,
        profitRateAndSalesDateType = profitRateAndSalesDateType,
        profitRateAndSalesStartDate = profitRateAndSalesStartDate,
        profitRateAndSalesEndDate = profitRateAndSalesEndDate,
        profitRateAndSalesData = profitRateAndSalesData,
        profitRateAndSalesChart = profitRateAndSalesChart,
        dailyChartLoading = dailyChartLoading,
        dailyDateType = dailyDateType,
        dailyStartDate = dailyStartDate,
        dailyEndDate = dailyEndDate,
        dailyData = dailyData,
        dailyChart = dailyChart
    )
}
