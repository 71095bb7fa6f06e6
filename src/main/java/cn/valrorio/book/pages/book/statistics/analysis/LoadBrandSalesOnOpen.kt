/*
 * Forwards a page's brand-sales filters, the brand sales list, the show-more flag, and the date
 * range, data, chart model and loading flag of four trend charts (monthly profit, cost and
 * turnover rate, profit rate and sales, daily) to loadBrandSalesData in one suspending call. It
 * adds no logic of its own. The MutableState holders are passed as the same objects, so whatever
 * loadBrandSalesData writes into them shows up directly in the caller's state. Callers must run it
 * from a coroutine.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

/** Reloads brand sales data from the brand type picker, using the default refresh mode. */
internal suspend fun loadBrandSalesOnOpen(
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
    // Every argument is passed by name to the parameter of the same name, so the order of this
    // list does not matter. A new parameter added to loadBrandSalesData without a default needs a
    // matching entry here. No other argument is given, so any further parameters
    // loadBrandSalesData declares take their default values, which is the only way this differs
    // from calling it directly. The call is the whole body, so anything it throws goes straight to
    // the caller.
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
