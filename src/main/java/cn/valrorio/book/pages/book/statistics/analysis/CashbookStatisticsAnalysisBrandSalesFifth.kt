/*
 * Forwards a brand-sales reload to loadBrandSalesData. It passes along the brand-sales filters,
 * date range and result list, plus the loading flag, date settings, data list and chart model of
 * the monthly profit, cost and turnover rate, profit rate and sales, and daily charts. The
 * function keeps no state of its own: every argument except the logger is a Compose MutableState
 * holder handed over as is, so whatever loadBrandSalesData reads or writes lives in the caller's
 * holders. Being private and suspend, it is visible only inside this file and can run only from a
 * coroutine or another suspend function.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/**
 * 在协程中重新加载品牌销量数据（使用默认参数）。
 */
private suspend fun reloadBrandSalesFifth(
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
    // Every argument is passed by name, so this list need not follow the parameter order of
    // loadBrandSalesData, and renaming one of its parameters makes this call fail to compile
    // instead of silently shifting values. Any parameter of loadBrandSalesData not named here
    // takes its declared default. No coroutine is launched, so the work runs in the caller's
    // coroutine and reloadBrandSalesFifth returns only when this call returns. Nothing here
    // catches exceptions, so any failure inside the call reaches the caller unchanged.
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
