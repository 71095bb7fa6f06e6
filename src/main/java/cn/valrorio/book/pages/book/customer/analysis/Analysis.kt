/*
 * Shows a customer conversion-rate screen with a line chart of per-category percentage series and
 * a ring chart of one overall rate. On first composition a LaunchedEffect calls
 * loadConversionRateData, which posts the user id, book id and a fixed year-month range to the
 * conversion-rate endpoint. The parsed result goes into a MutableState that both charts read. A
 * loading flag in a second MutableState blocks overlapping loads and shows a mask over each chart
 * while it is set. The parsing helpers accept Maps, Lists, arrays, org.json values or JSON text,
 * and fall back to empty lists, zero or palette colors.
 */
package cn.valrorio.book.pages.book.customer.analysis

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.bookService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger

import java.util.Calendar

import kotlin.math.ceil
import kotlin.math.round

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("CustomerAnalysis")
/**
 * Relative endpoint path handed to httpManager.post; the request body carries userId, bookId,
 * startDate and endDate.
 */
private const val CONVERSION_RATE_API = "customer/get/conversionRate"

/**
 * Fallback colors picked by series index modulo the list size, so index 7 maps to entry 1. The
 * first entry is also treated as the default color of the first series in displayChartColor.
 */
internal val chartPalette = listOf(
    Color(0xFFC40000),
    Color(0xFF1890FF),
    Color(0xFF32C5FF),
    Color(0xFFFF9800),
    Color(0xFF7C4DFF),
    Color(0xFF26A69A)
)

@Composable
fun Analysis(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Forwards its arguments unchanged; the page's modifier keeps its default.
    CashbookCustomerAnalysisAnalysisPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookCustomerAnalysisAnalysisPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The column scrolls because the two fixed-height chart boxes plus headers can exceed the
    // screen height.
    val scrollState = rememberScrollState()
    // Replaced as a whole by loadConversionRateData or resetChartData, never mutated in place;
    // both charts recompose from it.
    val conversionRateData = remember { mutableStateOf(ConversionRateData()) }
    // Read by the chart masks and checked by loadConversionRateData to drop a second call while
    // one is running.
    val loading = remember { mutableStateOf(false) }
    // remember computes both range strings once, so a screen left open across a month change keeps
    // the range it started with.
    val startDate = remember { getBackSameMonth(6) }
    val endDate = remember { getCurrentYearMonth() }

    // Keyed on Unit, so the load runs once each time this page enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
        }
        loadConversionRateData(loading, conversionRateData, startDate, endDate)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "成交转化率",
            onBackClick = onBack
        )

        // weight(1f) gives the scrolling area all height left below the NavBar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            CustomerAnalysisSectionHeader(title = "成交转化率")

            // Background comes before padding, so the white fill covers the padded margin as well.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(294.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                ConversionLineChart(
                    data = conversionRateData.value,
                    modifier = Modifier.fillMaxSize()
                )
                // Drawn after the chart inside the same Box, so the mask stacks over it.
                if (loading.value) {
                    ChartLoadingMask()
                }
            }

            // Padding is applied before height and background, so the 20dp top gap stays uncolored
            // and only a 6dp band is filled gray.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp)
                    .height(6.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            )

            CustomerAnalysisSectionHeader(title = "综合转化率")

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(306.dp)
                    .background(colorResource(R.color.color_FFFFFF))
                    .padding(start = 30.dp, top = 6.dp, end = 30.dp, bottom = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The ring chart only needs the single overall rate; the per-category series feed
                // the line chart.
                ConversionPieChart(
                    rate = conversionRateData.value.conversionRate,
                    modifier = Modifier.fillMaxSize()
                )
                if (loading.value) {
                    ChartLoadingMask()
                }
            }
        }
    }
}

@Composable
private fun CustomerAnalysisSectionHeader(title: String) {
    // The fixed 39dp row has top padding only, so title text sits slightly below center.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(39.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 6dp square with a 3dp corner radius, which renders as a colored dot before the title.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(colorResource(R.color.color_C40000), RoundedCornerShape(3.dp))
        )
        // Font size goes through displayService.getFontSize so text follows the app's display
        // scaling.
        Text(
            text = title,
            modifier = Modifier.padding(start = 8.dp),
            color = colorResource(R.color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

/**
 * Draws series on a fixed 0 to 100 vertical scale inside insets of the canvas, then overlays
 * legend, x labels, y labels and an empty-data note as sibling composables in the Box.
 */
@Composable
private fun ConversionLineChart(
    data: ConversionRateData,
    modifier: Modifier = Modifier
) {
    val gridColor = colorResource(R.color.color_DCDCDC)
    val lineColor = colorResource(R.color.color_C40000)
    val labelColor = colorResource(R.color.color_606060)
    val emptyColor = colorResource(R.color.color_8B8B8B)
    // The placeholder category from parseConversionRateData or an all-zero set counts as no data.
    // Lines are still drawn along the baseline; only the note is added.
    val hasData = data.categories.any { it != "暂无数据" } &&
        data.series.any { item -> item.data.any { it > 0.0 } }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            // The left and right insets equal ChartXAxisLabels' horizontal padding, so the first
            // and last labels line up with the plot's edges.
            val left = 34.dp.toPx()
            val right = 18.dp.toPx()
            val top = 44.dp.toPx()
            val bottom = 34.dp.toPx()
            // coerceAtLeast(1f) keeps the plot size positive when the canvas is smaller than the
            // insets.
            val chartWidth = (size.width - left - right).coerceAtLeast(1f)
            val chartHeight = (size.height - top - bottom).coerceAtLeast(1f)
            // y of value 0; yOf measures upward from here.
            val baseline = top + chartHeight

            // Horizontal grid lines for 0, 25, 50, 75 and 100
            repeat(5) { index ->
                val y = top + index * chartHeight / 4f
                drawLine(
                    color = gridColor,
                    start = Offset(left, y),
                    end = Offset(size.width - right, y),
                    strokeWidth = 1.dp.toPx()
                )
            }

            // Spacing follows the category count, and parsing pads or cuts every series to that
            // count so points line up with categories.
            val count = data.categories.size.coerceAtLeast(1)
            data.series.forEachIndexed { seriesIndex, series ->
                val points = series.data.mapIndexed { index, value ->
                    Offset(
                        x = xOf(count, left, chartWidth, index),
                        y = yOf(baseline, chartHeight, value)
                    )
                }
                // Only series whose data list is empty produce no points; those are skipped.
                if (points.isEmpty()) return@forEachIndexed
                val color = displayChartColor(series.color, seriesIndex, lineColor)
                // A path needs at least two points, so a one-value series is shown as a lone dot.
                if (points.size == 1) {
                    drawCircle(color = color, radius = 3.dp.toPx(), center = points.first())
                    return@forEachIndexed
                }

                val path = Path().apply {
                    moveTo(points.first().x, points.first().y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                }
                drawPath(
                    path = path,
                    color = color,
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)
                )
                // Dots are drawn after the stroke so they sit on top of the line.
                points.forEach { point ->
                    drawCircle(
                        color = color,
                        radius = 3.dp.toPx(),
                        center = point
                    )
                }
            }
        }

        // Uses the same displayChartColor call as the lines, so legend swatches match the drawn
        // colors.
        ChartLegend(
            entries = data.series.mapIndexed { index, series ->
                series.name to displayChartColor(series.color, index, lineColor)
            },
            modifier = Modifier.align(Alignment.TopCenter)
        )

        ChartXAxisLabels(
            labels = data.categories,
            modifier = Modifier.align(Alignment.BottomCenter)
        )

        // Five fixed labels spread by SpaceBetween to sit beside the five grid lines; they do not
        // read the data.
        YAxisLabels(
            modifier = Modifier.align(Alignment.CenterStart),
            textColor = labelColor
        )

        if (!hasData) {
            Text(
                text = "暂无数据",
                modifier = Modifier.align(Alignment.Center),
                color = emptyColor,
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * Draws a full gray ring and a primary-colored arc over it whose sweep is the rate's share of 360
 * degrees, with the formatted percentage in the center.
 */
@Composable
private fun ConversionPieChart(
    rate: Double,
    modifier: Modifier = Modifier
) {
    val primary = colorResource(R.color.color_C40000)
    val gray = colorResource(R.color.color_DCDCDC)
    val textColor = colorResource(R.color.color_272727)
    val labelColor = colorResource(R.color.color_606060)
    // Clamping keeps the sweep within 0 to 360; for example, 37.5 gives 135 degrees.
    val safeRate = rate.coerceIn(0.0, 100.0)
    val sweep = (safeRate / 100.0 * 360.0).toFloat()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center
        ) {
            Canvas(
                modifier = Modifier.size(180.dp)
            ) {
                val stroke = 34.dp.toPx()
                // Start angle -90 is twelve o'clock; positive sweep runs clockwise.
                drawArc(
                    color = gray,
                    startAngle = -90f,
                    sweepAngle = 360f,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Butt)
                )
                // Drawn after the gray ring so the rate arc covers it; Butt caps make the arc end
                // exactly at the swept angle.
                drawArc(
                    color = primary,
                    startAngle = -90f,
                    sweepAngle = sweep,
                    useCenter = false,
                    style = Stroke(width = stroke, cap = StrokeCap.Butt)
                )
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // formatPercent trims trailing zeros, so 40.0 shows as "40%".
                Text(
                    text = "${formatPercent(safeRate)}%",
                    color = textColor,
                    fontSize = displayService.getFontSize(24f).sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "综合转化率",
                    modifier = Modifier.padding(top = 4.dp),
                    color = labelColor,
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
        }

        ChartLegend(
            entries = listOf(
                "综合转化率" to primary,
                "流失率" to gray
            ),
            modifier = Modifier.padding(bottom = 6.dp)
        )
    }
}

/**
 * Lays out at most six swatch-and-name pairs in a centered row; only the first pair has no start
 * gap.
 */
@Composable
private fun ChartLegend(
    entries: List<Pair<String, Color>>,
    modifier: Modifier = Modifier
) {
    // The top padding is added after the caller's modifier, so it applies inside any padding the
    // caller set.
    Row(
        modifier = modifier.padding(top = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        entries.take(6).forEachIndexed { index, item ->
            Box(
                modifier = Modifier
                    .padding(start = if (index == 0) 0.dp else 12.dp, end = 4.dp)
                    .size(width = 12.dp, height = 8.dp)
                    .background(item.second, RoundedCornerShape(4.dp))
            )
            // A blank series name gets a generic label so the swatch is not left unlabeled.
            Text(
                text = item.first.ifBlank { "系列" },
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}

@Composable
private fun ChartXAxisLabels(
    labels: List<String>,
    modifier: Modifier = Modifier
) {
    // SpaceBetween spreads the picked labels evenly across the plot width, with the first and last
    // at its edges.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 34.dp, end = 18.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        pickAxisLabels(labels).forEach { label ->
            Text(
                text = label,
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(10f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
    }
}

/**
 * Right-aligns the tick labels in a 28dp column that fits inside the line chart's 34dp left inset.
 */
@Composable
private fun YAxisLabels(
    modifier: Modifier = Modifier,
    textColor: Color
) {
    // The 202dp height fixes where the five labels land. It does not follow the chart's runtime
    // plot height.
    Column(
        modifier = modifier
            .height(202.dp)
            .padding(start = 2.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        listOf("100", "75", "50", "25", "0").forEach { label ->
            Text(
                text = label,
                modifier = Modifier.width(28.dp),
                color = textColor,
                fontSize = displayService.getFontSize(9f).sp,
                textAlign = TextAlign.End
            )
        }
    }
}

@Composable
private fun ChartLoadingMask() {
    // Fills the parent chart box with a light dim layer and centers a darker rounded panel with a
    // spinner and text.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.86f), RoundedCornerShape(8.dp))
                .padding(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            Text(
                text = "加载中...",
                modifier = Modifier.padding(top = 8.dp),
                color = Color.White,
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * Loads the report once and writes either parsed data or empty defaults into conversionRateData.
 * Only a CancellationException leaves it unchanged. Missing ids, a non-200 code and any other
 * exception all reset the chart.
 */
private suspend fun loadConversionRateData(
    loading: MutableState<Boolean>,
    conversionRateData: MutableState<ConversionRateData>,
    startDate: String,
    endDate: String
) {
    // Re-entry guard: a call made while the flag is set returns before showing the global loading
    // overlay.
    if (loading.value) return
    loading.value = true
    Uni.showLoading("数据分析中...")
    try {
        // A positive runtime id is used first; otherwise the stored user's id is used.
        val userId = userService.getRuntimeUserId().takeIf { it > 0 } ?: userService.getUser().userId
        val bookId = bookService.getBookId()
        // An early return here still runs the finally block, so the flag is cleared and the
        // overlay hidden.
        if (userId <= 0L || bookId <= 0L) {
            resetChartData(conversionRateData)
            return
        }
        // Only the HTTP call runs on Dispatchers.IO; state writes happen after withContext returns
        // to the caller's context.
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                CONVERSION_RATE_API,
                mapOf(
                    "userId" to userId,
                    "bookId" to bookId,
                    "startDate" to startDate,
                    "endDate" to endDate
                )
            )
        }
        // responseCode reads "code" and falls back to "status". A body with neither gives 0 and is
        // treated as a failure.
        if (response.responseCode() != 200) {
            Uni.showFailToast(response.responseMsg("加载失败，请稍后再试"))
            resetChartData(conversionRateData)
            return
        }
        // Only the "data" field is parsed; resolvePayload can unwrap one more "data" or "list"
        // level inside it.
        conversionRateData.value = parseConversionRateData(response["data"])
    } catch (e: CancellationException) {
        // CancellationException is also an Exception, so it must be rethrown here or the generic
        // branch would swallow cancellation and show an error toast.
        throw e
    } catch (e: Exception) {
        logger.error("[CustomerAnalysis] loadConversionRateData error", e.message ?: e)
        Uni.showFailToast("网络异常，请稍后再试")
        resetChartData(conversionRateData)
    } finally {
        // Runs on every exit path, including the early returns above and cancellation.
        loading.value = false
        Uni.hideLoading()
    }
}

private fun resetChartData(state: MutableState<ConversionRateData>) {
    // A fresh default instance replaces the value, so both charts redraw their empty state.
    state.value = ConversionRateData()
}

/**
 * Builds chart data that the drawing code can use without further checks. Categories fall back to
 * one placeholder, so count is at least 1. Every series is padded or cut to that count. When no
 * series is valid, one all-zero series with the class's default name and color is used. For
 * categories a, b, c and raw data [120, "40.456"], the series becomes [100.0, 40.46, 0.0].
 */
private fun parseConversionRateData(raw: Any?): ConversionRateData {
    val data = resolvePayload(raw).asMap() ?: emptyMap()
    val categories = data["categories"].asStringList().ifEmpty { listOf("暂无数据") }
    val count = categories.size
    val series = data["series"].asSeriesList(count).ifEmpty {
        listOf(
            ConversionRateLineSeries(
                data = List(count) { 0.0 }
            )
        )
    }
    val rate = normalizePercent(data["conversionRate"].asDouble())
    return ConversionRateData(
        categories = categories,
        series = series,
        conversionRate = rate
    )
}

// Unwraps a nested "data" or "list" field when present
private fun resolvePayload(raw: Any?): Any? {
    // Checks "data" before "list" and unwraps one level only. A key whose value is null or JSON
    // null is passed over. Input that is not a map comes back unchanged.
    val map = raw.asMap()
    if (map != null) {
        map["data"]?.let { return it }
        map["list"]?.let { return it }
    }
    return raw
}

private fun Any?.asSeriesList(size: Int): List<ConversionRateLineSeries> {
    // mapIndexedNotNull passes the position in the raw list, so a dropped entry still uses up a
    // palette index and later series keep their colors.
    return asRecordList().mapIndexedNotNull { index, item ->
        val name = item["name"].asString().trim()
        val values = item["data"].asDoubleList()
        if (name.isEmpty() || values.isEmpty()) {
            null
        } else {
            ConversionRateLineSeries(
                name = name,
                data = normalizeSeriesData(values, size),
                color = parseChartColor(item["color"].asString(), index)
            )
        }
    }
}

/**
 * Forces a list to exactly size entries, each clamped. For example, [10, 20] with size 4 becomes
 * [10.0, 20.0, 0.0, 0.0], and a longer list is cut.
 */
private fun normalizeSeriesData(raw: List<Double>, size: Int): List<Double> {
    if (size <= 0) return emptyList()
    return (0 until size).map { index ->
        normalizePercent(raw.getOrNull(index) ?: 0.0)
    }
}

// Clamps to 0..100 and rounds to two decimals; non-finite values become 0
private fun normalizePercent(value: Double): Double {
    if (!value.isFinite()) return 0.0
    // Example: 12.3456 becomes 1234.56, rounds to 1235 and ends as 12.35; 150 ends as 100.0.
    return round(value.coerceIn(0.0, 100.0) * 100.0) / 100.0
}

// The first series keeps the theme color when it carries the default palette color
private fun displayChartColor(raw: Color, index: Int, primary: Color): Color {
    // parseChartColor falls back to the first palette entry for index 0. A first series with no
    // color string is therefore drawn in the primary resource color.
    if (index == 0 && raw == chartPalette.first()) return primary
    if (raw != Color.Unspecified) return raw
    return chartPalette[index % chartPalette.size]
}

/**
 * Parses a color string with android.graphics.Color.parseColor, for example "#1890FF". Blank input
 * or any thrown error yields the palette color for the index.
 */
private fun parseChartColor(raw: String, index: Int): Color {
    val fallback = chartPalette[index % chartPalette.size]
    if (raw.isBlank()) return fallback
    return try {
        Color(android.graphics.Color.parseColor(raw))
    } catch (e: Throwable) {
        fallback
    }
}

/**
 * Spreads points evenly from left to left plus width. For example, count 5, left 34, width 200 and
 * index 2 give 34 + 200 * 2 / 4 = 134. A single category is centered.
 */
private fun xOf(count: Int, left: Float, width: Float, index: Int): Float {
    if (count <= 1) return left + width / 2f
    return left + width * index / (count - 1)
}

/**
 * Value 75 with height 200 and baseline 244 gives 244 - 150 = 94. Out-of-range values are clamped
 * to the plot edges.
 */
private fun yOf(baseline: Float, height: Float, value: Double): Float {
    val ratio = (value.coerceIn(0.0, 100.0) / 100.0).toFloat()
    return baseline - height * ratio
}

/**
 * Keeps every step-th label plus the last one. For example, 12 labels give step 2 and indices 0,
 * 2, 4, 6, 8, 10 and 11, so 7 labels. 13 labels give step 3 and 0, 3, 6, 9 and 12, so 5 labels.
 */
private fun pickAxisLabels(labels: List<String>): List<String> {
    if (labels.isEmpty()) return listOf("暂无数据")
    if (labels.size <= 6) return labels
    val step = ceil(labels.size / 6.0).toInt().coerceAtLeast(1)
    return labels.filterIndexed { index, _ -> index % step == 0 || index == labels.lastIndex }
}

private fun getBackSameMonth(months: Int): String {
    // Calendar.add carries across years, so stepping back six months from February gives the
    // previous year's August.
    return Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, 1)
        add(Calendar.MONTH, -months)
    }.formatYearMonth()
}

private fun getCurrentYearMonth(): String {
    return Calendar.getInstance().formatYearMonth()
}

private fun Calendar.formatYearMonth(): String {
    val year = get(Calendar.YEAR)
    // Calendar.MONTH counts from zero, so 1 is added and the result is padded to two digits; index
    // 2 becomes "03".
    val month = (get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    return "$year-$month"
}

private fun formatPercent(value: Double): String {
    // Formats with two decimals, then strips trailing zeros and a bare point: 37.50 becomes
    // "37.5", 40.00 becomes "40" and 0.00 becomes "0".
    return String.format("%.2f", value).replace(Regex("\\.?0+$"), "")
}

private fun Map<String, Any?>.responseCode(): Int {
    // "code" is used when it converts to an int; otherwise "status" is used, with 0 when neither
    // converts.
    return this["code"].asInt(this["status"].asInt())
}

private fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    // A blank "msg" falls back to the default just like a missing one.
    return this["msg"].asString(defaultValue).ifBlank { defaultValue }
}

/**
 * Converts a Map, a JSONObject or JSON object text into a String-keyed map, with keys stringified
 * by toString. Unparseable text and other types give null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMapValue()
        is String -> {
            runCatching { JSONObject(this).toMapValue() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Accepts the same list forms as asValueList but keeps only elements that convert to maps; other
 * elements are dropped.
 */
private fun Any?.asRecordList(): List<Map<String, Any?>> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> mapNotNull { it.asMap() }
        is Array<*> -> mapNotNull { it.asMap() }
        is JSONArray -> toListValue().mapNotNull { it.asMap() }
        is String -> {
            runCatching { JSONArray(this).toListValue().mapNotNull { it.asMap() } }
                .getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

private fun Any?.asStringList(): List<String> {
    // Trims each value and drops blanks; objects turn into "" through asString and so disappear.
    return this.asValueList().map { it.asString().trim() }.filter { it.isNotEmpty() }
}

private fun Any?.asDoubleList(): List<Double> {
    // Unparseable entries become 0.0 instead of being dropped, so positions stay aligned with
    // categories.
    return this.asValueList().map { it.asDouble() }
}

/**
 * JSON array text is parsed. A parse failure or any non-list type gives an empty list rather than
 * an error.
 */
private fun Any?.asValueList(): List<Any?> {
    if (this == null || this == JSONObject.NULL) return emptyList()
    return when (this) {
        is List<*> -> this
        is Array<*> -> toList()
        is JSONArray -> toListValue()
        is String -> {
            runCatching { JSONArray(this).toListValue() }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans are converted. Numbers use toString, so 1.0 stays "1.0", and
 * maps or lists give the default.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Strings are trimmed before parsing and booleans map to 1.0 or 0.0; "abc" gives the default.
 */
private fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Number.toInt drops the fraction, so 200.9 gives 200. The string "200.0" fails toIntOrNull and
 * gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

private fun JSONObject.toMapValue(): Map<String, Any?> {
    // A LinkedHashMap keeps entries in the order keys() returned them.
    val result = linkedMapOf<String, Any?>()
    keys().forEach { key ->
        result[key] = normalizeJsonValue(opt(key))
    }
    return result
}

private fun JSONArray.toListValue(): List<Any?> {
    // opt returns null past the end, but the range stays within length(), so each slot is
    // converted.
    return (0 until length()).map { index -> normalizeJsonValue(opt(index)) }
}

/**
 * Turns JSON null into Kotlin null and converts nested objects and arrays recursively. Callers
 * then only need to check for Map, List and null.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> value.toMapValue()
        is JSONArray -> value.toListValue()
        else -> value
    }
}
