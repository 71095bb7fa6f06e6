/*
 * Handles a month chosen in a picker by matching the pick-type key against ten case strings,
 * writing the date into the matching start or end state and then reloading the affected chart. The
 * four trend charts (daily, monthly profit, profit rate and sales, cost and turnover rate) get
 * their other end from nearMonth with an offset of 11 or -11. The brand-sales range keeps the
 * user's other end and only clamps the new one so it cannot cross it. All state lives in the
 * MutableState holders passed in and shared with the caller, and each branch writes the dates
 * before the suspending load call.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

// Stores the picked month in the field named by pickType, adjusts the other end of the range and reloads its chart.
internal suspend fun applyMonthPickerDate(
    date: String,
    pickType: MutableState<String>,
    monthlyProfitStartDate: MutableState<String>,
    monthlyProfitEndDate: MutableState<String>,
    monthlyProfitChartLoading: MutableState<Boolean>,
    monthlyProfitDateType: MutableState<String>,
    logger: Logger,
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
    dailyChart: MutableState<LineChartModel>,
    brandSalesEndDate: MutableState<String>,
    brandSalesStartDate: MutableState<String>,
    statType: MutableState<String>,
    hecheType: MutableState<String>,
    brandType: MutableState<String>,
    brandSalesDateType: MutableState<String>,
    brandSalesData: MutableState<List<BrandSalesItem>>,
    showMore: MutableState<Boolean>,
) {
    // The when is a statement with no else, so a key from getPickType that matches none of the ten
    // strings changes no state and starts no load. Matching is on exact strings, so a case string
    // that drifts from the key the picker sets silently disables that picker.
    when(getPickType(pickType)){
        "dailyStartDate" -> {
            // A start pick for the daily chart keeps the chosen month as the start and derives the
            // end from it, so any end the user set earlier is discarded rather than kept.
            setDailyStartDate(dailyStartDate,date)
            setDailyEndDate(dailyEndDate,nearMonth(date, 11))
            // Runs after both setters and is handed the same dailyStartDate and dailyEndDate
            // holders they just wrote, so whatever it reads from them is already the new window;
            // swapping the order would load with the previous range.
            loadDailyData(dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, logger, dailyData, dailyChart)
        }
        "dailyEndDate" -> {
            // An end pick mirrors the start pick: the chosen month stays as the end and the start
            // is derived from it with the negated offset, -11.
            setDailyStartDate(dailyStartDate,nearMonth(date, -11))
            setDailyEndDate(dailyEndDate,date)
            loadDailyData(dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, logger, dailyData, dailyChart)
        }
        "monthlyProfitStartDate" -> {
            setMonthlyProfitStartDate(monthlyProfitStartDate,date)
            setMonthlyProfitEndDate(monthlyProfitEndDate,nearMonth(date, 11))
            // Besides its own seven values, this load also receives the loading flags, date types,
            // ranges, data and chart holders of the cost-and-turnover, profit-rate-and-sales and
            // daily charts. Any change to that call's signature must be mirrored in both
            // monthly-profit branches.
            loadMonthlyProfitData(
                monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, logger, monthlyProfitData, monthlyProfitChart,
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "monthlyProfitEndDate" -> {
            // Same pattern for the monthly profit chart: the chosen end is kept, the start is
            // derived with -11, and then the same load call as the start branch runs.
            setMonthlyProfitStartDate(monthlyProfitStartDate,nearMonth(date, -11))
            setMonthlyProfitEndDate(monthlyProfitEndDate,date)
            loadMonthlyProfitData(
                monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, logger, monthlyProfitData, monthlyProfitChart,
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "profitRateAndSalesStartDate" -> {
            setProfitRateAndSalesStartDate(profitRateAndSalesStartDate,date)
            setProfitRateAndSalesEndDate(profitRateAndSalesEndDate,nearMonth(date, 11))
            // This load gets its own states plus only the daily chart's. The trend loads take a
            // shrinking set of other charts: monthly profit passes three, cost and turnover two,
            // profit rate and sales one, daily none.
            loadProfitRateAndSalesData(
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, logger, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "profitRateAndSalesEndDate" -> {
            setProfitRateAndSalesStartDate(profitRateAndSalesStartDate,nearMonth(date, -11))
            setProfitRateAndSalesEndDate(profitRateAndSalesEndDate,date)
            loadProfitRateAndSalesData(
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, logger, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "costAndTurnoverRateStartDate" -> {
            setCostAndTurnoverRateStartDate(costAndTurnoverRateStartDate,date)
            setCostAndTurnoverRateEndDate(costAndTurnoverRateEndDate,nearMonth(date, 11))
            // Passes the profit-rate-and-sales and daily holders after its own, in the same group
            // order as the monthly-profit call uses for those two charts.
            loadCostAndTurnoverRateData(
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, logger, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "costAndTurnoverRateEndDate" -> {
            setCostAndTurnoverRateStartDate(costAndTurnoverRateStartDate,nearMonth(date, -11))
            setCostAndTurnoverRateEndDate(costAndTurnoverRateEndDate,date)
            loadCostAndTurnoverRateData(
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, logger, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "brandSalesStartDate" -> {
            // Brand sales uses a free range instead of a derived window. If the picked start is
            // after the current end, as judged by isMonthAfter, the start is set to the end month,
            // so both hold the same month, rather than the end being moved forward. A start equal
            // to the end falls to the else branch and is stored unchanged.
            if (isMonthAfter(date,getBrandSalesEndDate(brandSalesEndDate))) {
                setBrandSalesStartDate(brandSalesStartDate,getBrandSalesEndDate(brandSalesEndDate))
            } else {
                setBrandSalesStartDate(brandSalesStartDate,date)
            }
            // Receives the filter states (statType, hecheType, brandType, brandSalesDateType),
            // showMore and the full state of all four trend charts. One brand-sales date change
            // therefore hands this call every parameter the function received except date and
            // pickType.
            loadBrandSalesData(
                statType, hecheType, brandType, brandSalesDateType, brandSalesStartDate, brandSalesEndDate, logger, brandSalesData, showMore,
                monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, monthlyProfitData, monthlyProfitChart,
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
        "brandSalesEndDate" -> {
            // Mirrors the start clamp: an end picked before the current start, per isMonthBefore,
            // is replaced by the start month, and an end equal to the start is kept. This branch
            // never writes an end earlier than the stored start.
            if (isMonthBefore(date,getBrandSalesStartDate(brandSalesStartDate))) {
                setBrandSalesEndDate(brandSalesEndDate,getBrandSalesStartDate(brandSalesStartDate))
            } else {
                setBrandSalesEndDate(brandSalesEndDate,date)
            }
            // Identical to the start branch's load call, so both brand-sales picks pass the same
            // states on, whichever end was changed.
            loadBrandSalesData(
                statType, hecheType, brandType, brandSalesDateType, brandSalesStartDate, brandSalesEndDate, logger, brandSalesData, showMore,
                monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, monthlyProfitData, monthlyProfitChart,
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
    }
}
