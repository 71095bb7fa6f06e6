/*
 * Shows one page with a horizontal bar chart of profit per member. It resolves the route params
 * first, unwrapping a "param" entry when there is one. It then parses the "list" entry, which may
 * be a map, a JSON value or JSON text, into name/value items. buildProfitChartModel sorts and
 * rounds these into rows and picks one axis extent that serves both signs.
 * ProfitsAnalysisPageContent shows a toast and goes back on invalid params, and records a visit
 * count on the IO dispatcher. The chart draws a grid and axis labels, then rows whose bars grow
 * from the centre: left for losses, right for profits, animated from 0 to 1 for each new model.
 */
package cn.valrorio.book.pages.book.statistics.profits.analysis

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private const val PAGE_VISIT_ID = 20

/**
 * One parsed record before rounding. The name is trimmed and never empty. The value is always
 * finite, because toRouteDouble only returns finite numbers or its fallback.
 */
data class ProfitSourceItem(
    val name: String,
    val value: Double
)

/**
 * valid is false only when a "param" entry exists but is null or cannot be turned into a map;
 * params is then empty.
 */
private data class RouteParamResult(
    val valid: Boolean,
    val params: Map<String, Any?> = emptyMap()
)

/**
 * Shared by the grid's leading Spacer and each row's name Text, so the grid's plot area lines up
 * exactly with the bar area.
 */
private val labelColumnWidth = 78.dp

internal val chartLifecycleScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * An ease-out curve for the bar growth: fast at first, slowing to a stop at full length.
 */
private val cubicOutEasing = CubicBezierEasing(0.215f, 0.61f, 0.355f, 1f)

/**
 * onNavigate is never called. This function and the two below all render the same content from the
 * same params.
 */
@Composable
fun BookStatisticsProfitsAnalysisAnalysisPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ProfitsAnalysisPageContent(
        params = params,
        onBack = onBack
    )
}

@Composable
fun CashbookStatisticsProfitsAnalysisAnalysisPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ProfitsAnalysisPageContent(
        params = params,
        onBack = onBack
    )
}

@Composable
fun CashbookStatisticsProfitsAnalysisPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    @Suppress("UNUSED_PARAMETER") onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    ProfitsAnalysisPageContent(
        params = params,
        onBack = onBack
    )
}

@Composable
private fun ProfitsAnalysisPageContent(
    params: Map<String, Any?>,
    onBack: () -> Unit
) {
    // Read through rememberUpdatedState so the LaunchedEffect below, which is not restarted when
    // the caller passes a new lambda, still calls the newest onBack.
    val latestOnBack by rememberUpdatedState(newValue = onBack)
    val pageVisitId = remember { mutableIntStateOf(value = 0) }
    val pageVisitIdState = rememberUpdatedState(newValue = pageVisitId.intValue)
    // Keyed on params, so route resolution runs again only when a non-equal map arrives.
    val result = remember(key1 = params) {
        resolveRouteParams(params = params)
    }
    // An invalid result feeds an empty list, which builds the placeholder-row model, so the screen
    // can still compose during the moment before it navigates back.
    val model = remember(key1 = result) {
        buildProfitChartModel(
            sourceList = if (result.valid) {
                extractProfitSourceList(raw = result.params["list"])
            } else {
                emptyList()
            }
        )
    }

    // Keyed on result.valid, so the toast and the back navigation happen once per change of
    // validity and not on every recomposition.
    LaunchedEffect(key1 = result.valid) {
        if (!result.valid) {
            Uni.showFailToast("页面参数错误")
            latestOnBack()
        }
    }
    // Runs once when the page enters composition; visitPageCount is called on the IO dispatcher
    // and its Int result is stored in pageVisitId.
    LaunchedEffect(key1 = Unit) {
        pageVisitId.intValue = withContext(context = Dispatchers.IO) {
            visitPageCount()
        }
    }
    DisposableEffect(key1 = Unit) {
        onDispose {
        }
    }

    ProfitsAnalysisScreen(
        model = model,
        onBack = onBack
    )
}

/**
 * The nav bar stays fixed while the remaining height scrolls vertically, holding the chart card
 * and then the footer tip.
 */
@Composable
private fun ProfitsAnalysisScreen(
    model: ProfitChartModel,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "成员利润统计",
            onBackClick = onBack
        )
        Column(
            modifier = Modifier
                .weight(weight = 1f)
                .fillMaxWidth()
                .verticalScroll(state = rememberScrollState())
                .background(color = colorResource(id = R.color.color_FFFFFF))
        ) {
            ProfitBarChartCard(model = model)
            ProfitStatisticsTip()
        }
    }
}

/**
 * The card height comes from model.chartHeight; inside it, ProfitBarChart gives every row an equal
 * share of that height.
 */
@Composable
private fun ProfitBarChartCard(model: ProfitChartModel) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height = model.chartHeight)
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(top = 8.dp, bottom = 8.dp)
    ) {
        ProfitBarChart(
            model = model,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun ProfitBarChart(
    model: ProfitChartModel,
    modifier: Modifier = Modifier
) {
    // Keyed on model, so a new model starts with a fresh false flag and the bars animate again
    // toward full length.
    var animationStarted by remember(key1 = model) { mutableStateOf(value = false) }
    val progress by animateFloatAsState(
        targetValue = if (animationStarted) 1f else 0f,
        animationSpec = tween(
            durationMillis = 300,
            easing = cubicOutEasing
        ),
        label = "profitBarChart"
    )

    // Set inside an effect, after a frame has already been composed with target 0, so the 300 ms
    // tween has a visible start from zero-length bars.
    LaunchedEffect(key1 = model) {
        animationStarted = true
    }

    Box(modifier = modifier) {
        // Drawn first so the rows paint over it. The row Column's 12dp top and bottom padding
        // matches the 12dp insets the grid Canvas uses for its lines.
        ProfitChartGrid(axisExtent = model.axisExtent)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = 12.dp, bottom = 12.dp)
        ) {
            // Every row gets weight 1f, so N rows split the available height into N equal bands.
            model.rows.forEach { row ->
                ProfitBarRow(
                    row = row,
                    axisExtent = model.axisExtent,
                    progress = progress,
                    modifier = Modifier.weight(weight = 1f)
                )
            }
        }
    }
}

/**
 * The 20dp side padding and the label-width Spacer mirror ProfitBarRow's layout, so the ratio-0.5
 * line falls exactly on the border between the two half boxes, which is the zero line.
 */
@Composable
private fun ProfitChartGrid(axisExtent: Double) {
    val gridColor = colorResource(id = R.color.color_F0F0F0)
    val labelColor = colorResource(id = R.color.color_606060)

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 20.dp, end = 20.dp)
    ) {
        Spacer(modifier = Modifier.width(width = labelColumnWidth))
        Box(
            modifier = Modifier
                .weight(weight = 1f)
                .fillMaxHeight()
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val strokeWidth = 0.5.dp.toPx()
                val topPadding = 12.dp.toPx()
                // Despite its name, this is a y coordinate: the canvas height minus 12dp, where
                // the vertical lines end.
                val bottomPadding = size.height - 12.dp.toPx()
                // The five vertical lines at 0, 1/4, 1/2, 3/4 and 1 of the plot width match the
                // five labels from -axisExtent to +axisExtent in ProfitAxisLabels.
                arrayOf(
                    0f,
                    0.25f,
                    0.5f,
                    0.75f,
                    1f
                ).forEach { ratio ->
                    val x = size.width * ratio
                    drawLine(
                        color = gridColor,
                        start = Offset(x = x, y = topPadding),
                        end = Offset(x = x, y = bottomPadding),
                        strokeWidth = strokeWidth
                    )
                    drawLine(
                        color = gridColor,
                        start = Offset(x = x, y = topPadding),
                        end = Offset(x = x, y = topPadding + 3.dp.toPx()),
                        strokeWidth = strokeWidth
                    )
                }
                // A horizontal line along the top inset joins the tops of the vertical lines.
                drawLine(
                    color = gridColor,
                    start = Offset(x = 0f, y = topPadding),
                    end = Offset(x = size.width, y = topPadding),
                    strokeWidth = strokeWidth
                )
            }
            // A 12dp strip at the top of the plot area, inside the same 12dp inset that the grid
            // lines start below.
            ProfitAxisLabels(
                axisExtent = axisExtent,
                color = labelColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height = 12.dp)
            )
        }
    }
}

@Composable
private fun ProfitAxisLabels(
    axisExtent: Double,
    color: Color,
    modifier: Modifier = Modifier
) {
    // For example, axisExtent 180 gives "-180", "-90", "0", "90" and "180". Their placement across
    // the width is left to AxisLabelsMeasurePolicy.
    val labels = listOf(
        -axisExtent,
        -axisExtent / 2.0,
        0.0,
        axisExtent / 2.0,
        axisExtent
    ).map(transform = ::formatAmount)

    Layout(
        modifier = modifier,
        content = {
            labels.forEach { label ->
                Text(
                    text = label,
                    color = color,
                    fontSize = displayService.getFontSize(size = 10f).sp,
                    lineHeight = displayService.getFontSize(size = 12f).sp,
                    maxLines = 1
                )
            }
        },
        measurePolicy = AxisLabelsMeasurePolicy
    )
}

@Composable
private fun ProfitBarRow(
    row: ProfitChartRow,
    axisExtent: Double,
    progress: Float,
    modifier: Modifier = Modifier
) {
    val nameColor = colorResource(id = R.color.color_272727)
    val negativeBarColor = colorResource(id = R.color.color_1890FF)
    val positiveBarColor = colorResource(id = R.color.color_C40000)
    val valueColor = colorResource(id = R.color.color_000000)
    // The bar length is a fraction of the half-box width: |value| / axisExtent, clamped to [0, 1],
    // then scaled by the animation progress. For example, value -50 with extent 180 gives about
    // 0.278, or 0.139 at progress 0.5. Because the extent is the largest |value| times 1.2, the
    // longest bar reaches about 0.83 of its half. The axisExtent > 0 check guards the division.
    val animatedRatio = if (axisExtent > 0) {
        (abs(x = row.value) / axisExtent)
            .coerceIn(
                minimumValue = 0.0,
                maximumValue = 1.0
            )
            .toFloat() * progress
    } else {
        0f
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed-width name column of at most two lines, matching the single line break that
        // wrapDisplayName inserts; any further overflow is ellipsised.
        Text(
            text = row.name,
            modifier = Modifier.width(width = labelColumnWidth),
            color = nameColor,
            fontSize = displayService.getFontSize(size = 11f).sp,
            lineHeight = displayService.getFontSize(size = 13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Box(
            modifier = Modifier
                .weight(weight = 1f)
                .fillMaxHeight()
        ) {
            // Two equal halves place zero at the centre. A value of exactly 0 matches neither
            // branch, so it draws no bar and no value label.
            Row(modifier = Modifier.fillMaxSize()) {
                // Left half: negative values grow from the centre towards the start
                Box(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .fillMaxHeight()
                ) {
                    if (row.value < 0) {
                        // Anchored at CenterEnd, the bar's right edge stays on the zero line while
                        // its width grows leftwards.
                        Box(
                            modifier = Modifier
                                .align(alignment = Alignment.CenterEnd)
                                .fillMaxWidth(fraction = animatedRatio)
                                .fillMaxHeight()
                        ) {
                            Box(
                                modifier = Modifier
                                    .align(alignment = Alignment.Center)
                                    .fillMaxWidth()
                                    .height(height = 14.dp)
                                    .background(color = negativeBarColor)
                            )
                            // Sits at the top centre of the bar box. The unbounded width lets the
                            // full amount text show even when the bar is shorter than the text.
                            ProfitValueLabel(
                                value = row.value,
                                color = valueColor,
                                modifier = Modifier
                                    .align(alignment = Alignment.TopCenter)
                                    .wrapContentWidth(unbounded = true)
                            )
                        }
                    }
                }
                // Right half: positive values grow from the centre towards the end
                Box(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .fillMaxHeight()
                ) {
                    if (row.value > 0) {
                        // Anchored at CenterStart, the bar's left edge stays on the zero line
                        // while its width grows rightwards.
                        Box(
                            modifier = Modifier
                                .align(alignment = Alignment.CenterStart)
                                .fillMaxWidth(fraction = animatedRatio)
                                .fillMaxHeight()
                        ) {
                            Box(
                                modifier = Modifier
                                    .align(alignment = Alignment.Center)
                                    .fillMaxWidth()
                                    .height(height = 14.dp)
                                    .background(color = positiveBarColor)
                            )
                            ProfitValueLabel(
                                value = row.value,
                                color = valueColor,
                                modifier = Modifier
                                    .align(alignment = Alignment.TopCenter)
                                    .wrapContentWidth(unbounded = true)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the amount with the 元 suffix; for example, -1234.5 is shown as "-1234.5元".
 */
@Composable
private fun ProfitValueLabel(
    value: Double,
    color: Color,
    modifier: Modifier = Modifier
) {
    Text(
        text = formatAmount(value = value) + "元",
        modifier = modifier,
        color = color,
        fontSize = displayService.getFontSize(size = 10f).sp,
        lineHeight = displayService.getFontSize(size = 12f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

/**
 * A footer caption centred between two 100dp hairlines, followed by 15dp of bottom space.
 */
@Composable
private fun ProfitStatisticsTip() {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth(fraction = 0.96f)
                .align(alignment = Alignment.CenterHorizontally)
                .padding(top = 25.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .width(width = 100.dp)
                    .height(height = 0.5.dp)
                    .background(color = colorResource(id = R.color.color_F0F0F0))
            )
            Text(
                text = "成员利润统计",
                modifier = Modifier.padding(start = 4.dp, end = 4.dp),
                color = colorResource(id = R.color.color_C4C4C4),
                fontSize = displayService.getFontSize(size = 10f).sp,
                lineHeight = displayService.getFontSize(size = 12f).sp
            )
            Box(
                modifier = Modifier
                    .width(width = 100.dp)
                    .height(height = 0.5.dp)
                    .background(color = colorResource(id = R.color.color_F0F0F0))
            )
        }
        Spacer(modifier = Modifier.height(height = 15.dp))
    }
}

// A "param" entry, when present, carries the real route parameters (map, JSON object or JSON text).
private fun resolveRouteParams(params: Map<String, Any?>): RouteParamResult {
    // Without a "param" key the whole incoming map is taken as the route params and counts as
    // valid, even when it is empty.
    if (!params.containsKey(key = "param")) {
        return RouteParamResult(
            valid = true,
            params = params
        )
    }

    // A "param" key that maps to null makes the params invalid.
    val roleId = params["param"] ?: return RouteParamResult(valid = false)
    // Only a Map, a JSONObject or JSON text of an object becomes a map. An array, a number or
    // unparsable text makes the result invalid.
    val routeMap = asRouteMap(value = roleId)
        ?: return RouteParamResult(valid = false)
    return RouteParamResult(
        valid = true,
        params = routeMap
    )
}

/**
 * Records whose name is blank after trimming are dropped. A numeric or boolean name is turned into
 * its text form.
 */
private fun extractProfitSourceList(raw: Any?): List<ProfitSourceItem> {
    return toRecordList(value = raw).mapNotNull { item ->
        val name = toRouteText(value = item["name"]).trim()
        if (name.isEmpty()) return@mapNotNull null
        // Uses "value" when it is a finite number, otherwise falls back to "profit".
        val value = toRouteDouble(
            value = item["value"],
            fallback = Double.NaN
        ).let { directValue ->
            if (directValue.isFinite()) {
                // For example, {"name":"A","value":"abc","profit":12} gives 12, and {"name":"B"}
                // with neither key gives 0.0.
                directValue
            } else {
                toRouteDouble(
                    value = item["profit"],
                    fallback = 0.0
                )
            }
        }
        ProfitSourceItem(
            name = name,
            value = value
        )
    }
}

private fun buildProfitChartModel(sourceList: List<ProfitSourceItem>): ProfitChartModel {
    // Rows are sorted by the unrounded value, largest first, so the top profits appear first and
    // losses last. The name is then wrapped and the value rounded to two places.
    val rows = sourceList
        .sortedByDescending { it.value }
        .map { item ->
            ProfitChartRow(
                name = wrapDisplayName(rawName = item.name),
                value = roundToTwo(value = item.value)
            )
        }
        .ifEmpty {
            // An empty list becomes a single placeholder row with value 0, so the chart never has
            // zero rows.
            listOf(ProfitChartRow(name = "暂无数据", value = 0.0))
        }
    // The largest absolute value sets a single extent used for both signs. For example, rows 100
    // and -150 give 150.
    val maxValue = rows.maxOfOrNull { kotlin.math.abs(x = it.value) } ?: 0.0
    val axisExtent = if (maxValue > 0.0) {
        // Adds 20% headroom, then rounds: 150 gives 180.0. Values are already rounded, so the
        // smallest non-zero maximum, 0.01, still gives a positive extent of 0.01.
        roundToTwo(value = maxValue * 1.2)
    } else {
        // When every row is 0, an extent of 1.0 keeps the axis labels at -1..1 and keeps the ratio
        // division away from zero.
        1.0
    }
    return ProfitChartModel(rows = rows, axisExtent = axisExtent)
}

/**
 * Names longer than 6 UTF-16 chars get one line break after the sixth char. For example,
 * "ABCDEFGHIJ" becomes "ABCDEF\nGHIJ". Longer names then depend on the name Text's two-line
 * ellipsis.
 */
private fun wrapDisplayName(rawName: String): String {
    val name = rawName.trim()
    if (name.length <= 6) return name
    return name.substring(
        startIndex = 0,
        endIndex = 6
    ) + "\n" + name.substring(startIndex = 6)
}

/**
 * Map keys are converted to strings, but the values of a plain Map are left as they are. A
 * JSONObject has its nested values converted recursively. A String is parsed and the parsed value
 * is sent through this function again.
 */
private fun asRouteMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> value.toRouteMap()
        is String -> parseJsonValue(text = value)?.let(::asRouteMap)

        else -> null
    }
}

/**
 * Accepts either the record list itself or a wrapper object whose "list" entry holds it,
 * unwrapping recursively. Elements that are not maps are dropped. For example,
 * '{"list":[{"name":"A","value":1}]}' goes from String to JSONObject, then to the converted List,
 * then to one map.
 */
private fun toRecordList(value: Any?): List<Map<String, Any?>> {
    return when (value) {
        null, JSONObject.NULL -> emptyList()
        is String -> toRecordList(value = parseJsonValue(text = value))
        is JSONArray -> value.toRouteList().mapNotNull(transform = ::asRouteMap)
        is Iterable<*> -> value.mapNotNull(transform = ::asRouteMap)
        is Array<*> -> value.mapNotNull(transform = ::asRouteMap)
        is JSONObject -> toRecordList(value = value.toRouteMap()["list"])
        is Map<*, *> -> {
            val valueMap = value.entries.associate { (key, item) -> key.toString() to item }
            toRecordList(value = valueMap["list"])
        }

        else -> emptyList()
    }
}

/**
 * opt never throws on a key taken from keys(). Nested JSON containers become Kotlin maps and
 * lists, so the type checks in this file's `when` branches see plain types.
 */
private fun JSONObject.toRouteMap(): Map<String, Any?> {
    return buildMap {
        keys().forEach { key ->
            put(key = key, value = normalizeJsonValue(value = opt(key)))
        }
    }
}

/**
 * Same conversion as toRouteMap, keeping element order and turning JSONObject.NULL entries into
 * null.
 */
private fun JSONArray.toRouteList(): List<Any?> {
    return buildList {
        for (index in 0 until length()) {
            add(element = normalizeJsonValue(value = opt(index)))
        }
    }
}

/**
 * Recurses through toRouteMap and toRouteList, so any depth of nested JSON ends up as Maps, Lists,
 * primitives or null.
 */
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toRouteMap()
        is JSONArray -> value.toRouteList()
        else -> value
    }
}

/**
 * nextValue reads only the first JSON value in the text. Any parse exception is caught and gives
 * null, as does blank text.
 */
private fun parseJsonValue(text: String): Any? {
    val value = text.trim()
    if (value.isEmpty()) return null
    return runCatching { JSONTokener(value).nextValue() }.getOrNull()
}

/**
 * Maps, lists and other types give "", which makes extractProfitSourceList drop the record.
 */
private fun toRouteText(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * "NaN" and "Infinity" parse as doubles but fail the isFinite check, so they give the fallback. A
 * Boolean maps to 1.0 or 0.0 and ignores the fallback.
 */
private fun toRouteDouble(value: Any?, fallback: Double = 0.0): Double {
    return when (value) {
        null, JSONObject.NULL -> fallback
        is Number -> value.toDouble().takeIf { it.isFinite() } ?: fallback
        is String -> value.toDoubleOrNull()?.takeIf { it.isFinite() } ?: fallback
        is Boolean -> {
            if (value) {
                1.0
            } else {
                0.0
            }
        }

        else -> fallback
    }
}

/**
 * BigDecimal.valueOf goes through the double's shortest decimal string, so 2.675 rounds HALF_UP to
 * 2.68 rather than following its binary approximation. Non-finite input gives 0.0.
 */
private fun roundToTwo(value: Double): Double {
    if (!value.isFinite()) return 0.0
    return BigDecimal.valueOf(
        value
    ).setScale(
        2,
        RoundingMode.HALF_UP
    ).toDouble()
}

// Two decimals, with trailing zeros and a dangling decimal point stripped.
private fun formatAmount(value: Double): String {
    // Locale.US guarantees a '.' separator for the regex. For example, 12.50 becomes "12.5" and
    // 3.00 becomes "3". -0.004 rounds to 0.0, so it shows as "0" and not "-0".
    return String.format(
        Locale.US,
        "%.2f",
        roundToTwo(value = value)
    ).replace(
        regex = Regex(pattern = "\\.?0+$"),
        replacement = ""
    )
}
