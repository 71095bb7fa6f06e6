package cn.valrorio.book.pages.book.car.detection.compare.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

@Composable
private fun VideoPreview(videoUrl: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .width(107.5.dp).height(80.5.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // Thumbnail is a frame snapshot produced by the OSS video processing query
        AsyncImage(
            model = "$videoUrl?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Image(
            painter = painterResource(R.drawable.audio_play),
            contentDescription = null,
            modifier = Modifier.size(30.dp)
        )
    }
}

@Composable
private fun CompareDetailResultRow(status: String, color: String) {
    // Only "一致" is prefixed to read "结果一致"; every other status is shown unchanged.
    val statusText = if (status == "一致") "结果$status" else status
    Box(
        modifier = Modifier
            .fillMaxWidth().height(30.dp)
            .background(compareStatusColor(color)),
        contentAlignment = Alignment.Center
    ) {
        Text(statusText, color = colorResource(R.color.color_FFFFFF), fontSize = getDisplayService().getFontSize(15f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

@Composable
private fun compareStatusColor(color: String): Color {
    // Color keys are trimmed and uppercased first, so " red " and "#c40000" match; any unknown or
    // empty key falls back to grey.
    return when (color.trim().uppercase()) {
        "#279F45", "GREEN", "279F45" -> colorResource(R.color.color_279F45)
        "#DCA900", "DCA900", "YELLOW" -> colorResource(R.color.color_DCA900)
        "#C40000", "RED", "C40000" -> colorResource(R.color.color_C40000)
        else -> colorResource(R.color.color_A9A9A9)
    }
}

// MARK: - 辅助函数

private fun CompareDetailItem.entryAt(index: Int): DetailsCompareEntry = items.getOrElse(index) { DetailsCompareEntry() }

/**
 * A url not in imgList yields 0 instead of -1, so the viewer opens on the first image.
 */
private fun DetailsCompareEntry.imageIndex(url: String): Int {
    val idx = imgList.indexOf(url)
    return if (idx >= 0) idx else 0
}

/**
 * Splits at the first "-": "A-B-C" gives name "A" and tip "B-C"; a name with no "-" is shown
 * whole.
 */
private fun DetailsCompareEntry.displayName(): String = name.substringBefore("-")
/**
 * Without a "-" the tip is empty rather than the whole name.
 */
private fun DetailsCompareEntry.displayTip(): String = name.substringAfter("-", "")
/**
 * Any status besides "轻微" or "严重", including empty, is shown green.
 */
private fun DetailsCompareEntry.nameColor(): Color = when (status) {
    "轻微" -> Color(0xFFDCA900)
    "严重" -> Color(0xFFC40000)
    else -> Color(0xFF45A945)
}

private fun String.isWaterFireType(): Boolean = this == "泡水车" || this == "火烧车" || this == "重要部件" || this == "电气设备" || this == "启动路试"

/**
 * When unselected the target is ignored; only a selected "正常" uses the second check icon.
 */
private fun statusIcon(target: String, selected: Boolean): Int = when {
    !selected -> R.drawable.toggle_bg2
    target == "正常" -> R.drawable.toggle_check2
    else -> R.drawable.toggle_check
}

/**
 * Any index other than 0 or 1, including negatives, gets the fire icons.
 */
private fun decideIcon(index: Int, selected: Boolean): Int = when (index) {
    0 -> if (selected) R.drawable.car_accident else R.drawable.car_accident2
    1 -> if (selected) R.drawable.car_water3 else R.drawable.car_water2
    else -> if (selected) R.drawable.car_fire3 else R.drawable.car_fire2
}

/**
 * Same index rule as decideIcon: anything but 0 or 1 is treated as fire.
 */
private fun decideText(index: Int, selected: Boolean): String = when (index) {
    0 -> if (selected) "非重大事故车" else "事故车"
    1 -> if (selected) "非泡水车" else "泡水车"
    else -> if (selected) "非火烧车" else "火烧车"
}

private fun decideTextColor(selected: Boolean): Color = if (selected) Color(0xFF00458B) else Color(0xFFC40000)

// MARK: - 类型映射

private fun toCompareDetailItem(value: Any?): CompareDetailItem {
    // A null value is read as an empty map, so an item is still built instead of failing.
    val m = asRecord(value) ?: emptyMap<String, Any>()
    return CompareDetailItem(
        type = asString(m["type"]), name = asString(m["name"]), status = asString(m["status"]), color = asString(m["color"]),
        items = asRecordList(m["items"]).map { toDetailsCompareEntry(it) },
    )
}

private fun toDetailsCompareEntry(m: Map<String, Any?>): DetailsCompareEntry {
    return DetailsCompareEntry(
        person = toDetailsComparePerson(asRecord(m["person"]) ?: emptyMap()),
        date = asString(m["date"]), name = asString(m["name"]), content = asString(m["content"]),
        status = asString(m["status"]), result = asBooleanList(m["result"]),
        remarks = asString(m["remarks"]), imgList = asStringList(m["imgList"]),
        videoUrl = asString(m["videoUrl"]),
    )
}
