/*
 * Shows a page where the user picks two reports of one bill and then opens the compare route with
 * their details. The page composable reads the bill and book ids from the navigation params and
 * loads the report list when both are positive. It keeps the list, the last toggled report id and
 * a loading flag in Compose state. Tapping a card toggles it through onReport, and either start
 * button runs startCompare, which fetches each selected report's detail in turn before navigating.
 * The private helpers at the end turn loosely typed map, JSON or string values into records,
 * lists, strings and numbers, so malformed responses become empty lists, blanks or zeros instead
 * of parse errors.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

import cn.valrorio.book.pages.book.car.detection.compare.compare.prepareCompareCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.isZhongyunchuangDetection
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

private const val ROUTE_COMPARE = "pages/book/car/detection/compare/compare/compare"
/**
 * One shared logger for the page's report-list and detail-fetch failures; only the exception
 * message is logged, not the stack.
 */
private val selectorLogger = Logger("CompareSelector")


/**
 * Selector and SelectorPage pass no modifier, so the page uses its default Modifier; the two
 * builders below forward the caller's modifier.
 */
@Composable
fun Selector(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCarDetectionCompareSelectorPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun SelectorPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCarDetectionCompareSelectorPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCarDetectionCompareSelectorPageBuilder(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCarDetectionCompareSelectorPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarDetectionCompareSelectorSelectorPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    BookCarDetectionCompareSelectorPage(params = params, modifier = modifier, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarDetectionCompareSelectorPage(params: Map<String, Any?> = emptyMap(), modifier: Modifier = Modifier, onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
    // rememberUpdatedState lets the effect and the coroutines started below call the latest
    // callbacks even though they were launched during an earlier composition.
    val currentOnBack = rememberUpdatedState(onBack)
    val currentOnNavigate = rememberUpdatedState(onNavigate)
    val scope = rememberCoroutineScope()

    // These values are keyed on params, so a new params map re-reads the ids and the book
    // reference. The report list and the selection below are not keyed and survive until the next
    // fetch replaces them.
    val isZhongyunchuang = remember(params) { params.isZhongyunchuangDetection() }
    val billId = remember(params) { mutableLongStateOf(asLong(params["billId"])) }
    val bookId = remember(params) { mutableLongStateOf(resolveBookId(params)) }
    // toSelectorBookRef takes bookId from the "book" record and falls back to the resolved bookId,
    // so the two usually agree before the effect below reconciles them.
    val bookData = remember(params) { mutableStateOf(toSelectorBookRef(params["book"], bookId.longValue)) }

    val reportList = remember { mutableStateOf<List<CompareSelectorReport>>(emptyList()) }
    // Holds the reportId of the card toggled last, whether that toggle selected or deselected it;
    // 0 until the first tap.
    val selectedReportId = remember { mutableLongStateOf(0L) }
    val loading = remember { mutableStateOf(false) }

    // Runs once for the page's lifetime on the IO dispatcher; runCatching discards any failure, so
    // the report list loads whether or not this succeeds.
    LaunchedEffect(Unit) {
        runCatching { withContext(Dispatchers.IO) { prepareCompareCache() } }
    }
    LaunchedEffect(params) {
        // Both keys must be present and both ids positive; otherwise a failure toast is shown and
        // the back callback runs.
        if (params.containsKey("billId") && params.containsKey("bookId")) {
            if (billId.longValue <= 0 || bookId.longValue <= 0) {
                Uni.showFailToast("页面参数无效")
                currentOnBack.value()
                return@LaunchedEffect
            }
            // Keeps bookId and bookData consistent. If the book record carried no usable id, the
            // ref is rebuilt from bookId; otherwise the book record's id wins. Example: params
            // bookId 5 and book {"bookId": 12} gives 12 for both.
            if (bookData.value.bookId <= 0) bookData.value = SelectorBookRef(bookId.longValue) else bookId.longValue = bookData.value.bookId
        } else {
            Uni.showFailToast("页面参数缺失")
            currentOnBack.value()
        }
        if (billId.longValue > 0 && bookId.longValue > 0) {
            // The fetch runs inside this effect, so a change of params cancels the running one
            // before the next fetch starts.
            run {
                loading.value = true
                try {
                    // The IO call receives the state holders themselves, not their current values;
                    // a null response becomes an empty map, so responseCode reads 0 and the list
                    // is cleared.
                    val response = withContext(Dispatchers.IO) { loadReportsResponse(isZhongyunchuang, bookId, billId).orEmpty() }
                    // Any code other than 200 empties the list, so the empty placeholder appears
                    // instead of stale reports.
                    reportList.value = if (responseCode(response) == 200) toCompareReportList(asRecordList(response["data"])) else emptyList()
                } catch (e: Exception) {
                    // Cancellation is rethrown so that an effect restarted by new params ends
                    // quietly; the finally block still clears the loading flag.
                    if (e is CancellationException) throw e
                    reportList.value = emptyList()
                    selectorLogger.error("[CompareSelector] getReports failed", e.message)
                } finally {
                    loading.value = false
                }
            }
        }
    }

    // Counts loaded reports, not selected ones; it only decides the bottom button's colour, and
    // startCompare checks the selection itself.
    val canCompare = reportList.value.size >= 2

    fun onReport(index: Int) {
        // Taps on an index outside the current list, for example after a reload shrank it, are
        // ignored.
        if (index !in reportList.value.indices) return
        val list = reportList.value.toMutableList()
        val target = list[index]
        // With two already selected, picking another one drops the most recently toggled report.
        if (list.count { it.selected } >= 2 && !target.selected) {
            val previous = list.indexOfFirst { it.reportId == selectedReportId.longValue }
            if (previous >= 0) list[previous] = list[previous].copy(selected = false)
        }
        // The copy flips the flag, so tapping a selected card deselects it; a new list is written
        // back so Compose sees the change.
        val updated = list[index].copy(selected = !list[index].selected)
        list[index] = updated
        selectedReportId.longValue = updated.reportId
        reportList.value = list
    }

    fun startCompare() {
        // Takes the first two selected reports in list order, not in the order they were tapped.
        val selectedReports = reportList.value.filter { it.selected }.take(2)
        if (selectedReports.size < 2) {
            Uni.showToast("请选择2份报告开始对比")
            return
        }
        scope.launch {
            Uni.showLoading()
            val compareList = mutableListOf<Map<String, Any?>>()
            try {
                // Details are fetched one after another; the first blank token or non-200 response
                // hides the spinner, shows a toast and stops without navigating.
                for (report in selectedReports) {
                    if (report.token.isBlank()) {
                        Uni.hideLoading()
                        Uni.showFailToast("报告信息异常")
                        return@launch
                    }
                    val response = withContext(Dispatchers.IO) { requestReportDetail(isZhongyunchuang, report).orEmpty() }
                    if (responseCode(response) != 200) {
                        Uni.hideLoading()
                        Uni.showFailToast(asString(response["msg"], "报告加载失败"))
                        return@launch
                    }
                    // A response whose data is not a record is skipped, so compareList can end up
                    // with fewer entries than selectedReports.
                    asRecord(response["data"])?.let { compareList.add(it) }
                }
            } catch (e: Exception) {
                // The spinner is hidden before cancellation is rethrown, so leaving the page
                // mid-fetch does not leave it showing.
                Uni.hideLoading()
                if (e is CancellationException) throw e
                selectorLogger.error("[CompareSelector] startCompare failed", e.message)
                Uni.showFailToast("网络异常，请稍候再试")
                return@launch
            }
            Uni.hideLoading()
            // The compare page receives the ids, the book payload, both selected reports and their
            // fetched detail records, in selection order.
            currentOnNavigate.value(
                ROUTE_COMPARE,
                mapOf(
                    "billId" to billId.longValue,
                    "bookId" to bookId.longValue,
                    "book" to bookData.value.toPayload(),
                    "selectedReports" to selectedReports.map { it.toPayload() },
                    "compareList" to compareList,
                ),
            )
        }
    }

    // The top bar, the weighted report area and the bottom bar are stacked; the bar's text button
    // and the bottom button both call startCompare.
    androidx.compose.foundation.layout.Column(
        modifier = modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
    ) {
        NavBar(
            title = "选择2份报告",
            rightButton = {
                Text(
                    text = "开始对比",
                    modifier = Modifier
                        .padding(end = 15.dp)
                        .clickable { startCompare() },
                    color = colorResource(R.color.color_333333),
                    fontSize = getDisplayService().getFontSize(16f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                )
            },
            onBackClick = currentOnBack.value,
        )
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)),
        ) {
            // The placeholder also shows while the first fetch is still running and after a failed
            // fetch, because both leave the list empty.
            if (reportList.value.isEmpty()) {
                CompareSelectorEmptyPlaceholder()
            } else {
                CompareSelectorReportList(reports = reportList.value, onReportClick = ::onReport)
            }
        }
        CompareSelectorBottomBar(canCompare = canCompare, onClick = ::startCompare)
    }
}

@Composable
private fun CompareSelectorReportList(reports: List<CompareSelectorReport>, onReportClick: (Int) -> Unit) {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 25.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Sizes are scaled from a 150dp card slot. On a 375dp-wide screen the box is 310dp wide,
        // each slot 310 × 0.483871 = 150dp, so the scale is 1.0 and SpaceBetween leaves a 10dp gap
        // between the two cards.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth(0.826667f)) {
            val wrapperWidth = maxWidth * 0.483871f
            val reportScale = wrapperWidth.value / 150f
            androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth()) {
                // Reports are laid out two per row; rowIndex * 2 + columnIndex maps each card back
                // to its flat index, so row 1, column 1 reports a tap on index 3.
                reports.chunked(2).forEachIndexed { rowIndex, rowItems ->
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth().padding(top = if (rowIndex == 0) 0.dp else 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        rowItems.forEachIndexed { columnIndex, report ->
                            CompareSelectorReportCard(report, wrapperWidth, reportScale) { onReportClick(rowIndex * 2 + columnIndex) }
                        }
                        // An empty slot-sized box fills the second column of an odd last row,
                        // keeping its single card on the left instead of letting SpaceBetween move
                        // it.
                        if (rowItems.size == 1) Box(modifier = Modifier.width(wrapperWidth))
                    }
                }
            }
        }
    }
}

@Composable
private fun CompareSelectorReportCard(report: CompareSelectorReport, wrapperWidth: Dp, scale: Float, onTap: () -> Unit) {
    // Font padding is turned off so the scaled top paddings below set the text positions without
    // extra platform spacing.
    val reportTextStyle = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
    val textColor = colorResource(R.color.color_report_card_text)
    // The tappable slot is 150 × 208dp at scale 1.0 and centres a 140 × 198dp card, leaving a 5dp
    // margin around its shadow.
    Box(
        modifier = Modifier
            .width(wrapperWidth)
            .height(208.dp * scale)
            .clickable(onClick = onTap),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .width(140.dp * scale)
                .height(198.dp * scale)
                .shadow(2.dp, RoundedCornerShape(2.dp))
                .background(colorResource(R.color.color_FFFFFF), RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The background image fills the card and is drawn first, so the text column and the
            // selection badge sit on top of it.
            Image(painter = painterResource(R.drawable.report_bg), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
            androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The title and the other text lines are cut to one line with an ellipsis so long
                // values never change the card's height.
                Text(
                    text = "${report.type}报告",
                    modifier = Modifier.padding(top = 35.dp * scale).width(112.dp * scale),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(14f).sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = reportTextStyle,
                )
                Text(
                    text = report.time,
                    modifier = Modifier.padding(top = 2.5.dp * scale),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(9f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(9f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = reportTextStyle,
                )
                Text("报告编号：", modifier = Modifier.padding(top = 8.dp * scale).width(100.dp * scale), color = textColor, fontSize = getDisplayService().getFontSize(9f).sp, lineHeight = getDisplayService().getFontSize(9f).sp, textAlign = androidx.compose.ui.text.style.TextAlign.Start, style = reportTextStyle)
                Text(
                    text = report.number,
                    modifier = Modifier.padding(top = 2.dp * scale).width(100.dp * scale),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(8f).sp,
                    lineHeight = getDisplayService().getFontSize(8f).sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = reportTextStyle,
                )
                Text(
                    text = "检测师：${report.detectionPerson}",
                    modifier = Modifier.padding(top = 20.dp * scale).width(100.dp * scale),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = reportTextStyle,
                )
                Text(
                    text = report.detectionDate,
                    modifier = Modifier.padding(top = 2.dp * scale).width(100.dp * scale),
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    lineHeight = getDisplayService().getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = reportTextStyle,
                )
            }
            // The selection badge is drawn last, centred over the card's text, and switches
            // drawable on the report's selected flag.
            Image(
                painter = painterResource(if (report.selected) R.drawable.selected else R.drawable.unselected),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).size(35.dp * scale),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

@Composable
private fun CompareSelectorEmptyPlaceholder() {
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth().padding(top = 80.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painter = painterResource(R.drawable.no_data), contentDescription = null, modifier = Modifier.size(125.dp), contentScale = ContentScale.Fit)
        Text("暂无数据", modifier = Modifier.padding(top = 8.dp), color = colorResource(R.color.color_DCDCDC), fontSize = getDisplayService().getFontSize(15f).sp)
    }
}

@Composable
private fun CompareSelectorBottomBar(canCompare: Boolean, onClick: () -> Unit) {
    // The bar grows by the navigation-bar inset and then pads it away, so the 54dp content area
    // stays above the system bar while the white background reaches the screen edge.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val lineColor = colorResource(R.color.color_DCDCDC)
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp + bottomInset)
            .background(colorResource(R.color.color_FFFFFF))
            .drawBehind {
                // Draws a 0.5dp divider along the bar's top edge, behind its content.
                drawLine(color = lineColor, start = Offset(0f, 0f), end = Offset(size.width, 0f), strokeWidth = 0.5f.dp.toPx())
            }
            .padding(bottom = bottomInset),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The colour only reflects canCompare; the button stays clickable in both states, and
        // startCompare shows a toast when fewer than two reports are selected.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(42.dp)
                .background(colorResource(if (canCompare) R.color.color_C40000 else R.color.color_A9A9A9), RoundedCornerShape(42.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text("开始对比", color = colorResource(R.color.color_save_text), fontSize = getDisplayService().getFontSize(16f).sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
        }
    }
}

/**
 * Prefers the book record's bookId over the top-level one. Example: book {"bookId": "12"} with
 * bookId 5 gives 12; a missing book or a non-numeric string gives 5.
 */
private fun resolveBookId(params: Map<String, Any?>): Long {
    val book = asRecord(params["book"]) ?: emptyMap()
    return asLong(book["bookId"], asLong(params["bookId"]))
}

private fun toSelectorBookRef(value: Any?, fallbackBookId: Long): SelectorBookRef {
    val record = asRecord(value) ?: emptyMap()
    return SelectorBookRef(bookId = asLong(record["bookId"], fallbackBookId))
}

/**
 * Entries whose type equals the excluded label are dropped before mapping; every remaining field
 * defaults to 0 or an empty string when missing.
 */
private fun toCompareReportList(list: List<Map<String, Any?>>): List<CompareSelectorReport> {
    return list
        .filter { asString(it["type"]) != "第三方" }
        .map {
            CompareSelectorReport(
                bindId = asLong(it["bindId"]),
                reportId = asLong(it["reportId"]),
                token = asString(it["token"]),
                type = asString(it["type"]),
                time = asString(it["time"]),
                number = asString(it["number"]),
                detectionPerson = asString(it["detectionPerson"]),
                detectionDate = asString(it["detectionDate"]),
                pdf = toSelectorReportPdf(it["pdf"]),
            )
        }
}

private fun toSelectorReportPdf(value: Any?): SelectorReportPdf {
    val pdf = asRecord(value) ?: emptyMap()
    // A missing or blank name becomes "img"; pdf value may be a list, a JSON array or a
    // comma-separated string.
    return SelectorReportPdf(name = asString(pdf["name"], "img"), value = asStringList(pdf["value"]))
}

/**
 * Tries code, then status, then responseCode, defaulting to 0. Example: {"status": 200} gives 200,
 * and so does {"code": "x", "status": 200}, because an unparsable string falls back; {"code": 0,
 * "status": 200} gives 0.
 */
private fun responseCode(params: Map<String, Any?>) = asInt(params["code"], asInt(params["status"], asInt(params["responseCode"])))
@Suppress("UNCHECKED_CAST")
private fun asRecord(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as? Map<String, Any?>
    is JSONObject -> value.toMapValue()
    is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
    else -> null
}
/**
 * Elements that are not records are dropped, and a string that is not a JSON array gives an empty
 * list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> = when (value) {
    is List<*> -> value.mapNotNull { asRecord(it) }
    is JSONArray -> value.toListValue().mapNotNull { asRecord(it) }
    is String -> runCatching { JSONArray(value).toListValue().mapNotNull { asRecord(it) } }.getOrDefault(emptyList())
    else -> emptyList()
}
/**
 * A string starting with "[" is parsed as a JSON array; any other string is split on commas.
 * Example: "a, b,,c" gives [a, b, c], with blanks removed in every branch.
 */
private fun asStringList(value: Any?): List<String> = when (value) {
    is List<*> -> value.map { asString(it) }.filter { it.isNotBlank() }
    is JSONArray -> value.toListValue().map { asString(it) }.filter { it.isNotBlank() }
    is String -> if (value.trim().startsWith("[")) runCatching { JSONArray(value).toListValue().map { asString(it) }.filter { it.isNotBlank() } }.getOrDefault(emptyList()) else value.split(",").map { it.trim() }.filter { it.isNotBlank() }
    else -> emptyList()
}
/**
 * Blank strings and unsupported types give the default; numbers use toString, so a Double 12.0
 * becomes "12.0".
 */
private fun asString(value: Any?, defaultValue: String = "") = when (value) { is String -> value.ifBlank { defaultValue }; is Number -> value.toString(); is Boolean -> value.toString(); else -> defaultValue }
/**
 * Numbers are truncated (12.9 gives 12), strings are trimmed and parsed with the default on
 * failure, and booleans map to 1 or 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L) = when (value) { is Number -> value.toLong(); is String -> value.trim().toLongOrNull() ?: defaultValue; is Boolean -> if (value) 1L else 0L; else -> defaultValue }
private fun asInt(value: Any?, defaultValue: Int = 0) = asLong(value, defaultValue.toLong()).toInt()

/**
 * A LinkedHashMap keeps the keys in the order the JSONObject iterator yields them; JSON null
 * becomes Kotlin null and nested objects and arrays are converted recursively.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = when (val item = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMapValue()
            is JSONArray -> item.toListValue()
            else -> item
        }
    }
    return map
}

/**
 * Works like toMapValue for arrays, keeping element order and replacing JSON null with Kotlin
 * null.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val list = ArrayList<Any?>()
    for (index in 0 until length()) {
        list.add(
            when (val item = opt(index)) {
                JSONObject.NULL -> null
                is JSONObject -> item.toMapValue()
                is JSONArray -> item.toListValue()
                else -> item
            },
        )
    }
    return list
}
