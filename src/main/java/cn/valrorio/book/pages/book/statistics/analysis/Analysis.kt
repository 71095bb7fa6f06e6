/*
 * Shows five analysis cards for one book: a ranked brand list, three line charts and a
 * bar-and-line chart, each with its own month range, filled from server requests. The panel keeps
 * every card's state in remembered MutableState holders and passes all of them down a chain of
 * loaders. The chain runs brand sales, monthly profit, cost and turnover rate, profit rate and
 * sales, then daily, and each loader calls the next, so a load entered at one link also refreshes
 * every card after it. Requests read the book id from a file-level volatile field that the panel
 * sets before its first load. Both chart kinds draw from one axis scale and point mapping, and a
 * tap on a chart selects the nearest month for a tooltip shown below it.
 */
package cn.valrorio.book.pages.book.statistics.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asMapList
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import java.time.YearMonth
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one logger for this panel: trace writes info lines to it, and loadAll passes it to the
 * loaders for their error lines.
 */
private val panelLogger = Logger("CashbookStatisticsAnalysisPanel")

/** Outlives the panel, so its dispose can still end the page visit. */
private val analysisLifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** The brands shown before 展开更多. */
private const val BRAND_PREVIEW_COUNT = 5

/** The book the panel shows, read by the loaders (the statistics page's book). */
@Volatile
private var analysisBookId = 0L

/**
 * Puts the panel tag in front of the message so these lines match the loaders' error lines.
 */
internal fun trace(message: String) {
    panelLogger.info("[CashbookStatisticsAnalysisPanel] $message")
}

/**
 * Same as trace under the panel's name; both write a single info line.
 */
internal fun CashbookStatisticsAnalysisPanelTrace(message: String) = trace(message)

/**
 * The visit id lives in a MutableIntState remembered by the panel; these two accessors read and
 * write that one holder.
 */
internal fun readPageVisitId(pageVisitId: MutableIntState): Int = pageVisitId.intValue

internal fun writePageVisitId(pageVisitId: MutableIntState, value: Int) {
    pageVisitId.intValue = value
}

/**
 * Hands id to leavePageOnIo; being suspend, it has to be called from a coroutine.
 */
internal suspend fun flushPageVisit(id: Int) = leavePageOnIo(id)

/** The point nearest a tap at x of a plot [left, left + plotWidth] holding count points spread over its width. */
internal fun chartTapIndex(x: Float, count: Int, left: Float, plotWidth: Float): Int? {
    // With no points there is nothing to select, and a single point sits at the plot's middle, so
    // any tap picks it.
    if (count <= 0) return null
    if (count == 1) return 0
    // Maps the tap's fraction of the width onto point slots and rounds to the nearest one: with
    // count 5, left 44 and plotWidth 200, x 144 gives 0.5 × 4 = 2, and x 10 gives -0.68, which
    // rounds to -1 and is clamped to 0.
    return (((x - left) / plotWidth) * (count - 1)).roundToInt().coerceIn(0, count - 1)
}

/**
 * Null clears the line chart's selection, which hides both its guide line and its tooltip.
 */
internal fun setSimpleLineChartSelectedIndex(selectedIndex: MutableState<Int?>, index: Int?) {
    selectedIndex.value = index
}

/**
 * For the mixed chart null hides only the tooltip, because that chart draws no guide line.
 */
internal fun setSimpleMixedChartSelectedIndex(selectedIndex: MutableState<Int?>, index: Int?) {
    selectedIndex.value = index
}

/**
 * pickType holds the field name that pickMonth last opened the picker for.
 */
internal fun getPickType(pickType: MutableState<String>): String = pickType.value

/** The month n months from date (yyyy-MM); 2023-03 and 11 give 2024-02. */
internal fun nearMonth(date: String, n: Int): String =
    (runCatching { YearMonth.parse(date.take(7)) }.getOrNull() ?: YearMonth.now()).plusMonths(n.toLong()).toString()

/**
 * Compares the yyyy-MM prefixes as plain strings, which orders months correctly because year and
 * month are zero-padded to a fixed width; the same month counts as neither after nor before.
 */
internal fun isMonthAfter(date: String, other: String): Boolean = date.take(7) > other.take(7)

internal fun isMonthBefore(date: String, other: String): Boolean = date.take(7) < other.take(7)

/**
 * Plain reads and writes of each card's start and end months; the card shows a new value on the
 * next recomposition.
 */
internal fun getBrandSalesStartDate(state: MutableState<String>): String = state.value

internal fun getBrandSalesEndDate(state: MutableState<String>): String = state.value

internal fun setBrandSalesStartDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setBrandSalesEndDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setDailyStartDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setDailyEndDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setMonthlyProfitStartDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setMonthlyProfitEndDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setProfitRateAndSalesStartDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setProfitRateAndSalesEndDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setCostAndTurnoverRateStartDate(state: MutableState<String>, date: String) { state.value = date }

internal fun setCostAndTurnoverRateEndDate(state: MutableState<String>, date: String) { state.value = date }

/**
 * 经营分析面板：品牌销量、月度利润、成本与周转率、利润率与销量、日常收支，each over its own months (a line chart's
 * window is twelve months); the figures are the book's, worked out on the server.
 */
@Composable
fun CashbookStatisticsAnalysisPanel(
    params: Map<String, Any?> = emptyMap(),
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // pickMonth, reloadBrands and the show event all launch on this scope, so their loads are
    // cancelled when the panel leaves composition.
    val scope = rememberCoroutineScope()
    // A positive numeric bookId in params wins, and a missing, non-numeric or non-positive one
    // falls back to bookService's current book; the remember is keyed on params, so a new map is
    // read again.
    val bookId = remember(params) { (params["bookId"] as? Number)?.toLong()?.takeIf { it > 0L } ?: bookService.getBookId() }
    // Remembered without a key, so it stays fixed at the month of first composition even if the
    // panel stays open past the month's end.
    val thisMonth = remember { YearMonth.now().toString() }
    // Eleven months back, so each default window covers twelve months inclusive: a current month
    // of 2024-06 gives a start of 2023-07.
    val yearStart = remember { nearMonth(thisMonth, -11) }
    // Chip selections and the date type sent with the brand request; the chips change statType and
    // brandType, and no control in this panel sets hecheType.
    val statType = remember { mutableStateOf("销量") }
    val hecheType = remember { mutableStateOf("全部") }
    val brandType = remember { mutableStateOf("品牌") }
    val brandSalesDateType = remember { mutableStateOf("销售日期") }
    val brandSalesStartDate = remember { mutableStateOf(yearStart) }
    val brandSalesEndDate = remember { mutableStateOf(thisMonth) }
    // Brand rows from the last successful load; after a failed load the old list stays.
    val brandSalesData = remember { mutableStateOf<List<BrandSalesItem>>(emptyList()) }
    // Tracks whether the list is expanded past the preview rows; each successful brand load sets
    // it back to collapsed.
    val showMore = remember { mutableStateOf(false) }
    // Every chart card has the same five holders: a loading flag that shows 加载中... over the chart,
    // a date type, start and end months, the raw points, and the chart model built from those
    // points.
    val monthlyProfitChartLoading = remember { mutableStateOf(false) }
    val monthlyProfitDateType = remember { mutableStateOf("销售日期") }
    val monthlyProfitStartDate = remember { mutableStateOf(yearStart) }
    val monthlyProfitEndDate = remember { mutableStateOf(thisMonth) }
    val monthlyProfitData = remember { mutableStateOf<List<TrendPoint>>(emptyList()) }
    val monthlyProfitChart = remember { mutableStateOf(LineChartModel()) }
    val costAndTurnoverRateChartLoading = remember { mutableStateOf(false) }
    val costAndTurnoverRateDateType = remember { mutableStateOf("销售日期") }
    val costAndTurnoverRateStartDate = remember { mutableStateOf(yearStart) }
    val costAndTurnoverRateEndDate = remember { mutableStateOf(thisMonth) }
    val costAndTurnoverRateData = remember { mutableStateOf<List<TrendPoint>>(emptyList()) }
    val costAndTurnoverRateChart = remember { mutableStateOf(LineChartModel()) }
    val profitRateAndSalesChartLoading = remember { mutableStateOf(false) }
    val profitRateAndSalesDateType = remember { mutableStateOf("销售日期") }
    val profitRateAndSalesStartDate = remember { mutableStateOf(yearStart) }
    val profitRateAndSalesEndDate = remember { mutableStateOf(thisMonth) }
    val profitRateAndSalesData = remember { mutableStateOf<List<ProfitRateSalesItem>>(emptyList()) }
    val profitRateAndSalesChart = remember { mutableStateOf(MixedChartModel()) }
    val dailyChartLoading = remember { mutableStateOf(false) }
    // Only the daily card sends 收支日期 as its date type; the other cards send 销售日期.
    val dailyDateType = remember { mutableStateOf("收支日期") }
    val dailyStartDate = remember { mutableStateOf(yearStart) }
    val dailyEndDate = remember { mutableStateOf(thisMonth) }
    val dailyData = remember { mutableStateOf<List<TrendPoint>>(emptyList()) }
    val dailyChart = remember { mutableStateOf(LineChartModel()) }
    // Holds the name of the start or end field that the open picker will fill; pickMonth sets it
    // before it opens the picker.
    val pickType = remember { mutableStateOf("") }
    // Starts at 0; the entry report and the dispose handler share this holder.
    val pageVisitId = remember { mutableIntStateOf(0) }
    val datePickerController = remember { DatePickerController() }

    // loadBrandSalesData heads the loader chain, so this one call refreshes all five cards in
    // order, one request after another.
    suspend fun loadAll() {
        loadBrandSalesData(
            statType, hecheType, brandType, brandSalesDateType, brandSalesStartDate, brandSalesEndDate, panelLogger, brandSalesData, showMore,
            monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, monthlyProfitData, monthlyProfitChart,
            costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
            profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
            dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
        )
    }

    // Runs again when bookId changes; the id goes into analysisBookId before any request because
    // requestAnalysis reads that field, not this parameter.
    LaunchedEffect(bookId) {
        analysisBookId = bookId
        // withContext suspends until the visit report finishes, so the first load starts only
        // after it.
        withContext(Dispatchers.IO) { reportAndVisitPage(pageVisitId) }
        loadAll()
    }
    // The subscription lasts as long as the effect does; each statistics-analysis-show event
    // launches a full reload on the panel scope.
    DisposableEffect(bookId) {
        val showSubscription = EventUtil.on("statistics-analysis-show") { scope.launch { loadAll() } }
        // The effect's result: PageVisitDisposer receives the subscription, the scope that
        // outlives the panel and the visit-id holder, and the effect acts on them at dispose.
        PageVisitDisposer(showSubscription, analysisLifecycleScope, pageVisitId)
    }

    // Opens the month picker for the field named; the pick goes through applyMonthPickerDate.
    fun pickMonth(field: String, current: String) {
        // Set before opening, because the confirm callback runs later and has to know which of the
        // ten date fields the pick belongs to.
        pickType.value = field
        // Offers year-month values from 1999-01 to December of the current year, with the field's
        // current month already selected.
        datePickerController.open(
            DatePickerOptions(
                mode = DatePickerMode.YEAR_MONTH,
                value = current,
                start = "1999-01-01",
                end = "${YearMonth.now().year}-12-31",
                onConfirm = { result ->
                    scope.launch {
                        // Receives the confirmed label together with pickType and every card's
                        // state, on the panel scope.
                        applyMonthPickerDate(
                            result.label, pickType, monthlyProfitStartDate, monthlyProfitEndDate, monthlyProfitChartLoading, monthlyProfitDateType,
                            panelLogger, monthlyProfitData, monthlyProfitChart, costAndTurnoverRateChartLoading, costAndTurnoverRateDateType,
                            costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
                            profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate,
                            profitRateAndSalesData, profitRateAndSalesChart, dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate,
                            dailyData, dailyChart, brandSalesEndDate, brandSalesStartDate, statType, hecheType, brandType, brandSalesDateType,
                            brandSalesData, showMore
                        )
                    }
                }
            )
        )
    }

    // Called only after a chip has written its new statType or brandType, so the load reads the
    // new value.
    fun reloadBrands() {
        scope.launch {
            loadBrandSalesOnOpen(
                statType, hecheType, brandType, brandSalesDateType, brandSalesStartDate, brandSalesEndDate, panelLogger, brandSalesData, showMore,
                monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, monthlyProfitData, monthlyProfitChart,
                costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart,
                profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart,
                dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
            )
        }
    }

    // The cards stack inside a scrolling column, and the date picker is the Box's last child, so
    // it is drawn over them.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            AnalysisCard(
                title = "品牌销量",
                startDate = brandSalesStartDate.value,
                endDate = brandSalesEndDate.value,
                onStartClick = { pickMonth("brandSalesStartDate", brandSalesStartDate.value) },
                onEndClick = { pickMonth("brandSalesEndDate", brandSalesEndDate.value) }
            ) {
                Row(modifier = Modifier.padding(bottom = 8.dp)) {
                    // Tapping the chip that is already active does nothing; only a change of type
                    // starts a reload.
                    listOf("销量", "利润").forEach { type ->
                        AnalysisChip(type, statType.value == type) {
                            if (statType.value != type) {
                                statType.value = type
                                reloadBrands()
                            }
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    listOf("品牌", "车系").forEach { type ->
                        AnalysisChip(type, brandType.value == type) {
                            if (brandType.value != type) {
                                brandType.value = type
                                reloadBrands()
                            }
                        }
                    }
                }
                // The toggle only flips showMore; it sends no request.
                BrandSalesList(brandSalesData.value, showMore.value) { showMore.value = !showMore.value }
            }
            AnalysisCard(
                title = "月度利润",
                startDate = monthlyProfitStartDate.value,
                endDate = monthlyProfitEndDate.value,
                onStartClick = { pickMonth("monthlyProfitStartDate", monthlyProfitStartDate.value) },
                onEndClick = { pickMonth("monthlyProfitEndDate", monthlyProfitEndDate.value) }
            ) {
                SimpleLineChart(monthlyProfitChart.value, monthlyProfitChartLoading.value)
            }
            AnalysisCard(
                title = "库存成本与周转率",
                startDate = costAndTurnoverRateStartDate.value,
                endDate = costAndTurnoverRateEndDate.value,
                onStartClick = { pickMonth("costAndTurnoverRateStartDate", costAndTurnoverRateStartDate.value) },
                onEndClick = { pickMonth("costAndTurnoverRateEndDate", costAndTurnoverRateEndDate.value) }
            ) {
                SimpleLineChart(costAndTurnoverRateChart.value, costAndTurnoverRateChartLoading.value)
            }
            AnalysisCard(
                title = "利润率与销量",
                startDate = profitRateAndSalesStartDate.value,
                endDate = profitRateAndSalesEndDate.value,
                onStartClick = { pickMonth("profitRateAndSalesStartDate", profitRateAndSalesStartDate.value) },
                onEndClick = { pickMonth("profitRateAndSalesEndDate", profitRateAndSalesEndDate.value) }
            ) {
                SimpleMixedChart(profitRateAndSalesChart.value, profitRateAndSalesChartLoading.value)
            }
            AnalysisCard(
                title = "日常收支",
                startDate = dailyStartDate.value,
                endDate = dailyEndDate.value,
                onStartClick = { pickMonth("dailyStartDate", dailyStartDate.value) },
                onEndClick = { pickMonth("dailyEndDate", dailyEndDate.value) }
            ) {
                SimpleLineChart(dailyChart.value, dailyChartLoading.value)
            }
            Spacer(modifier = Modifier.height(100.dp))
        }
        LabelDatePicker(datePickerController)
    }
}

@Composable
private fun AnalysisCard(
    title: String,
    startDate: String,
    endDate: String,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Date text uses displayService's size for a base of 13, and the title uses a base of 15.
    val fontSize = displayService.getFontSize(13f).sp
    // Outer padding comes before the clip and inner padding after the background, so the gaps
    // between cards stay grey and the content sits inside the white rounded card.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 10.dp)
            .clip(RoundedCornerShape(7.5.dp)).background(colorResource(R.color.color_FFFFFF)).padding(12.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = colorResource(R.color.color_111111),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold
            )
            // The month texts only report a tap; the caller decides what opens, and here it is
            // pickMonth.
            Text(text = startDate, color = colorResource(R.color.color_111111), fontSize = fontSize, modifier = Modifier.clickable(onClick = onStartClick))
            Text(text = " 至 ", color = colorResource(R.color.color_888888), fontSize = fontSize)
            Text(text = endDate, color = colorResource(R.color.color_111111), fontSize = fontSize, modifier = Modifier.clickable(onClick = onEndClick))
        }
        content()
    }
}

@Composable
private fun AnalysisChip(text: String, active: Boolean, onClick: () -> Unit) {
    // Padding before the clip spaces the chips apart outside their fill; the padding after
    // clickable grows the red or grey fill and the tap area together.
    Text(
        text = text,
        modifier = Modifier.padding(end = 6.dp).clip(RoundedCornerShape(3.dp))
            .background(colorResource(if (active) R.color.color_C40000 else R.color.color_F0F0F0))
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 3.dp),
        color = colorResource(if (active) R.color.color_FFFFFF else R.color.color_606060),
        fontSize = displayService.getFontSize(12f).sp
    )
}

/** The brands (or series) by what they sold, each with its share; five until 展开更多. */
@Composable
private fun BrandSalesList(items: List<BrandSalesItem>, showMore: Boolean, onToggle: () -> Unit) {
    val fontSize = displayService.getFontSize(12f).sp
    // An empty list, such as after a non-200 response, shows 暂无数据 and no toggle.
    if (items.isEmpty()) {
        Text(text = "暂无数据", modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), color = colorResource(R.color.color_888888), fontSize = fontSize)
        return
    }
    (if (showMore) items else items.take(BRAND_PREVIEW_COUNT)).forEach { item ->
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each name is cut to one line in an 80dp column, so every bar starts at the same x.
            Text(text = item.name, modifier = Modifier.width(80.dp), color = colorResource(R.color.color_272727), fontSize = fontSize, maxLines = 1)
            Box(modifier = Modifier.weight(1f).height(10.dp).clip(RoundedCornerShape(2.dp)).background(colorResource(R.color.color_F0F0F0))) {
                // per is a percentage: 37.5 fills 0.375 of the grey track, and values outside 0 to
                // 100 are clamped to an empty or full bar.
                Box(
                    modifier = Modifier.fillMaxWidth((item.per / 100.0).toFloat().coerceIn(0f, 1f)).height(10.dp)
                        .background(colorResource(R.color.color_C40000))
                )
            }
            Text(text = item.value, modifier = Modifier.padding(start = 8.dp), color = colorResource(R.color.color_111111), fontSize = fontSize)
            // The share is printed through formatChartValue, so 37.50 reads 37.5%.
            Text(text = "${formatChartValue(item.per)}%", modifier = Modifier.padding(start = 6.dp), color = colorResource(R.color.color_888888), fontSize = fontSize)
        }
    }
    // The toggle appears only when there are more rows than the preview count.
    if (items.size > BRAND_PREVIEW_COUNT) {
        Text(
            text = if (showMore) "收起" else "展开更多",
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(top = 6.dp),
            color = colorResource(R.color.color_1890FF),
            fontSize = fontSize
        )
    }
}

/**
 * Plot insets shared by the drawing and the tap handlers of both charts: the left inset leaves
 * room for the value labels, the bottom inset for the month labels.
 */
private val chartLeft = 44.dp
private val chartRight = 12.dp
private val chartTop = 12.dp
private val chartBottom = 22.dp

/**
 * Draws one coloured dot and one name per entry, all centred in a single row.
 */
@Composable
private fun ChartLegend(entries: List<Pair<String, Color>>) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.Center) {
        entries.forEach { (name, color) ->
            Box(modifier = Modifier.padding(start = 8.dp, end = 4.dp).size(8.dp).clip(CircleShape).background(color).align(Alignment.CenterVertically))
            Text(text = name, color = colorResource(R.color.color_606060), fontSize = displayService.getFontSize(11f).sp)
        }
    }
}

/** The tapped month's values under the chart. */
@Composable
private fun ChartTooltip(category: String, entries: List<ChartTooltipEntry>) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp).background(colorResource(R.color.color_F0F0F0)).padding(8.dp)) {
        Text(text = category, color = colorResource(R.color.color_111111), fontSize = displayService.getFontSize(12f).sp)
        // Each entry's text is drawn in its series' colour.
        entries.forEach { entry ->
            Text(text = "${entry.name}：${entry.value}", color = entry.color, fontSize = displayService.getFontSize(12f).sp)
        }
    }
}

@Composable
private fun SimpleLineChart(model: LineChartModel, loading: Boolean) {
    // Keyed on the model, so each new load clears the tapped point and an old index can never
    // outlive the months it referred to.
    val selectedIndex = remember(model) { mutableStateOf<Int?>(null) }
    val measurer = rememberTextMeasurer()
    val gridColor = colorResource(R.color.color_F0F0F0)
    val labelColor = colorResource(R.color.color_888888)
    val count = model.categories.size
    // With no months or no series, the legend and the axis still draw but no lines do, and the tap
    // handler gets hasData false.
    val hasData = count > 0 && model.series.isNotEmpty()
    ChartLegend(model.series.map { it.name to it.color })
    Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
        // One scale covers the values of every series, so all lines share the left axis.
        val values = model.series.flatMap { it.values }
        val scale = mixedLineAxisScale(values)
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(model) {
                SimpleLineChartTapHandler(
                    chartLeft.toPx(), chartRight.toPx(), chartBottom.toPx(), hasData, chartTop.toPx(), count, selectedIndex
                ).run { invoke() }
            }
        ) {
            val left = chartLeft.toPx()
            val top = chartTop.toPx()
            // Clamped to at least 1 px so that a tiny canvas never produces a zero or negative
            // plot.
            val plotWidth = (size.width - left - chartRight.toPx()).coerceAtLeast(1f)
            val plotHeight = (size.height - top - chartBottom.toPx()).coerceAtLeast(1f)
            drawAxis(scale, left, top, plotWidth, plotHeight, gridColor, labelColor, measurer, model.categories)
            if (!hasData) return@Canvas
            model.series.forEach { series ->
                val path = Path()
                // Each value's index is placed against the shared month count; toLineChartModel
                // gives every series exactly one value per month.
                series.values.forEachIndexed { i, value ->
                    val point = chartPoint(i, count, value, scale, left, top, plotWidth, plotHeight)
                    if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                    drawCircle(series.color, radius = 2.5.dp.toPx(), center = point)
                }
                drawPath(path, series.color, style = Stroke(width = 1.5.dp.toPx()))
            }
            // A vertical guide at the tapped month, placed with the same x rule as chartPoint.
            selectedIndex.value?.let { i ->
                val x = left + if (count <= 1) plotWidth / 2 else plotWidth * i / (count - 1)
                drawLine(labelColor, Offset(x, top), Offset(x, top + plotHeight), strokeWidth = 1.dp.toPx())
            }
        }
        if (loading) Text(text = "加载中...", modifier = Modifier.align(Alignment.Center), color = labelColor, fontSize = displayService.getFontSize(12f).sp)
    }
    // takeIf drops an index past the month list, and a series with no value for that month shows
    // 0.
    selectedIndex.value?.takeIf { it < count }?.let { i ->
        ChartTooltip(model.categories[i], model.series.map { ChartTooltipEntry(it.name, formatChartValue(it.values.getOrElse(i) { 0.0 }), it.color) })
    }
}

@Composable
private fun SimpleMixedChart(model: MixedChartModel, loading: Boolean) {
    val selectedIndex = remember(model) { mutableStateOf<Int?>(null) }
    val measurer = rememberTextMeasurer()
    val gridColor = colorResource(R.color.color_F0F0F0)
    val labelColor = colorResource(R.color.color_888888)
    val count = model.categories.size
    // Only the month count decides hasData; empty value lists simply draw nothing.
    val hasData = count > 0
    ChartLegend(listOf(model.barName to model.barColor, model.lineName to model.lineColor))
    Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
        // Bars and line get separate scales; drawAxis takes its grid and labels from the bar
        // scale, and the line's values are read through the tooltip.
        val barScale = mixedLineAxisScale(model.barValues)
        val lineScale = mixedLineAxisScale(model.lineValues)
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(model) {
                SimpleMixedChartTapHandler(
                    chartLeft.toPx(), chartRight.toPx(), chartBottom.toPx(), hasData, chartTop.toPx(), count, selectedIndex
                ).run { invoke() }
            }
        ) {
            val left = chartLeft.toPx()
            val top = chartTop.toPx()
            val plotWidth = (size.width - left - chartRight.toPx()).coerceAtLeast(1f)
            val plotHeight = (size.height - top - chartBottom.toPx()).coerceAtLeast(1f)
            drawAxis(barScale, left, top, plotWidth, plotHeight, gridColor, labelColor, measurer, model.categories)
            if (!hasData) return@Canvas
            // Each bar takes 40% of its month's slot, capped at 16dp: 12 months across 240 px
            // gives bars 8 px wide.
            val barWidth = (plotWidth / count.coerceAtLeast(1) * 0.4f).coerceAtMost(16.dp.toPx())
            model.barValues.forEachIndexed { i, value ->
                val point = chartPoint(i, count, value, barScale, left, top, plotWidth, plotHeight)
                // A bar spans from its value to the scale's zero line, so negative counts hang
                // below zero; minOf picks whichever end is higher on screen as the top edge.
                val zero = chartPoint(i, count, 0.0, barScale, left, top, plotWidth, plotHeight)
                drawRect(model.barColor, Offset(point.x - barWidth / 2, minOf(point.y, zero.y)), Size(barWidth, abs(zero.y - point.y)))
            }
            val path = Path()
            model.lineValues.forEachIndexed { i, value ->
                val point = chartPoint(i, count, value, lineScale, left, top, plotWidth, plotHeight)
                if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
                drawCircle(model.lineColor, radius = 2.5.dp.toPx(), center = point)
            }
            drawPath(path, model.lineColor, style = Stroke(width = 1.5.dp.toPx()))
        }
        if (loading) Text(text = "加载中...", modifier = Modifier.align(Alignment.Center), color = labelColor, fontSize = displayService.getFontSize(12f).sp)
    }
    selectedIndex.value?.takeIf { it < count }?.let { i ->
        ChartTooltip(
            model.categories[i],
            listOf(
                ChartTooltipEntry(model.barName, formatChartValue(model.barValues.getOrElse(i) { 0.0 }), model.barColor),
                ChartTooltipEntry(model.lineName, formatChartValue(model.lineValues.getOrElse(i) { 0.0 }) + "%", model.lineColor)
            )
        )
    }
}

private fun androidx.compose.ui.graphics.drawscope.DrawScope.drawAxis(
    scale: MixedLineAxisScale,
    left: Float,
    top: Float,
    plotWidth: Float,
    plotHeight: Float,
    gridColor: Color,
    labelColor: Color,
    measurer: androidx.compose.ui.text.TextMeasurer,
    categories: List<String>
) {
    // Axis text is fixed at 9sp and is not scaled through displayService.
    val style = TextStyle(color = labelColor, fontSize = 9.sp)
    scale.ticks.forEach { tick ->
        val y = top + plotHeight * (1f - ((tick - scale.min) / (scale.max - scale.min)).toFloat())
        drawLine(gridColor, Offset(left, y), Offset(left + plotWidth, y), strokeWidth = 1f)
        val label = measurer.measure(formatChartValue(tick), style)
        // Each label ends 4dp left of the plot and is clamped to start at x 0 or later.
        drawText(label, topLeft = Offset((left - label.size.width - 4.dp.toPx()).coerceAtLeast(0f), y - label.size.height / 2))
    }
    // Thins the month labels to about four: 12 months give a step of 3, labelling indexes 0, 3, 6
    // and 9 plus the last one, 11.
    val step = ((categories.size + 3) / 4).coerceAtLeast(1)
    categories.forEachIndexed { i, category ->
        if (i % step != 0 && i != categories.lastIndex) return@forEachIndexed
        val x = left + if (categories.size <= 1) plotWidth / 2 else plotWidth * i / (categories.size - 1)
        val label = measurer.measure(category, style)
        // The label is centred under its point but kept inside the canvas, so the first and last
        // labels are not cut off.
        drawText(label, topLeft = Offset((x - label.size.width / 2).coerceIn(0f, size.width - label.size.width), top + plotHeight + 4.dp.toPx()))
    }
}

/**
 * x spreads the points evenly across the width, or centres a single point; y maps scale.min to the
 * bottom and scale.max to the top, so with plotHeight 100 and a scale of 0 to 150, a value of 75
 * lands at top + 50.
 */
private fun chartPoint(i: Int, count: Int, value: Double, scale: MixedLineAxisScale, left: Float, top: Float, plotWidth: Float, plotHeight: Float): Offset {
    val x = left + if (count <= 1) plotWidth / 2 else plotWidth * i / (count - 1)
    val y = top + plotHeight * (1f - ((value - scale.min) / (scale.max - scale.min)).toFloat())
    return Offset(x, y)
}

/** An axis from 0 (or the lowest value below it) to a round top above the highest value, in four steps. */
internal fun mixedLineAxisScale(values: List<Double>): MixedLineAxisScale {
    // Zero is always inside the range, so bars and lines rise from a zero line; an empty list
    // reads as 0 to 0.
    val min = minOf(0.0, values.minOrNull() ?: 0.0)
    val max = maxOf(0.0, values.maxOrNull() ?: 0.0)
    // A range of width 0 is widened to 1, so the logarithm and the step stay defined.
    val span = (max - min).takeIf { it > 0 } ?: 1.0
    val raw = span / 4
    // The step is the first of 1, 2, 5 or 10 times this power of ten that reaches a quarter of the
    // span: for values 0 to 120, raw is 30, magnitude is 10 and the step is 50.
    val magnitude = Math.pow(10.0, Math.floor(Math.log10(raw)))
    val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.first { it >= raw }
    val low = Math.floor(min / step) * step
    // Both bounds round outward to whole steps, and high stays at least one step above low: 0 to
    // 120 becomes 0 to 150, -30 to 80 becomes -50 to 100, and an empty list becomes 0 to 0.5.
    val high = Math.ceil(max / step).coerceAtLeast(low / step + 1) * step
    // Half a step of slack keeps the top tick despite floating-point error from repeated adding,
    // giving 0, 50, 100, 150.
    val ticks = generateSequence(low) { it + step }.takeWhile { it <= high + step / 2 }.toList()
    return MixedLineAxisScale(low, high, ticks)
}

/**
 * Whole numbers below 1e15 show without decimals; others print with two decimals in the US locale
 * so the separator is a dot, then trailing zeros and the dot are trimmed: 12.0 gives 12, 2.50
 * gives 2.5 and 3.456 gives 3.46.
 */
private fun formatChartValue(value: Double): String =
    if (value == Math.floor(value) && abs(value) < 1e15) value.toLong().toString() else String.format(java.util.Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

// ---- loaders: each chart's months from the server, then the charts after it in the panel (one pick can refresh them)

/**
 * One chart's figures (bill/get/statistic/analysis/<chart>, daily/get/statistic/analysis; no file names these paths:
 * chosen beside the statistics panels' bill/get/statistic/... and daily/get/statistic).
 */
private suspend fun requestAnalysis(path: String, body: Map<String, Any?>): List<Map<String, Any?>> = withContext(Dispatchers.IO) {
    // userId and bookId come first, so body keys with the same names replace them, because map
    // plus keeps the right-hand value.
    val response = httpManager.post<Map<String, Any?>>(
        path,
        mapOf("userId" to userService.getRuntimeUserId(), "bookId" to analysisBookId) + body
    )
    // A non-200 code yields an empty list, which empties the card; thrown errors reach the
    // caller's catch.
    if (response.responseCode() != 200) emptyList() else response["data"].asMapList()
}

private fun List<Map<String, Any?>>.toTrendPoints(): List<TrendPoint> = map {
    // Numeric fields are read as strings and then parsed, so a value or index that does not parse
    // becomes 0.
    TrendPoint(
        type = it["type"].asString(),
        color = it["color"].asString("#1D87FF"),
        value = it["value"].asString().toDoubleOrNull() ?: 0.0,
        month = it["month"].asString(),
        index = it["index"].asString().toIntOrNull() ?: 0
    )
}

/** A line a type, its values by month in the order the months run. */
private fun List<TrendPoint>.toLineChartModel(): LineChartModel {
    // Months keep the order in which they first appear in the response; they are not sorted.
    val months = map { it.month }.distinct()
    val series = groupBy { it.type }.map { (type, points) ->
        val color = points.first().color
        LineSeries(
            name = type,
            color = runCatching { Color(android.graphics.Color.parseColor(color)) }.getOrDefault(Color(0xFF1D87FF)),
            rawColor = color,
            values = months.map { month -> points.firstOrNull { it.month == month }?.value ?: 0.0 }
        )
    }
    return LineChartModel(categories = months, series = series)
}

/**
 * Shared by the three line-chart cards: it sends the card's date type and months to path and turns
 * the returned rows into a line chart model.
 */
private suspend fun loadTrend(
    path: String,
    loading: MutableState<Boolean>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    logger: Logger,
    data: MutableState<List<TrendPoint>>,
    chart: MutableState<LineChartModel>
) {
    // The flag stays up for the whole request and is cleared in finally, so the overlay goes away
    // after a failure too.
    loading.value = true
    try {
        val points = requestAnalysis(path, mapOf("dateType" to dateType.value, "startDate" to startDate.value, "endDate" to endDate.value)).toTrendPoints()
        // Data and chart change only on success; after an error the card keeps its previous
        // figures.
        data.value = points
        chart.value = points.toLineChartModel()
    } catch (e: Exception) {
        logger.error("[CashbookStatisticsAnalysisPanel] $path failed", e.message)
    } finally {
        loading.value = false
    }
}

/**
 * The last link of the chain: the daily card loads and no other load follows.
 */
internal suspend fun loadDailyData(
    dailyChartLoading: MutableState<Boolean>,
    dailyDateType: MutableState<String>,
    dailyStartDate: MutableState<String>,
    dailyEndDate: MutableState<String>,
    logger: Logger,
    dailyData: MutableState<List<TrendPoint>>,
    dailyChart: MutableState<LineChartModel>
) {
    loadTrend("daily/get/statistic/analysis", dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, logger, dailyData, dailyChart)
}

internal suspend fun loadProfitRateAndSalesData(
    profitRateAndSalesChartLoading: MutableState<Boolean>,
    profitRateAndSalesDateType: MutableState<String>,
    profitRateAndSalesStartDate: MutableState<String>,
    profitRateAndSalesEndDate: MutableState<String>,
    logger: Logger,
    profitRateAndSalesData: MutableState<List<ProfitRateSalesItem>>,
    profitRateAndSalesChart: MutableState<MixedChartModel>,
    dailyChartLoading: MutableState<Boolean>,
    dailyDateType: MutableState<String>,
    dailyStartDate: MutableState<String>,
    dailyEndDate: MutableState<String>,
    dailyData: MutableState<List<TrendPoint>>,
    dailyChart: MutableState<LineChartModel>
) {
    // The same flag and failure handling as loadTrend, but here the rows become a mixed chart.
    profitRateAndSalesChartLoading.value = true
    try {
        val items = requestAnalysis(
            "bill/get/statistic/analysis/profitRateAndSales",
            mapOf("dateType" to profitRateAndSalesDateType.value, "startDate" to profitRateAndSalesStartDate.value, "endDate" to profitRateAndSalesEndDate.value)
        ).map {
            // Each row is one category: rate feeds the line and count feeds the bars.
            ProfitRateSalesItem(
                name = it["name"].asString(),
                rate = it["rate"].asString().toDoubleOrNull() ?: 0.0,
                count = it["count"].asString().toDoubleOrNull() ?: 0.0
            )
        }
        profitRateAndSalesData.value = items
        profitRateAndSalesChart.value = MixedChartModel(
            categories = items.map { it.name },
            lineValues = items.map { it.rate },
            barValues = items.map { it.count }
        )
    } catch (e: Exception) {
        logger.error("[CashbookStatisticsAnalysisPanel] profit rate and sales failed", e.message)
    } finally {
        profitRateAndSalesChartLoading.value = false
    }
    // Placed outside the try, so the daily card reloads whether or not this chart's request
    // failed.
    loadDailyData(dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, logger, dailyData, dailyChart)
}

/**
 * The third link: cost and turnover rate, then profit rate and sales, then daily.
 */
internal suspend fun loadCostAndTurnoverRateData(
    costAndTurnoverRateChartLoading: MutableState<Boolean>,
    costAndTurnoverRateDateType: MutableState<String>,
    costAndTurnoverRateStartDate: MutableState<String>,
    costAndTurnoverRateEndDate: MutableState<String>,
    logger: Logger,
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
    // Each loader waits for its own request before the next one starts, so the cards fill one
    // after another and never in parallel.
    loadTrend(
        "bill/get/statistic/analysis/costAndTurnoverRate", costAndTurnoverRateChartLoading, costAndTurnoverRateDateType,
        costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, logger, costAndTurnoverRateData, costAndTurnoverRateChart
    )
    loadProfitRateAndSalesData(
        profitRateAndSalesChartLoading, profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, logger,
        profitRateAndSalesData, profitRateAndSalesChart, dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
    )
}

/**
 * The second link; a failure here still lets the later cards load, because loadTrend catches it.
 */
internal suspend fun loadMonthlyProfitData(
    monthlyProfitChartLoading: MutableState<Boolean>,
    monthlyProfitDateType: MutableState<String>,
    monthlyProfitStartDate: MutableState<String>,
    monthlyProfitEndDate: MutableState<String>,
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
    dailyChart: MutableState<LineChartModel>
) {
    loadTrend(
        "bill/get/statistic/analysis/monthlyProfit", monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate,
        monthlyProfitEndDate, logger, monthlyProfitData, monthlyProfitChart
    )
    loadCostAndTurnoverRateData(
        costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate, costAndTurnoverRateEndDate, logger,
        costAndTurnoverRateData, costAndTurnoverRateChart, profitRateAndSalesChartLoading, profitRateAndSalesDateType,
        profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData, profitRateAndSalesChart, dailyChartLoading,
        dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
    )
}

/**
 * Head of the chain that loadAll calls: brand sales first, then every chart card below it.
 */
internal suspend fun loadBrandSalesData(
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
    try {
        // This card has no loading flag, so the old list stays on screen until the new one
        // replaces it.
        brandSalesData.value = requestAnalysis(
            "bill/get/statistic/analysis/brandSales",
            mapOf(
                "statType" to statType.value, "hecheType" to hecheType.value, "brandType" to brandType.value,
                "dateType" to brandSalesDateType.value, "startDate" to brandSalesStartDate.value, "endDate" to brandSalesEndDate.value
            )
        ).map {
            BrandSalesItem(
                name = it["name"].asString(),
                value = it["value"].asString(),
                y = it["y"].asString().toDoubleOrNull() ?: 0.0,
                per = it["per"].asString().toDoubleOrNull() ?: 0.0,
                unit = it["unit"].asString()
            )
        }
        // Reset after each successful load, so a new ranking starts collapsed at the preview
        // count.
        showMore.value = false
    } catch (e: Exception) {
        logger.error("[CashbookStatisticsAnalysisPanel] brand sales failed", e.message)
    }
    // Called after the try, so the charts below reload even when the brand request fails.
    loadMonthlyProfitData(
        monthlyProfitChartLoading, monthlyProfitDateType, monthlyProfitStartDate, monthlyProfitEndDate, logger, monthlyProfitData,
        monthlyProfitChart, costAndTurnoverRateChartLoading, costAndTurnoverRateDateType, costAndTurnoverRateStartDate,
        costAndTurnoverRateEndDate, costAndTurnoverRateData, costAndTurnoverRateChart, profitRateAndSalesChartLoading,
        profitRateAndSalesDateType, profitRateAndSalesStartDate, profitRateAndSalesEndDate, profitRateAndSalesData,
        profitRateAndSalesChart, dailyChartLoading, dailyDateType, dailyStartDate, dailyEndDate, dailyData, dailyChart
    )
}
