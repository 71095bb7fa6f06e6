/*
 * Shows a detection report page in one of two modes chosen from the route payload: a preview that
 * loads the car's detection and can generate a report, or a view of an existing report loaded by
 * its token. The payload becomes a single ReportState held in a MutableState. A LaunchedEffect
 * keyed on billId runs one of two loaders on the IO dispatcher, and each loader writes its parsed
 * ReportInfo back into that state. generate() posts the current state and, on success, rewrites
 * type, report and info in place, so the same screen renders the new report. Rendering reads only
 * the state: two header lines, then each non-empty part with its results.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

import androidx.compose.foundation.background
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.DetectionActionButton
import cn.valrorio.book.pages.book.car.detection.currentUserId
import cn.valrorio.book.pages.book.car.detection.detection_report.DetectionReportCardData
import cn.valrorio.book.pages.book.car.detection.detection_report.reportPost
import cn.valrorio.book.pages.book.car.detection.detection_report.responseMessage
import cn.valrorio.book.services.asBoolean
import cn.valrorio.book.services.asMap
import cn.valrorio.book.services.asString
import cn.valrorio.book.services.listValue
import cn.valrorio.book.services.mapValue
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 检测报告页（检测报告页的「生成报告」以 type 预览打开，报告行以报告的 type 和 report 打开）：预览时读车的检测
 * （bill/get/detectionInfo）并由 生成报告 生成（bill/generate/detectionReport，基础项未检完时提示 tipContent），
 * 之后显示生成的报告；报告行读报告本身（bill/get/detectionReport，按 token）。
 */
@Composable
fun BookCarDetectionDetectionReportReportReportReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Scope for generate(), whose coroutine starts from a button click rather than from an effect.
    val scope = rememberCoroutineScope()
    // Keyed on params, so new route params rebuild the state from scratch and drop any generated
    // report or loaded info.
    val state = remember(params) { mutableStateOf(params.toReportState()) }
    // Keeps the newest onBack for the effect and the nav bar, so a recomposition with a new
    // callback does not restart the load.
    val latestOnBack = rememberUpdatedState(onBack)

    // Keyed only on billId. generate() changes type, report and info but not billId, so it never
    // triggers a reload.
    LaunchedEffect(state.value.billId) {
        // A missing or unparsable billId parses to 0 through asLongValue, so the page toasts and
        // leaves instead of loading.
        if (state.value.billId <= 0L) {
            Uni.showFailToast("页面参数无效")
            latestOnBack.value()
            return@LaunchedEffect
        }
        Uni.showLoading()
        // The loader is chosen by isPreviewMode when the effect starts. Both loaders write
        // straight into state, and any throw is captured, so hideLoading on the next line always
        // runs.
        val result = runCatching { withContext(Dispatchers.IO) { if (state.value.isPreviewMode) reportPageGetDetection(state) else reportPageGetReport(state) } }
        Uni.hideLoading()
        result.onFailure {
            // Only IllegalStateException carries a server message, which the loaders throw on a
            // non-200 code. Other errors get the generic network text, and cancellation shows
            // nothing.
            if (it !is CancellationException) Uni.showFailToast((it as? IllegalStateException)?.message ?: "网络异常,请稍后再试")
        }
    }

    fun generate() {
        // The tip must be exactly 已检测 to proceed. Any other text is trimmed and toasted, and
        // nothing is posted.
        val tip = state.value.tipContent()
        if (tip != "已检测") {
            Uni.showToast(tip.trim())
            return
        }
        scope.launch {
            Uni.showLoading("生成中...")
            // A response that is not a map becomes an empty map before the code check.
            runCatching { withContext(Dispatchers.IO) { generateDetectionReport(currentUserId(), state.value, state.value.info).asMap().orEmpty() } }
                .onSuccess { response ->
                    Uni.hideLoading()
                    // hideLoading has already run here, so on a non-200 code the server message
                    // appears with the loading indicator gone.
                    if (response.responseCode() != 200) {
                        Uni.showFailToast(response.responseMessage("生成失败"))
                        return@onSuccess
                    }
                    // The report generated is shown in the page's place of the preview.
                    val report = response.mapValue("data").orEmpty()
                    // Example: data {reportId: "12", token: "t1", number: "N1"} gives
                    // report.reportId 12 and info.number N1. The detection person's name and the
                    // date are copied from detectionInfo into info, and type takes info's type.
                    state.value = state.value.copy(
                        type = state.value.info.type,
                        report = ReportItem(reportId = report["reportId"].asLongValue(), token = report["token"].asString(), type = state.value.info.type,
                            time = report["time"].asString(), number = report["number"].asString()),
                        info = state.value.info.copy(number = report["number"].asString(), detectionPerson = state.value.detectionInfo.person.name,
                            detectionDate = state.value.detectionInfo.date),
                    )
                    Uni.showSuccessToast("生成成功")
                }
                .onFailure {
                    // Cleared before the rethrow, so a cancelled generation does not leave the
                    // loading indicator up.
                    Uni.hideLoading()
                    // Cancellation is rethrown so the coroutine ends as cancelled rather than
                    // showing a failure toast.
                    if (it is CancellationException) throw it
                    Uni.showFailToast("网络异常,请稍后再试")
                }
        }
    }

    // Read once per recomposition, so the whole layout uses one consistent snapshot.
    val current = state.value
    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        NavBar(title = current.pageTitle, onBackClick = { latestOnBack.value() })
        // weight(1f) gives the scroll area the space left between the nav bar and the optional
        // button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            // Left side is the carSystem param, or carLine() when that is blank. Right side is
            // blank in preview and the report number otherwise.
            ReportLine(current.carName.ifBlank { current.carLine() }, if (current.isPreviewMode) "" else current.info.number)
            // In preview the date comes from the loaded detection; otherwise it comes from the
            // report's detectionDate.
            ReportLine("检测师 ${current.personName}", if (current.isPreviewMode) current.detectionInfo.date else current.info.detectionDate)
            // Eight parts in a fixed display order. A part whose list is empty is skipped
            // entirely, title included.
            listOf(
                "事故检测" to current.info.skeleton, "泡水车排查" to current.info.water, "火烧车排查" to current.info.fire,
                "重要部件" to current.info.iptpart, "外观覆盖件" to current.info.facade, "内饰检测" to current.info.interior,
                "电气设备" to current.info.electrical, "启动路试" to current.info.roadtest,
            ).filter { (_, list) -> list.isNotEmpty() }.forEach { (title, list) ->
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 15.dp, top = 15.dp, bottom = 6.dp),
                    color = colorResource(if (current.sectionError(list)) R.color.color_C40000 else R.color.color_333333),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold,
                )
                // An item shows once it has a result; a part with none shows only its title.
                val type = list.first().name
                // list.first() cannot fail because empty lists were filtered out; its name is the
                // key handed to listByType. Blank main or sub names are dropped before joining
                // with a space.
                current.listByType(type).filter { it.status.isNotBlank() }.forEach { item ->
                    ReportLine(listOf(item.mainName(type), item.subName(type)).filter { it.isNotBlank() }.joinToString(" "), item.status)
                }
            }
        }
        // modifyAuthority defaults to true when the payload omits it, so outside preview mode, or
        // with the right explicitly false, the button is absent.
        if (current.isPreviewMode && current.modifyAuthority) {
            DetectionActionButton("生成报告") { generate() }
        }
    }
}

/**
 * One white row with the title on the left and a grey value on the right. padding(top = 1.dp) sits
 * outside the background, so the page's grey shows through as a 1dp divider between stacked rows.
 */
@Composable
private fun ReportLine(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 1.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = title, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(14f).sp)
        Text(text = value, color = colorResource(R.color.color_999999), fontSize = displayService.getFontSize(14f).sp)
    }
}

/** The car's detection (bill/get/detectionInfo): its person, date and sections, which the preview shows. */
private suspend fun reportPageGetDetection(state: MutableState<ReportState>) {
    // getAll is sent as true. A response that is not a map returns without touching state or
    // showing an error.
    val response = httpManager.post<Any?>(
        "bill/get/detectionInfo",
        mapOf("userId" to currentUserId(), "bookId" to state.value.bookId, "billId" to state.value.billId, "getAll" to true),
    ).asMap() ?: return
    // The thrown message reaches the toast in the page's effect.
    if (response.responseCode() != 200) throw IllegalStateException(response.responseMessage("加载失败"))
    // Missing data returns quietly and leaves the preview without sections.
    val data = response.mapValue("data") ?: return
    // A missing info or person becomes an empty map, so its fields parse to defaults instead of
    // failing.
    val info = data.mapValue("info").orEmpty()
    val person = info.mapValue("person").orEmpty()
    // The current info.type is passed as the fallback in case the payload carries a blank type.
    state.value = state.value.copy(
        detectionInfo = ReportDetectionInfoData(
            person = ReportDetectorPerson(person["userId"].asLongValue(), person["name"].asString(), person["portrait"].asString()),
            date = info["date"].asString(),
            detectionId = info["detectionId"].asLongValue(),
        ),
        info = data.toReportInfo(state.value.info.type),
    )
}

/** A generated report, read by its token (bill/get/detectionReport). */
private suspend fun reportPageGetReport(state: MutableState<ReportState>) {
    // Uses the token from the route's report; reportPost is called with false.
    val response = DetectionReportCardData(token = state.value.report.token).reportPost(false)
    if (response.responseCode() != 200) throw IllegalStateException(response.responseMessage("加载失败"))
    // Missing data leaves the previous info in place.
    val data = response.mapValue("data") ?: return
    // Only info is replaced; detectionInfo is left untouched in this mode.
    state.value = state.value.copy(info = data.toReportInfo(state.value.type))
}

/**
 * Builds a ReportInfo from either a detection payload or a report payload. Missing ids become 0
 * through asLongValue.
 */
private fun Map<String, Any?>.toReportInfo(type: String): ReportInfo {
    fun sections(key: String) = listValue(key).map { section ->
        ReportSection(
            id = section["id"].asLongValue(),
            name = section["name"].asString(),
            status = section["status"].asString(),
            items = section.listValue("items").map { item ->
                ReportSubItem(item["id"].asLongValue(), item["name"].asString(), item["status"].asString(), remarks = item["remarks"].asString(),
                    videoUrl = item["videoUrl"].asString(), date = item["date"].asString())
            },
        )
    }
    // type falls back to the caller's value only when the payload's own type is blank.
    return ReportInfo(
        token = this["token"].asString(),
        number = this["number"].asString(),
        type = this["type"].asString().ifBlank { type },
        detectionPerson = this["detectionPerson"].asString(),
        detectionDate = this["detectionDate"].asString(),
        skeleton = sections("skeleton"), facade = sections("facade"), interior = sections("interior"), water = sections("water"),
        fire = sections("fire"), iptpart = sections("iptpart"), electrical = sections("electrical"), roadtest = sections("roadtest"),
    )
}

/** The detection report page's payload (billId, bookId, book, carSystem, the rights, the target; type and report). */
private fun Map<String, Any?>.toReportState(): ReportState {
    // book and report default to empty maps, so their fields parse to 0 or blank rather than
    // failing.
    val book = mapValue("book").orEmpty()
    val report = mapValue("report").orEmpty()
    // An empty target map is treated as no target.
    val target = mapValue("target")?.takeIf { it.isNotEmpty() }
    // Example: book {bookId: 0} with a top-level bookId "15" gives 15; a positive book.bookId
    // always wins.
    val bookId = book["bookId"].asLongValue().takeIf { it > 0L } ?: this["bookId"].asLongValue()
    // A blank type becomes 预览. modifyAuthority and overviewAuth default to true only when they are
    // absent or null, not when they are false.
    return ReportState(
        billId = this["billId"].asLongValue(),
        bookId = bookId,
        bookData = ReportRouteBookRef(bookId, book["bookRole"].asString(), book["managerRole"].asBoolean(), book["detectSort"].asBoolean()),
        type = this["type"].asString().ifBlank { "预览" },
        modifyAuthority = this["modifyAuthority"]?.asBoolean() ?: true,
        report = ReportItem(bindId = report["bindId"].asLongValue(), reportId = report["reportId"].asLongValue(), token = report["token"].asString(),
            type = report["type"].asString(), time = report["time"].asString(), number = report["number"].asString()),
        carName = this["carSystem"].asString(),
        targetData = target?.let { ReportRouteTargetRef(it["userId"].asLongValue(), it["name"].asString()) },
        closed = this["closed"].asBoolean(),
        overviewAuthStore = this["overviewAuth"]?.asBoolean() ?: true,
    )
}

/**
 * Numbers truncate. Strings are trimmed and parsed as decimals first, so " 12.9" gives 12; null,
 * or text that is not a number, gives 0.
 */
private fun Any?.asLongValue(): Long = when (this) {
    is Number -> toLong()
    else -> this?.toString()?.trim()?.toDoubleOrNull()?.toLong() ?: 0L
}
