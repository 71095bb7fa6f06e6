/*
 * Shows a bill's vehicle detection (inspector, date and a progress text for each part in
 * detectionTypes) and routes to a part's items page. Params become an InitialDetectionState whose
 * state may already hold a detection passed in. A LaunchedEffect checks the ids and calls load,
 * which reads the detection off the main thread and merges it through withDetection. load runs
 * again on every detection.init event and after a confirmed clear, so the screen follows results
 * saved on the details page. The start, continue and restart actions appear only when overviewAuth
 * allows.
 */
package cn.valrorio.book.pages.book.car.detection.detection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.DetectionActionButton
import cn.valrorio.book.pages.book.car.detection.isZhongyunchuangDetection
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import com.alibaba.fastjson.JSON

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val ROUTE_ITEMS = "pages/book/car/detection/items/items"

// The detection's parts in the order the report reads them, each with the name the report gives it.
private val detectionTypes = listOf(
    "骨架" to "事故检测",
    "泡水车" to "泡水车排查",
    "火烧车" to "火烧车排查",
    "重要部件" to "重要部件",
    "外观" to "外观覆盖件",
    "内饰" to "内饰检测",
    "电气设备" to "电气设备",
    "启动路试" to "启动路试",
)

/**
 * 车况检测页（检测报告页的「车况检测」打开）：检测人、检测日期和各检测项的进度，点一项进它的检测项页；
 * 开始 / 继续检测进第一个未检的检测项，重新检测清空检测结果。
 */
@Composable
fun BookCarDetectionDetectionPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Handed to both server calls, initDetectionInfo and clearDetectionInfo.
    val isZhongyunchuang = remember(params) { params.isZhongyunchuangDetection() }
    val scope = rememberCoroutineScope()
    // Kept per params and used as the LaunchedEffect key, so the id check and first load run again
    // only when params change.
    val initial = remember(params) { params.toInitialDetectionState() }
    val state = remember(params) { mutableStateOf(initial.state) }
    val latestOnBack = rememberUpdatedState(onBack)
    // Navigation goes through updated state so callbacks created earlier use the current
    // onNavigate.
    val latestOnNavigate = rememberUpdatedState(onNavigate)

    suspend fun load() {
        // The state holder itself is passed, not a copied value, so the call sees the state at the
        // moment it runs; an exception becomes null.
        val response = runCatching { withContext(Dispatchers.IO) { initDetectionInfo(isZhongyunchuang, state) } }.getOrNull()
        if (response == null) {
            Uni.showFailToast("网络异常，请稍候再试")
            return
        }
        // A non-200 code returns silently and leaves initialized unchanged.
        if (response.responseCode() != 200) return
        // A data value that is not a map is skipped, yet initialized is still set on the next
        // line.
        asMap(response["data"])?.let { state.value = state.value.withDetection(it) }
        state.value = state.value.copy(initialized = true)
    }

    LaunchedEffect(initial) {
        // A missing or non-numeric id parses to 0, so either id at 0 or below closes the page
        // before any request.
        if (state.value.billId <= 0L || state.value.book.bookId <= 0L) {
            Uni.showFailToast("页面参数无效")
            latestOnBack.value()
            return@LaunchedEffect
        }
        // Opened from the report with the detection it holds: that one is shown while it is read again.
        load()
    }

    // A part's result saved on its details page (detection.init): the detection is read again.
    DisposableEffect(state) {
        // The listener id is kept so dispose removes only this listener; each event starts a new
        // load in the page's scope.
        val detectionInitId = EventUtil.on("detection.init") { scope.launch { load() } }
        onDispose { EventUtil.off("detection.init", detectionInitId) }
    }

    fun openItems(type: String) {
        // routeParams(type) builds the items page's params from the current state.
        latestOnNavigate.value(ROUTE_ITEMS, state.value.routeParams(type))
    }

    fun clear() {
        // Cancelling the dialog sends nothing.
        Uni.showModal(title = "重新检测", content = "清空检测结果") { result ->
            if (!result.confirm) return@showModal
            scope.launch {
                Uni.showLoading()
                val response = runCatching { withContext(Dispatchers.IO) { clearDetectionInfo(isZhongyunchuang, state) } }.getOrNull()
                Uni.hideLoading()
                // A failure shows the server's msg when present, else the network text; the data
                // already on screen stays.
                if (response == null || response.responseCode() != 200) {
                    Uni.showFailToast(response?.get("msg")?.toString() ?: "网络异常，请稍候再试")
                    return@launch
                }
                // A cleared detection is read again from the server rather than emptied locally.
                load()
            }
        }
    }

    val current = state.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(
            title = "车况检测",
            rightText = if (current.isContinue() && current.overviewAuth()) "重新检测" else "",
            onRightClick = { clear() },
            onBackClick = { latestOnBack.value() },
        )
        Column(modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            // The car system row shows as a title with an empty value.
            if (current.carSystem.isNotBlank()) {
                DetectionRow(current.carSystem, "")
            }
            DetectionRow("检测人", current.info.person.name)
            DetectionRow("检测日期", current.info.date)
            // One row per part, in detectionTypes order; a tap opens that part's items page.
            detectionTypes.forEach { (type, title) ->
                DetectionRow(title, current.listByType(type).progressText(), onClick = { openItems(type) })
            }
        }
        // The start or continue button opens the items page for the type of lastTarget().
        if (current.overviewAuth() && current.showStart()) {
            DetectionActionButton(if (current.isContinue()) "继续检测" else "开始检测") { openItems(current.lastTarget().type) }
        }
    }
}

@Composable
private fun DetectionRow(title: String, value: String, onClick: (() -> Unit)? = null) {
    // The 1dp top padding sits outside the white background, leaving a grey line between rows;
    // rows without onClick cannot be tapped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(14f).sp)
        Text(text = value, color = colorResource(R.color.color_999999), fontSize = displayService.getFontSize(14f).sp)
    }
}

/** A part's progress: its own conclusion once given, else how many of its items have a result. */
private fun List<DetectionSection>.progressText(): String {
    // Only the first section of a part is read, and an empty list gives "未检测". With a blank
    // status, 2 of 5 items carrying a status gives "2/5".
    val section = firstOrNull() ?: return "未检测"
    if (section.status.isNotBlank()) return section.status
    val done = section.items.count { it.status.isNotBlank() }
    return when {
        done == 0 -> "未检测"
        else -> "$done/${section.items.size}"
    }
}

private fun Map<String, Any?>.toInitialDetectionState(): InitialDetectionState {
    val book = asMap(this["book"])
    // The book map's bookId is used only when positive, otherwise the top-level bookId.
    val bookId = asLong(book?.get("bookId")).takeIf { it > 0L } ?: asLong(this["bookId"])
    // An empty target map counts as no target.
    val target = asMap(this["target"])?.takeIf { it.isNotEmpty() }
    val detection = asMap(this["detection"])
    val state = DetectionPageState(
        billId = asLong(this["billId"]),
        book = DetectionBook(
            bookId = bookId,
            bookRole = asString(book?.get("bookRole")),
            managerRole = asBoolean(book?.get("managerRole")),
            detectSort = asBoolean(book?.get("detectSort")),
        ),
        carSystem = asString(this["carSystem"]),
        targetData = target?.let { DetectionTarget(asString(it["name"])) },
        closed = asBoolean(this["closed"]),
        hasOverviewAuthOverride = containsKey("overviewAuth"),
        overviewAuthOverride = this["overviewAuth"]?.let { asBoolean(it) } ?: true,
        todetection = asBoolean(this["todetection"]),
    )
    // A detection passed in is merged at once so it shows before load finishes; the Boolean
    // records whether one came with the params.
    return InitialDetectionState(if (detection != null) state.withDetection(detection) else state, detection != null)
}

/** The detection as the server (or the report page) gives it: info and one list of sections per part. */
private fun DetectionPageState.withDetection(data: Map<String, Any?>): DetectionPageState {
    // The info status defaults to "初检" when missing or blank; missing info or person gives empty
    // strings and a 0 userId.
    val info = asMap(data["info"])
    val person = asMap(info?.get("person"))
    // Part lists are read from short keys such as skeleton and facade; a missing key gives an
    // empty list, and entries that are not maps are dropped.
    fun sections(key: String) = asList(data[key]).mapNotNull { asMap(it)?.toSection() }
    return copy(
        info = DetectionInfo(
            person = DetectionPerson(asLong(person?.get("userId")), asString(person?.get("name")), asString(person?.get("portrait"))),
            date = asString(info?.get("date")),
            status = asString(info?.get("status")).ifBlank { "初检" },
        ),
        skeletonList = sections("skeleton"),
        facadeList = sections("facade"),
        interiorList = sections("interior"),
        waterList = sections("water"),
        fireList = sections("fire"),
        iptpartList = sections("iptpart"),
        electricalList = sections("electrical"),
        roadtestList = sections("roadtest"),
    )
}

/**
 * Section and item x and y fall back to -100.0 when missing; item qimian entries fall back to 0.0.
 */
private fun Map<String, Any?>.toSection(): DetectionSection = DetectionSection(
    id = asLong(this["id"]),
    name = asString(this["name"]),
    status = asString(this["status"]),
    imgList = asList(this["imgList"]).map { asString(it) },
    remarks = asString(this["remarks"]),
    x = asDouble(this["x"]),
    y = asDouble(this["y"]),
    date = asString(this["date"]),
    items = asList(this["items"]).mapNotNull { asMap(it) }.map { item ->
        DetectionItem(
            id = asLong(item["id"]),
            name = asString(item["name"]),
            status = asString(item["status"]),
            qimian = asList(item["qimian"]).map { asDouble(it, 0.0) },
            imgList = asList(item["imgList"]).map { asString(it) },
            remarks = asString(item["remarks"]),
            videoUrl = asString(item["videoUrl"]),
            uid = asLong(item["uid"]),
            date = asString(item["date"]),
            x = asDouble(item["x"]),
            y = asDouble(item["y"]),
        )
    },
)

// The server's maps and lists come as fastjson's JSONObject / JSONArray, org.json's, or plain ones from the route.
@Suppress("UNCHECKED_CAST")
private fun asMap(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value as Map<String, Any?>
    is org.json.JSONObject -> JSON.parseObject(value.toString())
    else -> null
}

/**
 * An org.json array is reparsed through fastjson; anything other than a List gives an empty list.
 */
private fun asList(value: Any?): List<Any?> = when (value) {
    is List<*> -> value
    is org.json.JSONArray -> JSON.parseArray(value.toString())
    else -> emptyList()
}

private fun asString(value: Any?): String = value?.toString().orEmpty()

/**
 * "7.5" gives 7; null and non-numeric text give 0.
 */
private fun asLong(value: Any?): Long = when (value) {
    is Number -> value.toLong()
    else -> value?.toString()?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
}

private fun asDouble(value: Any?, default: Double = -100.0): Double = when (value) {
    is Number -> value.toDouble()
    else -> value?.toString()?.trim()?.toDoubleOrNull() ?: default
}

/**
 * Only exact "true" or "1" after trimming is true; any other text is false.
 */
private fun asBoolean(value: Any?): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> value.trim() == "true" || value.trim() == "1"
    else -> false
}
