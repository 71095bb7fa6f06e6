/*
 * Renders the detail page for one inspection entry of a car detection report, built from loosely
 * typed navigation parameters. The public composables all forward to
 * BookCarDetectionDetectionReportReportDetailsDetailsPage. That page parses params into either a
 * ReportDetailsState or an error message, and does so again only when params changes. On error it
 * shows a failure toast and calls onBack. Otherwise it draws a header, a status row, optional
 * remarks and a three-column image and video grid. Parsing accepts Kotlin maps and lists, org.json
 * objects and arrays, or JSON text, and the as* helpers fall back to defaults instead of throwing.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.details

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import coil.compose.AsyncImage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards params and both callbacks to the shared page and leaves its modifier at the default;
 * DetailsPage and CashbookCarDetectionReportDetailsPageBuilder below do exactly the same, so all
 * three names render identical pages.
 */
@Composable
fun Details(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportReportDetailsDetailsPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportReportDetailsDetailsPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCarDetectionReportDetailsPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    BookCarDetectionDetectionReportReportDetailsDetailsPage(params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarDetectionDetectionReportReportDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // rememberUpdatedState lets the effect and the click lambdas below call whichever onBack and
    // onNavigate the latest recomposition passed, without restarting the LaunchedEffect when the
    // caller supplies new lambdas.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    // Parsing runs again only when params is not equal to the previous value, so recompositions
    // caused by scrolling reuse the same state.
    val parseResult = remember(params) { params.toReportDetailsParseResult() }
    val state = parseResult.state
    val errorMessage = parseResult.errorMessage

    // Keyed on the message: a null message does nothing, while a non-null one shows the toast and
    // leaves the page once. The same message on a later recomposition does not repeat it.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null) {
            Uni.showFailToast(errorMessage)
            currentOnBack()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // The title falls back to the literal when parsing failed, because state is then null.
        NavBar(
            title = state?.pageTitle ?: "详情",
            onBackClick = currentOnBack
        )
        // On a parse error only the nav bar is drawn, while the effect above navigates back.
        if (state != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_F0F0F0))
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ReportDetailsHeader(state = state)
                ReportDetailsBody(
                    state = state,
                    onPreviewImgClick = { currentImg ->
                        currentOnNavigate(
                            ROUTE_IMAGE_PREVIEW,
                            mapOf(
                                "urls" to state.item.imgList,
                                "index" to state.item.imageIndex(currentImg),
                                "showDelete" to false,
                                "delAuth" to false,
                            ),
                        )
                    },
                    onVideoClick = {
                        val videoUrl = state.item.videoUrl
                        if (videoUrl.isNotBlank()) {
                            currentOnNavigate(
                                ROUTE_VIDEO,
                                mapOf("url" to videoUrl),
                            )
                        }
                    },
                )
                // A 20 dp grey strip after the white body, placed inside the scroll area so it
                // scrolls with the content.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(20.dp)
                        .background(colorResource(R.color.color_F0F0F0)),
                )
            }
        }
    }
}

/**
 * Returns either a state or an error message, never both. Only an empty map or a missing type or
 * item key counts as an error. Keys that are present but hold null or malformed values still parse
 * and fall back to defaults. For example, item then becomes the no-argument ReportDetailsSubItem
 * before normalized() is applied.
 */
private fun Map<String, Any?>.toReportDetailsParseResult(): ReportDetailsParseResult {
    if (isEmpty()) {
        return ReportDetailsParseResult(errorMessage = "页面参数错误")
    }
    if (!containsKey("type") || !containsKey("item")) {
        return ReportDetailsParseResult(errorMessage = "页面参数缺失")
    }

    // A missing, null or blank type falls back to the same literal that syncCurrentItem maps to
    // skeletonList.
    val type = asString(this["type"], "骨架")
    val item = parseSubItem(this["item"]).normalized()
    // Each category list is optional; an absent or unparseable key yields an empty list.
    val skeletonList = parseItemListFromRoute(this["skeletonList"])
    val facadeList = parseItemListFromRoute(this["facadeList"])
    val interiorList = parseItemListFromRoute(this["interiorList"])
    val waterList = parseItemListFromRoute(this["waterList"])
    val fireList = parseItemListFromRoute(this["fireList"])
    val iptpartList = parseItemListFromRoute(this["iptpartList"])
    val electricalList = parseItemListFromRoute(this["electricalList"])
    val roadtestList = parseItemListFromRoute(this["roadtestList"])

    // pageTitle uses the item's displayName, or the literal fallback when that is blank.
    val state = ReportDetailsState(
        pageTitle = item.displayName().ifBlank { "详情" },
        type = type,
        skeletonList = skeletonList,
        facadeList = facadeList,
        interiorList = interiorList,
        waterList = waterList,
        fireList = fireList,
        iptpartList = iptpartList,
        electricalList = electricalList,
        roadtestList = roadtestList,
        item = item,
    ).syncCurrentItem()
    return ReportDetailsParseResult(state = state)
}

// Puts the current item into the list of its type, replacing the entry with the same name.
private fun ReportDetailsState.syncCurrentItem(): ReportDetailsState {
    // Matching uses exact name equality, so every entry with that name is replaced and a list with
    // no matching name comes back unchanged. Example: [A, B] with an item named B gives [A, item].
    fun List<ReportDetailsSubItem>.replace(): List<ReportDetailsSubItem> =
        map { currentItem -> if (currentItem.name == item.name) item else currentItem }

    // Only the list for the current type is rebuilt; an unrecognised type returns this, leaving
    // the lists as parsed.
    return when (type) {
        "骨架" -> copy(skeletonList = skeletonList.replace())
        "外观" -> copy(facadeList = facadeList.replace())
        "内饰" -> copy(interiorList = interiorList.replace())
        "泡水车" -> copy(waterList = waterList.replace())
        "火烧车" -> copy(fireList = fireList.replace())
        "重要部件" -> copy(iptpartList = iptpartList.replace())
        "启动路试" -> copy(roadtestList = roadtestList.replace())
        "电气设备" -> copy(electricalList = electricalList.replace())
        else -> this
    }
}

/**
 * Accepts either a flat array of records or a wrapper whose first element holds an items array. If
 * the first record has a non-empty items array, only those nested items are used and the other
 * top-level records are ignored. Example: [{items:[a,b]},{c}] yields a and b, while [{a},{c}]
 * yields a and c.
 */
private fun parseItemListFromRoute(value: Any?): List<ReportDetailsSubItem> {
    val records = asRecordList(value)
    if (records.isEmpty()) return emptyList()
    val firstRecord = records.firstOrNull()
    val nestedItems = asRecordList(firstRecord?.get("items"))
    if (nestedItems.isNotEmpty()) {
        return nestedItems.map { parseSubItem(it) }
    }
    return records.map { parseSubItem(it) }
}

/**
 * Anything asRecord cannot turn into a map, including null and invalid JSON text, becomes the
 * no-argument ReportDetailsSubItem.
 */
private fun parseSubItem(value: Any?): ReportDetailsSubItem {
    val source = asRecord(value) ?: return ReportDetailsSubItem()
    return parseSubItem(source)
}

/**
 * Each field is coerced separately, so one bad field resets only that field to its helper's
 * default: an empty string, 0 or 0.0.
 */
private fun parseSubItem(source: Map<String, Any?>): ReportDetailsSubItem = ReportDetailsSubItem(
    id = asLong(source["id"]),
    name = asString(source["name"]),
    status = asString(source["status"]),
    imgList = asStringList(source["imgList"]),
    remarks = asString(source["remarks"]),
    videoUrl = asString(source["videoUrl"]),
    x = asDouble(source["x"]),
    y = asDouble(source["y"]),
)

/**
 * Turns one record into a String-keyed map. Map keys are stringified, so a null key becomes
 * "null". JSONObject values are deep-converted. Text is parsed as a JSON object, and a parse
 * failure gives null instead of an exception.
 */
private fun asRecord(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (key, child) -> key.toString() to child }
    is JSONObject -> value.toMapValue()
    is String -> runCatching { JSONObject(value).toMapValue() }.getOrNull()
    else -> null
}

/**
 * Elements that cannot become records are dropped rather than kept as defaults, and unparseable
 * JSON text yields an empty list.
 */
private fun asRecordList(value: Any?): List<Map<String, Any?>> = when (value) {
    is List<*> -> value.mapNotNull(::asRecord)
    is JSONArray -> value.toListValue().mapNotNull(::asRecord)
    is String -> runCatching { JSONArray(value).toListValue().mapNotNull(::asRecord) }.getOrDefault(emptyList())
    else -> emptyList()
}

/**
 * After trimming, text starting with '[' is read as a JSON array, and any other text as a
 * comma-separated list. Blank entries are removed at the end in every branch. Example: " a.jpg,
 * ,b.jpg " gives [a.jpg, b.jpg], and a malformed "[x" gives an empty list. Nested objects map to
 * "" and are filtered out as well.
 */
private fun asStringList(value: Any?): List<String> = when (value) {
    is List<*> -> value.map { asString(it) }
    is JSONArray -> value.toListValue().map { asString(it) }
    is String -> value.trim().let { trimmed ->
        when {
            trimmed.startsWith("[") -> runCatching { JSONArray(trimmed).toListValue().map { asString(it) } }
                .getOrDefault(emptyList())
            else -> value.split(",").map { it.trim() }
        }
    }
    else -> emptyList()
}.filter { it.isNotBlank() }

/**
 * Blank strings count as missing and return defaultValue. Numbers keep their toString form, so 5
 * gives "5" and 5.0 gives "5.0". Maps, lists and other types fall back to defaultValue.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    // JSONObject.NULL is treated like null, which covers values that have not passed through
    // toMapValue.
    null, JSONObject.NULL -> defaultValue
    is String -> value.ifBlank { defaultValue }
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * Numbers are truncated toward zero, so 3.9 gives 3. Text is trimmed and must be a whole number: "
 * 42 " gives 42, while "4.2" gives defaultValue. true gives 1.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Number -> value.toLong()
    is String -> value.trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (value) 1L else 0L
    else -> defaultValue
}

/**
 * Same rules as asLong but keeps fractions: " 1.5 " gives 1.5, and unparseable text gives
 * defaultValue.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double = when (value) {
    null, JSONObject.NULL -> defaultValue
    is Number -> value.toDouble()
    is String -> value.trim().toDoubleOrNull() ?: defaultValue
    is Boolean -> if (value) 1.0 else 0.0
    else -> defaultValue
}

/**
 * Deep-converts a JSONObject into Kotlin maps and lists, so the as* helpers only meet plain types.
 * JSONObject.NULL becomes a real null, and entries are inserted in the order keys() returns them.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> = buildMap {
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        put(
            key,
            when (val value = opt(key)) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMapValue()
                is JSONArray -> value.toListValue()
                else -> value
            },
        )
    }
}

/**
 * Every index is added, and JSON null is stored as null rather than skipped, so element positions
 * are preserved.
 */
private fun JSONArray.toListValue(): List<Any?> = buildList(length()) {
    for (index in 0 until length()) {
        add(
            when (val value = opt(index)) {
                JSONObject.NULL -> null
                is JSONObject -> value.toMapValue()
                is JSONArray -> value.toListValue()
                else -> value
            },
        )
    }
}

@Composable
private fun ReportDetailsHeader(state: ReportDetailsState) {
    // The category label and arrow sit on the left, followed by a 225 dp column holding the item
    // name and, when non-blank, the tip below it. Both bold texts take their colour from
    // nameColor(), and the name is cut to two lines with an ellipsis.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
            .padding(top = 15.dp, bottom = 15.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "${state.typeName()} →",
            modifier = Modifier.padding(start = 25.dp),
            color = state.nameColor(),
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = FontWeight.Bold,
        )
        Column(modifier = Modifier.padding(start = 10.dp).width(225.dp)) {
            Text(
                text = state.item.displayName(),
                color = state.nameColor(),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = displayService.getFontSize(20f).sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            state.item.displayTip().takeIf { it.isNotBlank() }?.let { tip ->
                Text(
                    text = tip,
                    modifier = Modifier.padding(top = 3.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp,
                )
            }
        }
    }
}

@Composable
private fun ReportDetailsBody(
    state: ReportDetailsState,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        ReportDetailsStatusRow(state = state)
        // The remarks block is left out when remarks is blank. The media grid appears when there
        // is at least one image or a non-blank video URL.
        if (state.item.remarks.isNotBlank()) {
            ReportDetailsRemarks(remarks = state.item.remarks)
        }
        if (state.item.imgList.isNotEmpty() || state.item.videoUrl.isNotBlank()) {
            ReportDetailsMediaGrid(
                item = state.item,
                onPreviewImgClick = onPreviewImgClick,
                onVideoClick = onVideoClick,
            )
        }
    }
}

@Composable
private fun ReportDetailsStatusRow(state: ReportDetailsState) {
    // When isWaterFire() is true, the middle option is dropped and 40 dp spacers pad both sides.
    // The row is then 40 + 112.5 + 112.5 + 40 = 305 dp wide instead of 3 × 112.5 = 337.5 dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (state.isWaterFire()) {
            Spacer(modifier = Modifier.width(40.dp))
        }
        ReportDetailStatusOption(label = "正常", status = "正常", currentStatus = state.item.status)
        if (!state.isWaterFire()) {
            ReportDetailStatusOption(label = "轻微", status = "轻微", currentStatus = state.item.status)
        }
        // Only the label depends on isWaterFire(); the compared status stays the same literal, so
        // an item stored with that status shows as selected in both layouts.
        ReportDetailStatusOption(
            label = if (state.isWaterFire()) "异常" else "严重",
            status = "严重",
            currentStatus = state.item.status,
        )
        if (state.isWaterFire()) {
            Spacer(modifier = Modifier.width(40.dp))
        }
    }
}

@Composable
private fun ReportDetailStatusOption(label: String, status: String, currentStatus: String) {
    // Selection uses exact string equality with the item's status, so a status matching none of
    // the three literals leaves every option unselected.
    val selected = currentStatus == status
    Row(
        modifier = Modifier.width(112.5.dp).height(45.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = if (selected) colorResource(R.color.color_000000) else colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Image(
            painter = painterResource(statusIcon(status = status, selected = selected)),
            contentDescription = null,
            modifier = Modifier.padding(start = 10.dp).size(20.dp),
        )
    }
}

@Composable
private fun ReportDetailsRemarks(remarks: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Text(
            text = "备注：",
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp,
        )
        Text(
            text = remarks,
            modifier = Modifier.padding(start = 15.dp, top = 4.dp, end = 15.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(23f).sp,
        )
    }
}

@Composable
private fun ReportDetailsMediaGrid(
    item: ReportDetailsSubItem,
    onPreviewImgClick: (String) -> Unit,
    onVideoClick: () -> Unit,
) {
    // The video cell is added only after the images, so it always takes the last slot of the grid.
    val mediaItems = buildList {
        addAll(item.imgList)
        if (item.videoUrl.isNotBlank()) add(REPORT_VIDEO_CELL)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 10.dp, bottom = 10.dp)) {
        // chunked(3) fills rows left to right. For example, four images plus a video give rows
        // [img1, img2, img3] and [img4, video]. A full row is 3 × 107.5 + 2 × 10 = 342.5 dp after
        // the 15 dp start padding.
        mediaItems.chunked(3).forEach { rowItems ->
            Row(
                modifier = Modifier.padding(bottom = 10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEachIndexed { index, current ->
                    if (current == REPORT_VIDEO_CELL) {
                        ReportDetailsVideoThumb(videoUrl = item.videoUrl, onClick = onVideoClick)
                    } else {
                        // Tapping passes the image URL up to the page, which turns it into the
                        // preview index.
                        AsyncImage(
                            model = current,
                            contentDescription = null,
                            modifier = Modifier.width(107.5.dp).height(80.5.dp).clickable {
                                onPreviewImgClick(current)
                            },
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // The 10 dp gap goes only between cells, never after the last cell of a row.
                    if (index != rowItems.lastIndex) {
                        Spacer(modifier = Modifier.width(10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun ReportDetailsVideoThumb(
    videoUrl: String,
    onClick: () -> Unit,
) {
    // The rounded clip applies to both the snapshot and the click area, and the play icon is
    // centred over the cropped snapshot.
    Box(
        modifier = Modifier
            .width(107.5.dp)
            .height(80.5.dp)
            .clip(RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The thumbnail is loaded from the video URL with VIDEO_SNAPSHOT_QUERY appended; the video
        // itself is not loaded here.
        AsyncImage(
            model = videoUrl + VIDEO_SNAPSHOT_QUERY,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Image(
            painter = painterResource(R.drawable.audio_play),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
    }
}

/**
 * An unselected option always uses toggle_bg. A selected option uses toggle_check2 for the first
 * status literal and toggle_check for any other.
 */
private fun statusIcon(status: String, selected: Boolean): Int = when {
    !selected -> R.drawable.toggle_bg
    status == "正常" -> R.drawable.toggle_check2
    else -> R.drawable.toggle_check
}

/**
 * Marker placed in the media list for the video cell; the grid compares each entry against it to
 * choose between the video thumbnail and an image.
 */
private const val REPORT_VIDEO_CELL = "__report_video__"
/**
 * Route strings handed to onNavigate together with the argument maps built in the page's click
 * handlers.
 */
private const val ROUTE_IMAGE_PREVIEW = "pages/common/image-preview/image-preview"
private const val ROUTE_VIDEO = "pages/common/video/video"
private const val VIDEO_SNAPSHOT_QUERY = "?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
