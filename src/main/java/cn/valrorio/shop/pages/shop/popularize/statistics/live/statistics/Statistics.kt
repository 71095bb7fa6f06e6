/*
 * Shows a page with two line charts, shop visits and lead customers, for a statistics period taken
 * from the route parameters. On first composition `initPage` resolves the store id and the
 * period's date range. It then loads visit data, and only after that succeeds, customer data,
 * calling the service on the IO dispatcher. Each result is normalized, sorted and folded into a
 * chart model, which is stored on the shared state object that the page reads. Each chart is drawn
 * on a Canvas. A touch is mapped to a label index, which is written back into the state as the
 * hover index, so the guide line, the dots and the legend values are redrawn.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.live.statistics

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R.color
import cn.valrorio.shop.services.LiveStatisticsPoint
import cn.valrorio.shop.services.LiveStatisticsRequest
import cn.valrorio.shop.services.shopPopularizeLiveStatisticsService
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ShopPopularizeStatisticsLiveStatisticsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Holds the period, the date range, the store id, both chart models and both hover indexes; it
    // is kept across recompositions and mutated by the suspend loaders below.
    val statisticsState = remember { LiveStatisticsState() }
    val logger = remember { Logger("LiveStatistics") }
    // Recomputed only when the params map changes; a blank or missing type becomes "今日".
    val initialType = remember(params) { params.toLiveStatisticsType() }

    // Keyed on the period text, so a different type from the route restarts the whole load chain;
    // a recomposition with the same type does not.
    LaunchedEffect(initialType) {
        statisticsState.initPage(initialType, logger)
    }
    DisposableEffect(Unit) {
        onDispose { }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(colorResource(color.color_FFFFFF))
    ) {
        // The title is the period followed by "数据", for example "本月数据". Back hides the loading
        // indicator first, because `getPreviewData` may still be showing it.
        NavBar(
            title = "${statisticsState.type}数据",
            navBackgroundColor = colorResource(color.color_FFFFFF),
            backIconColor = colorResource(color.color_333333),
            titleColor = colorResource(color.color_333333),
            onBackClick = { Uni.hideLoading(); onBack() },
        )

        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
        ) {
            // Visit counts use "次" on both the axis and the legend, while the customer chart below
            // shows "人" in its legend. Each chart owns its own hover index, so touching one chart
            // does not move the other.
            ChartSection(
                title = "店铺访问量",
                model = statisticsState.previewModel,
                hoverIndex = statisticsState.previewHoverIndex,
                axisUnit = "次",
                legendUnit = "次",
                onHoverIndexChange = { statisticsState.previewHoverIndex = it }
            )
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .background(colorResource(color.color_F0F0F0))
            )
            Spacer(Modifier.height(10.dp))
            ChartSection(
                title = "留资客户",
                model = statisticsState.customerModel,
                hoverIndex = statisticsState.customerHoverIndex,
                axisUnit = "次",
                legendUnit = "人",
                onHoverIndexChange = { statisticsState.customerHoverIndex = it }
            )
        }
    }
}

@Composable
private fun ChartSection(
    title: String,
    model: ChartModel,
    hoverIndex: Int,
    axisUnit: String,
    legendUnit: String,
    onHoverIndexChange: (Int) -> Unit
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 15.dp, top = 15.dp),
            color = colorResource(color.color_272727),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        // A fixed 260dp box with 10dp top and 25dp bottom padding gives the Canvas the remaining
        // height; `drawChart` reserves a further 34dp above and 58dp below the plot for the legend
        // and the rotated date labels.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp)
                .padding(top = 10.dp, bottom = 25.dp)
                .background(colorResource(color.color_FFFFFF))
        ) {
            LiveLineChart(
                model = model,
                hoverIndex = hoverIndex,
                axisUnit = axisUnit,
                legendUnit = legendUnit,
                colors = ChartColors(
                    colorResource(color.color_F0F0F0),
                    colorResource(color.color_8B8B8B),
                    colorResource(color.color_C4C4C4),
                    colorResource(color.color_606060),
                    colorResource(color.color_C4C4C4),
                    colorResource(color.color_FFFFFF),
                ),
                onHoverIndexChange = onHoverIndexChange,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

@Composable
private fun LiveLineChart(
    model: ChartModel,
    hoverIndex: Int,
    axisUnit: String,
    legendUnit: String,
    colors: ChartColors,
    onHoverIndexChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // The pointer handler is restarted whenever the labels, the series or the density change, so
    // touch mapping always uses the current model's label count.
    Canvas(
        modifier = modifier.pointerInput(model.labels, model.series, density) {
            // These 36dp and 12dp insets must match the left and right padding in `drawChart`;
            // otherwise a touch would select a label that does not line up with the drawn x
            // position.
            val left = with(density) { 36.dp.toPx() }
            val right = with(density) { 12.dp.toPx() }
            awaitPointerEventScope {
                trackHoverIndex(
                    onHoverIndexChange = onHoverIndexChange,
                    model = model,
                    leftPx = left,
                    rightPx = right,
                )
            }
        }
    ) {
        // Drawing reads the hover index passed in, so changing it through `onHoverIndexChange`
        // triggers a redraw with the guide line and the legend values.
        drawChart(model, hoverIndex, axisUnit, legendUnit, colors)
    }
}

/**
 * 页面初始化：确定门店 ID 与统计类型，计算日期范围后加载数据。
 */
private suspend fun LiveStatisticsState.initPage(typeText: String, logger: Logger) {
    // A store id of zero or less means none is cached, so it falls back to the current shop
    // fetched on IO; if that is also missing, the id stays 0 and the loaders return early.
    storeId = shopService.getStoreId()
    if (storeId <= 0) {
        storeId = withContext(Dispatchers.IO) { shopService.getCurrentShop()?.storeId?.toLong() ?: 0L }
    }
    type = typeText.ifBlank { "今日" }

    // The range is computed from the device clock each time the page initializes, so the same
    // period can cover a different range on a later visit.
    val dateRange = buildDateRange(type)
    startDate = dateRange.startDate
    endDate = dateRange.endDate

    // Old hover positions are cleared before reloading, because an index from a previous model
    // could point past the new labels.
    previewHoverIndex = -1
    customerHoverIndex = -1

    // Customer data is not requested here; `getPreviewData` chains into it only when the visit
    // request succeeds.
    getPreviewData(logger)
}

/**
 * 加载店铺访问量数据（显示 loading），成功后继续加载留资客户数据。
 */
private suspend fun LiveStatisticsState.getPreviewData(logger: Logger) {
    val runtimeUserId = userService.getRuntimeUserId()
    // With no logged-in runtime user or no store, nothing is requested and both charts keep their
    // current models, which are empty until a load succeeds.
    if (runtimeUserId <= 0 || storeId <= 0) return

    Uni.showLoading("加载中")
    try {
        val request = buildRequest(runtimeUserId)
        val result = withContext(Dispatchers.IO) {
            shopPopularizeLiveStatisticsService.getPreviewData(request)
        }
        // The loading indicator is hidden before the null check, so every exit path below,
        // including the two catch blocks, dismisses it.
        Uni.hideLoading()
        if (result == null) {
            Uni.showFailToast("网络异常，请稍后再试")
            return
        }
        previewModel = buildChartModel(
            normalizeChartData(result, type),
            type
        )
        previewHoverIndex = -1
    } catch (e: CancellationException) {
        Uni.hideLoading()
        throw e
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[LiveStatistics] getPreviewData error", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }

    // Reached only after a successful visit load; a null result or an exception returns earlier
    // and the customer chart is left unchanged.
    getCustomerData(logger)
}

/**
 * 加载留资客户数据（不显示 loading）。
 */
private suspend fun LiveStatisticsState.getCustomerData(logger: Logger) {
    // Runs without a loading indicator, after the visit chart has already been shown; failures
    // only log and toast.
    val runtimeUserId = userService.getRuntimeUserId()
    if (runtimeUserId <= 0 || storeId <= 0) return
    try {
        val request = buildRequest(runtimeUserId)
        val result = withContext(Dispatchers.IO) {
            shopPopularizeLiveStatisticsService.getCustomerData(request)
        }
        if (result == null) {
            Uni.showFailToast("网络异常，请稍后再试")
            return
        }
        // Both charts are normalized with the same period, so in "今年" mode both are keyed by month
        // labels.
        customerModel = buildChartModel(normalizeChartData(result, type), type)
        customerHoverIndex = -1
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("[LiveStatistics] getCustomerData error", e.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * The period text itself is sent along with the date strings built by `buildDateRange`.
 */
private fun LiveStatisticsState.buildRequest(userId: Long): LiveStatisticsRequest {
    return LiveStatisticsRequest(userId, storeId, startDate, endDate, type)
}

/**
 * Has no labels and no series, so `drawChart` shows the "暂无数据" placeholder; `maxValue` is 1.0,
 * matching the floor that `buildChartModel` uses.
 */
internal fun createEmptyChartModel(): ChartModel {
    return ChartModel(emptyList(), emptyList(), 1.0)
}

// ===== Mappers =====

/**
 * 从路由参数读取统计类型（支持以 `data` 包裹），为空时默认 `"今日"`。
 */
private fun Map<String, Any?>.toLiveStatisticsType(): String {
    // A map nested under "data" takes precedence over the top-level params; its keys are converted
    // to strings by `asMap`.
    val data = this["data"].asMap()
        ?: this
    // Numbers and booleans are stringified, while any other value becomes empty and then defaults
    // to "今日".
    return data["type"].asString().trim().ifBlank { "今日" }
}

private data class StatisticsDateRange(val startDate: String, val endDate: String)

/**
 * 按统计类型构建开始/结束日期（开始为 00:00:00，结束为 23:59:59）。
 */
private fun buildDateRange(type: String): StatisticsDateRange {
    /**
     * Every branch formats dates with `DateUtils.formatDate` and appends fixed start and end
     * times, except the yearly fallback, which builds the text directly.
     */
    val now = Calendar.getInstance()
    val todayLabel = DateUtils.formatDate(now.time)

    /**
     * Any text other than the four named periods, "今年" included, takes the else branch and covers
     * the whole current calendar year.
     */
    when (type) {
        "今日" -> {
            return StatisticsDateRange(
                startDate = toStartDateText(todayLabel),
                endDate = toEndDateText(todayLabel)
            )
        }

        "昨日" -> {
            // Cloned so that `now` is not mutated; `Calendar.add` on the day field rolls back
            // across month and year boundaries.
            val yesterdayCal = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_MONTH, -1)
            }
            val yesterday = DateUtils.formatDate(yesterdayCal.time)
            return StatisticsDateRange(
                startDate = toStartDateText(yesterday),
                endDate = toEndDateText(yesterday)
            )
        }

        "本月" -> {
            val startCal = (now.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
            }
            val startDate = DateUtils.formatDate(startCal.time)

            // The month's last day is found by going to day 1 of the next month and stepping back
            // one day, which gives 28, 29, 30 or 31 as the month requires.
            val endCal = (startCal.clone() as Calendar).apply {
                add(Calendar.MONTH, 1)
                add(Calendar.DAY_OF_MONTH, -1)
            }
            val endDate = DateUtils.formatDate(endCal.time)

            return StatisticsDateRange(
                startDate = toStartDateText(startDate),
                endDate = toEndDateText(endDate)
            )
        }

        "上月" -> {
            // 上月第一天 -> 上月最后一天
            val lastMonthEndCal = (now.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
                // Stepping back one day from day 1 of the current month lands on the last day of
                // the previous month, crossing into the prior year in January.
                add(Calendar.DAY_OF_MONTH, -1)
            }
            val lastMonthStartCal = (lastMonthEndCal.clone() as Calendar).apply {
                set(Calendar.DAY_OF_MONTH, 1)
            }

            val startDate = DateUtils.formatDate(lastMonthStartCal.time)
            val endDate = DateUtils.formatDate(lastMonthEndCal.time)
            return StatisticsDateRange(
                startDate = toStartDateText(startDate),
                endDate = toEndDateText(endDate)
            )
        }

        else -> {
            // Built from the year number only, so the result does not depend on
            // `DateUtils.formatDate`.
            val year = now.get(Calendar.YEAR)
            return StatisticsDateRange(
                startDate = "$year-01-01 00:00:00",
                endDate = "$year-12-31 23:59:59"
            )
        }
    }
}

private fun toStartDateText(dateText: String): String {
    return "$dateText 00:00:00"
}

private fun toEndDateText(dateText: String): String {
    return "$dateText 23:59:59"
}

// ===== Infrastructure（等价层）=====

/**
 * 将接口返回的数据转换为图表点（过滤空日期），并按日期、类型排序。
 */
private fun normalizeChartData(list: List<LiveStatisticsPoint>, type: String): List<ChartPoint> {
    // Rows whose date becomes blank after trimming and label mapping are dropped. A blank type
    // becomes "数据", and a value that does not parse as a number counts as 0.0.
    return list
        .mapNotNull { row ->
            val date = normalizeLabelByType(row.date.trim(), type)
            if (date.isBlank()) return@mapNotNull null
            ChartPoint(
                date = date,
                type = row.type.trim().ifBlank { "数据" },
                value = row.value.toDoubleOrNull() ?: 0.0
            )
        }
        .sortedWith { a, b ->
            val byDate = labelSortValue(a.date, type).compareTo(labelSortValue(b.date, type))
            // Rows are ordered by parsed date, or by month number in "今年" mode, then
            // alphabetically by type. This order fixes the label order that `buildChartModel`
            // later collects.
            if (byDate != 0) byDate else a.type.compareTo(b.type)
        }
}

private fun normalizeLabelByType(dateText: String, type: String): String {
    // Only the yearly view regroups rows by month, which lets several dates in the same month
    // collapse onto one "N月" label and be summed later.
    return if (type == "今年") {
        toMonthLabel(dateText)
    } else {
        dateText
    }
}

private fun toMonthLabel(dateText: String): String {
    val source = dateText.substringBefore(" ")
    // The fast path expects a four-character year and then "-MM"; the split fallback also accepts
    // a single-digit month, so "yyyy-3-…" still yields "3月". Text that matches neither is returned
    // unchanged and stays as its own label.
    if (source.length >= 7 && source[4] == '-') {
        val month = source.substring(5, 7).toIntOrNull()
        if (month != null && month in 1..12) return "${month}月"
    }
    val parts = source.split("-")
    if (parts.size >= 2) {
        val month = parts[1].toIntOrNull()
        if (month != null && month in 1..12) return "${month}月"
    }
    return source
}

private fun monthSortValue(text: String): Int {
    // Labels that are not "1月" to "12月" sort as 0, ahead of every month.
    val value = text.replace("月", "").toIntOrNull() ?: 0
    return if (value in 1..12) value else 0
}

private fun labelSortValue(text: String, type: String): Long {
    if (type == "今年") return monthSortValue(text).toLong()
    val dateText = text.substringBefore(" ")
    // Two or more '-' or '/' separators mean a full date; fewer mean month-day text, which is
    // parsed against the current year. Labels that cannot be parsed sort as 0L, ahead of every
    // date.
    val slashCount = dateText.count { it == '-' || it == '/' }
    val patterns = if (slashCount >= 2) listOf("yyyy-MM-dd", "yyyy/MM/dd") else listOf("MM-dd", "MM/dd")
    for (pattern in patterns) {
        val parsed = parseDateByPattern(dateText, pattern)
        if (parsed != null) return parsed.time
    }
    return 0L
}

private fun parseDateByPattern(text: String, pattern: String): Date? {
    return runCatching {
        // For month-day patterns the current year is prepended and '/' is replaced by '-', so
        // "MM/dd" text is parsed as "yyyy-MM-dd". Parse failures become null through
        // `runCatching`.
        val source = if (pattern.startsWith("MM")) {
            val year = Calendar.getInstance().get(Calendar.YEAR)
            "$year-$text".replace("/", "-")
        } else {
            text
        }
        val usePattern = if (pattern.startsWith("MM")) "yyyy-MM-dd" else pattern
        SimpleDateFormat(usePattern, Locale.getDefault()).parse(source)
    }.getOrNull()
}

/**
 * 分组类型优先级排序（抖音 > 快手）。
 */
private fun sortTypeNames(typeNames: List<String>): List<String> {
    // The preferred names go first in this fixed order, followed by the others in their original
    // order; for example ["X", "快手", "抖音"] becomes ["抖音", "快手", "X"].
    val priority = listOf("抖音", "快手")
    val ordered = mutableListOf<String>()
    priority.forEach { name ->
        if (typeNames.contains(name)) ordered.add(name)
    }
    typeNames.forEach { name ->
        if (!ordered.contains(name)) ordered.add(name)
    }
    return ordered
}

/**
 * 为分组类型生成稳定颜色（抖音/快手固定，其它使用调色板）。
 */
private fun seriesColor(name: String, index: Int): Color {
    // The two named platforms always get fixed colors. Other names take a palette entry by their
    // index in the sorted series list, wrapping every four.
    if (name == "抖音") return Color(0xFF1890FF)
    if (name == "快手") return Color(0xFF52C41A)
    val palette = listOf(
        Color(0xFF13C2C2),
        Color(0xFFFA8C16),
        Color(0xFFF5222D),
        Color(0xFF722ED1),
    )
    return palette[index % palette.size]
}

/**
 * 构建 ChartModel：标签按出现顺序去重（今年预置 12 个月），分组按优先级排序，
 * 同一分组同一日期的数值累加；
 * `maxValue` 取所有点最大值并向上取整（最小 1）。
 */
private fun buildChartModel(list: List<ChartPoint>, type: String): ChartModel {
    val isByYear = type == "今年"
    val labels = mutableListOf<String>()
    // In the yearly view all twelve months are preset in order, so months with no data still
    // appear, with zero values.
    if (isByYear) {
        for (month in 1..12) labels.add("${month}月")
    }

    val seriesNames = mutableListOf<String>()

    // Because the input is already sorted, labels appear in date order, and duplicate dates or
    // types are added only once.
    list.forEach { point ->
        if (!labels.contains(point.date)) labels.add(point.date)
        if (!seriesNames.contains(point.type)) seriesNames.add(point.type)
    }

    val sortedSeriesNames = sortTypeNames(seriesNames)

    // Each series starts with one zero per label, so gaps in the data plot as 0 rather than being
    // skipped.
    val seriesData = sortedSeriesNames.mapIndexed { index, name ->
        name to MutableList(labels.size) { 0.0 }
    }
    val seriesMeta = sortedSeriesNames.mapIndexed { index, name ->
        seriesData[index] to seriesColor(name, index)
    }

    list.forEach { point ->
        val labelIndex = labels.indexOf(point.date)
        val seriesIndex = sortedSeriesNames.indexOf(point.type)
        if (labelIndex >= 0 && seriesIndex >= 0) {
            val values = seriesMeta[seriesIndex].first.second
            // Values are summed, so two rows with the same type and label, such as two days in one
            // month in the yearly view, add together.
            values[labelIndex] += point.value
        }
    }

    val series = seriesMeta.map { (nameAndValues, color) ->
        ChartSeries(
            name = nameAndValues.first,
            color = color,
            values = nameAndValues.second,
        )
    }

    // The largest summed value is rounded up; all-zero or negative data still gets 1.0 so that the
    // y scale never divides by zero.
    val maxDataValue = series.flatMap { it.values }.maxOrNull()
    val maxValue = when {
        maxDataValue == null || maxDataValue <= 0.0 -> 1.0
        else -> kotlin.math.ceil(maxDataValue)
    }

    return ChartModel(labels = labels, series = series, maxValue = maxValue)
}

// ===== Canvas 绘制函数 =====

/**
 * 绘制图表：网格线与 Y 轴标签 -> 分组折线与填充 -> hover 线与数据点 -> 日期刻度 -> 图例。
 *
 * 内边距使用 DP 常量转换为像素，确保与密度无关的视觉效果。
 */
private fun DrawScope.drawChart(
    model: ChartModel,
    hoverIndex: Int,
    axisUnit: String,
    legendUnit: String,
    colors: ChartColors,
) {
    val w = size.width
    val h = size.height
    // Returns silently before layout, when the Canvas has no size yet.
    if (w <= 0 || h <= 0) return

    if (model.labels.isEmpty() || model.series.isEmpty()) {
        drawCenteredText("暂无数据", colors.emptyText)
        return
    }

    // 内边距
    val leftPadding = 36.dp.toPx()
    val rightPadding = 12.dp.toPx()
    val topPadding = 34.dp.toPx()
    val bottomPadding = 58.dp.toPx()
    val chartWidth = w - leftPadding - rightPadding
    val chartHeight = h - topPadding - bottomPadding
    // On a box too small for the fixed paddings, nothing is drawn at all, not even the
    // placeholder.
    if (chartWidth <= 0 || chartHeight <= 0) return

    // Maxima above 4 are rounded up to a multiple of 4 so that four grid steps show whole numbers:
    // a max of 7 becomes 8, with ticks at 8, 6, 4, 2 and 0. A max of 3 stays 3, with three steps.
    val yMax = kotlin.math.ceil(maxOf(1.0, model.maxValue)).toFloat()
        .let { if (it > 4f) kotlin.math.ceil(it / 4f) * 4f else it }
    val gridCount = if (yMax <= 4f) yMax.toInt().coerceAtLeast(1) else 4

    // Y 轴网格与标签（10sp 字号）
    val yAxisTextPaint = drawScopeTextPaint(colors.axisText, 10.sp.toPx(), android.graphics.Paint.Align.RIGHT)
    val nativeCanvas = drawContext.canvas.nativeCanvas
    // Inclusive range, so there are `gridCount` + 1 lines, running from the top (`yMax`) down to
    // the baseline (0).
    for (index in 0..gridCount) {
        val progress = index.toFloat() / gridCount.toFloat()
        val y = topPadding + chartHeight * progress
        val value = yMax * (1f - progress)

        drawLine(
            color = colors.grid,
            start = Offset(leftPadding, y),
            end = Offset(leftPadding + chartWidth, y),
            strokeWidth = 1.dp.toPx()
        )

        // Tick values are truncated to integers and right-aligned 4dp left of the plot; the 3dp
        // offset roughly centers the text on the line.
        nativeCanvas.drawText(
            "${value.toInt()}$axisUnit",
            leftPadding - 4.dp.toPx(),
            y + 3.dp.toPx(),
            yAxisTextPaint
        )
    }

    // 分组平滑曲线与半透明填充
    model.series.forEach { series ->
        if (series.values.isEmpty()) return@forEach
        val linePoints = buildSeriesPoints(
            values = series.values,
            left = leftPadding,
            width = chartWidth,
            top = topPadding,
            height = chartHeight,
            yMax = yMax,
        )
        if (linePoints.isEmpty()) return@forEach
        val startPoint = linePoints.first()
        val endPoint = linePoints.last()
        // The stroke path and the fill path share the same curve, and the fill closes down to the
        // baseline at both ends, so the translucent area sits exactly under the line.
        val strokePath = Path().apply {
            moveTo(startPoint.x, startPoint.y)
            appendSmoothCurvePath(this, linePoints)
        }
        val fillPath = Path().apply {
            moveTo(startPoint.x, topPadding + chartHeight)
            lineTo(startPoint.x, startPoint.y)
            appendSmoothCurvePath(this, linePoints)
            lineTo(endPoint.x, topPadding + chartHeight)
            close()
        }
        drawPath(
            path = strokePath,
            color = series.color,
            style = androidx.compose.ui.graphics.drawscope.Stroke(
                width = 2.dp.toPx(),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            ),
        )
        // The fill is drawn after the stroke, at 12% alpha, so later series tint both earlier
        // lines and earlier fills.
        drawPath(
            path = fillPath,
            color = series.color.copy(alpha = 0.12f)
        )
    }

    // 当前悬停线与当前悬停日期各序列点
    if (hoverIndex in model.labels.indices) {
        // Uses the same x mapping as the plotted points, so the guide line passes through the data
        // at that index.
        val x = xByIndex(hoverIndex, model.labels.size, leftPadding, chartWidth)

        drawLine(
            color = colors.hoverLine,
            start = Offset(x, topPadding),
            end = Offset(x, topPadding + chartHeight),
            strokeWidth = 1.dp.toPx()
        )

        model.series.forEach { series ->
            val y = yByValue(series.values.getOrElse(hoverIndex) { 0.0 }, yMax, topPadding, chartHeight)
            // The larger circle in the point-fill color followed by a smaller circle in the series
            // color draws a ringed dot.
            drawCircle(
                color = colors.pointFill,
                radius = 4.dp.toPx(),
                center = Offset(x, y)
            )
            drawCircle(
                color = series.color,
                radius = 3.dp.toPx(),
                center = Offset(x, y)
            )
        }
    }

    // 日期刻度
    drawXAxisLabels(
        labels = model.labels,
        left = leftPadding,
        width = chartWidth,
        baseY = topPadding + chartHeight + 7.dp.toPx(),
        color = colors.axisText
    )

    // 顶部自适应换行图例
    drawLegend(model, hoverIndex, leftPadding, rightPadding, w, colors.legendText, legendUnit)
}

/**
 * 在画布整体居中展示文本（用于“暂无数据”状态）。
 */
private fun DrawScope.drawCenteredText(text: String, color: Color) {
    // Drawn 4dp below the exact center to roughly center the text vertically, since `drawText`
    // places the baseline.
    val paint = drawScopeTextPaint(color, 12.sp.toPx(), android.graphics.Paint.Align.CENTER)
    drawContext.canvas.nativeCanvas.drawText(
        text,
        size.width / 2f,
        size.height / 2f + 4.dp.toPx(),
        paint
    )
}

private fun DrawScope.drawXAxisLabels(
    labels: List<String>,
    left: Float,
    width: Float,
    baseY: Float,
    color: Color,
) {
    val textPaint = drawScopeTextPaint(color, 10.sp.toPx(), android.graphics.Paint.Align.LEFT)

    labels.forEachIndexed { index, label ->
        val x = xByIndex(index, labels.size, left, width)
        val nativeCanvas = drawContext.canvas.nativeCanvas

        // 倾斜 45° 展示
        nativeCanvas.save()
        // Each label is rotated 45° about its own origin, 6dp left of the tick, so that long dates
        // do not overlap. Save and restore keep the transform from leaking into the next label.
        nativeCanvas.translate(x - 6.dp.toPx(), baseY)
        nativeCanvas.rotate(45f)
        nativeCanvas.drawText(
            shortDateLabel(label),
            0f,
            10.sp.toPx(),
            textPaint
        )
        nativeCanvas.restore()
    }
}

private fun DrawScope.drawLegend(
    model: ChartModel,
    hoverIndex: Int,
    left: Float,
    right: Float,
    width: Float,
    textColor: Color,
    legendUnit: String,
) {
    // Entries flow left to right from the plot's left edge and wrap to a new 14dp row when the
    // next entry would pass the right inset.
    val paint = drawScopeTextPaint(textColor, 10.sp.toPx(), android.graphics.Paint.Align.LEFT)
    val nativeCanvas = drawContext.canvas.nativeCanvas
    var y = 8.dp.toPx()
    val rowGap = 14.dp.toPx()
    var cursorX = left

    model.series.forEach { series ->
        val label = if (hoverIndex >= 0 && hoverIndex < series.values.size) {
            "${series.name} ${series.values[hoverIndex].toInt()}$legendUnit"
        } else {
            series.name
        }
        // 12dp covers the dot and the gap before the text, and 10dp separates entries; the text
        // starts 10dp after the cursor.
        val entryWidth = 12.dp.toPx() + paint.measureText(label) + 10.dp.toPx()
        if (cursorX + entryWidth > width - right) {
            y += rowGap
            cursorX = left
        }

        drawCircle(
            color = series.color,
            radius = 2.5.dp.toPx(),
            center = Offset(cursorX + 3.dp.toPx(), y + 6.dp.toPx())
        )
        nativeCanvas.drawText(label, cursorX + 10.dp.toPx(), y + 10.dp.toPx(), paint)
        cursorX += entryWidth
    }
}

private fun DrawScope.drawScopeTextPaint(color: Color, textSize: Float, align: android.graphics.Paint.Align): android.graphics.Paint {
    // A new anti-aliased sans-serif paint is created for each call, since the native canvas text
    // API needs an Android `Paint` rather than a Compose brush.
    return android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        textAlign = align
        this.textSize = textSize
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }
}

private fun buildSeriesPoints(
    values: List<Double>,
    left: Float,
    width: Float,
    top: Float,
    height: Float,
    yMax: Float,
): List<Offset> {
    // Each value becomes an x spread evenly across the width and a y scaled against `yMax`, in the
    // same order as the labels.
    return values.mapIndexed { index, value ->
        Offset(
            x = xByIndex(index, values.size, left, width),
            y = yByValue(value, yMax, top, height),
        )
    }
}

private fun appendSmoothCurvePath(path: Path, points: List<Offset>) {
    // A single point leaves only the `moveTo` already added by the caller; two points give a
    // straight line, because there are no neighbors to shape a curve.
    if (points.size <= 1) return
    if (points.size == 2) {
        path.lineTo(points[1].x, points[1].y)
        return
    }

    for (index in 0 until points.size - 1) {
        // At the ends the missing outer neighbor is replaced by the segment's own endpoint, so the
        // first and last segments get flatter tangents.
        val currentPoint = points[if (index == 0) 0 else index - 1]
        val startPoint = points[index]
        val endPoint = points[index + 1]
        val followPoint = points[if (index + 2 >= points.size) points.size - 1 else index + 2]

        // Control points are pushed 18% of the neighboring chord along the local slope, which
        // gives a Catmull-Rom-like smoothing.
        val controlPoint1X = startPoint.x + (endPoint.x - currentPoint.x) * 0.18f
        val controlPoint2X = endPoint.x - (followPoint.x - startPoint.x) * 0.18f

        val minY = kotlin.math.min(startPoint.y, endPoint.y)
        val maxY = kotlin.math.max(startPoint.y, endPoint.y)
        // Control y values are clamped between the two endpoints, so the curve never overshoots
        // above a peak or below the baseline between points.
        val controlPoint1Y = (startPoint.y + (endPoint.y - currentPoint.y) * 0.18f).coerceIn(minY, maxY)
        val controlPoint2Y = (endPoint.y - (followPoint.y - startPoint.y) * 0.18f).coerceIn(minY, maxY)

        path.cubicTo(
            controlPoint1X,
            controlPoint1Y,
            controlPoint2X,
            controlPoint2Y,
            endPoint.x,
            endPoint.y,
        )
    }
}

/**
 * 根据触摸事件 x 坐标映射到最接近的日期下标。
 */
internal fun resolveHoverIndex(
    positionX: Float,
    chartWidth: Float,
    model: ChartModel,
    left: Float,
    right: Float,
): Int {
    // With no labels there is nothing to hover (-1), and a single label is always selected,
    // wherever the touch is.
    if (model.labels.isEmpty()) return -1
    if (model.labels.size == 1) return 0
    val availableWidth = chartWidth - left - right
    if (availableWidth <= 0f) return -1
    // Touches outside the plot clamp to the first or last label. For example, a 400px width with
    // 36px and 12px insets leaves 352px; with 5 labels, x = 212 gives progress 0.5 and index 2.
    val clampedX = positionX.coerceIn(left, left + availableWidth)
    val progress = (clampedX - left) / availableWidth
    return (progress * (model.labels.size - 1)).roundToInt().coerceIn(0, model.labels.size - 1)
}

/**
 * 将数值映射到画布 Y 像素坐标（数值越大越靠上）。
 */
private fun yByValue(value: Double, yMax: Float, top: Float, height: Float): Float {
    // Values above `yMax` pin to the top, and negative values or a zero `yMax` pin to the
    // baseline.
    val ratio = if (yMax > 0f) (value / yMax).toFloat() else 0f
    return top + height * (1f - ratio.coerceIn(0f, 1f))
}

private fun xByIndex(index: Int, count: Int, left: Float, width: Float): Float {
    // A single label is centered horizontally, which matches `resolveHoverIndex` always choosing
    // index 0 in that case.
    if (count <= 1) return left + width / 2f
    return left + width * index.toFloat() / (count - 1).toFloat()
}

/**
 * 统一短日期文案：yyyy-MM-dd -> M/d
 */
private fun shortDateLabel(text: String): String {
    // Month labels from the yearly view pass through as they are, as do texts shorter than ten
    // characters such as "MM-dd".
    if (text.endsWith("月")) return text
    val date = text.substringBefore(" ")
    if (date.length < 10) return date
    // The month and day are parsed as integers to drop leading zeros, so a date whose month part
    // is "03" and day part is "05" becomes "3/5". If either part is unreadable, the date part is
    // returned unchanged.
    val month = if (date.length >= 7 && date[4] == '-') date.substring(5, 7).toIntOrNull()?.toString() ?: "" else ""
    val day = if (date.length >= 10 && date[7] == '-') date.substring(8, 10).toIntOrNull()?.toString() ?: "" else ""
    if (month.isBlank() || day.isBlank()) return date
    return "$month/$day"
}

/**
 * Any map is accepted, with each key stringified. Keys that stringify the same collapse, and the
 * last one wins.
 */
private fun Any?.asMap(): Map<String, Any?>? =
    when (this) {
        is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
        else -> null
    }

/**
 * Only strings, numbers and booleans are turned into text; null and any other type return
 * `default`.
 */
private fun Any?.asString(default: String = ""): String =
    when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> default
    }
