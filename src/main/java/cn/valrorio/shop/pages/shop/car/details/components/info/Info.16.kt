package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage

@Composable
private fun WxOverlay(url: String, onDismiss: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x33000000))
            .clickable { onDismiss() },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = safeAsyncImageModel(url, width = 2048, height = 2048),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.88f),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth(0.8667f)
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC)),
    )
}

private fun InfoBill.monthMoneyText(): String {
    return when {
        // A non-blank monthMoney overrides the stages lookup.
        monthMoney.isNotBlank() -> monthMoney
        stages == "一成" -> month1
        stages == "二成" -> month2
        stages == "三成" -> month3
        else -> month0
    }
}

private fun InfoBill.carSystemTitle(): String {
    val billPart = if (billType == "二手车") {
        ""
    } else {
        // "二手车" gets no prefix. A truck under "抵押车" shows "不能过户车丨" plus the truck type.
        val title = if (carType == "卡车货车" && billType == "抵押车") {
            "不能过户车"
        } else {
            billType
        }
        "$title丨"
    }
    return billPart + if (carType == "卡车货车") "$truckType $carSystem" else carSystem
}

private fun InfoBill.energyOrEmissionLabel(): String {
    return if (energyType.isNewEnergyType()) "能源类型" else "排放标准"
}

private fun InfoBill.energyOrEmissionValue(): String {
    return when {
        // This must come before the next branch, or "插电式混动" would show unshortened.
        energyType.isNewEnergyType() && energyType.trim() == "插电式混动" -> "插电式"
        energyType.isNewEnergyType() -> energyType.trim()
        else -> environmentalStandard
    }
}

private fun String.isNewEnergyType(): Boolean {
    val energy = trim()
    return energy == "纯电动" || energy == "氢燃料" || energy == "插电式" || energy == "插电式混动" || energy == "增程式"
}

private fun InfoBill.carLocationText(): String {
    return formatLocation(carProvince, carLocation)
}

private fun InfoBill.plateLocationText(): String {
    return formatLocation(province, location)
}

private fun formatLocation(province: String, location: String): String {
    // A blank location gives "" even when province is set. The listed cities return the location
    // without a province.
    if (location.isBlank()) return ""
    if (location in setOf("北京", "重庆", "天津", "上海", "香港", "澳门", "台湾")) {
        return location
    }
    // Example: a 3-char province with a 5-char location (8 chars) shows the province, the first 3
    // location chars and "...".
    return if (province.length + location.length > 7) {
        "$province ${location.take(3)}..."
    } else {
        "$province $location"
    }
}

private fun InfoBill.buildBanners(): List<InfoBannerItem> {
    val items = mutableListOf<InfoBannerItem>()
    if (carVideo.isNotBlank()) {
        // With no images, the cover is an OSS snapshot of the video at 1000 ms.
        val cover = carImg.list.firstOrNull()?.url
            ?: "$carVideo?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
        items += InfoBannerItem(type = "video", url = cover, videoUrl = carVideo)
    }
    carImg.list.forEach { image ->
        items += InfoBannerItem(type = "img", url = image.url, videoUrl = "")
    }
    return items
}

private fun InfoBill.buildMainImages(): List<InfoRenderImageItem> {
    val list = carImg.list
    val items = mutableListOf<InfoRenderImageItem>()
    if (list.isNotEmpty() || carVideo.isNotBlank()) {
        if (carVideo.isNotBlank()) {
            val url = list.firstOrNull()?.url ?: carVideo
            val oss = if (list.isNotEmpty()) {
                "?x-oss-process=style/preview-mid"
            } else {
                "?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
            }
            items += InfoRenderImageItem(url = url, type = "video", style = "one", oss = oss)
        } else {
            items += InfoRenderImageItem(
                url = list.first().url,
                type = "img",
                style = "one",
                oss = "?x-oss-process=style/preview-mid",
            )
        }
    }
    list.forEachIndexed { index, image ->
        val style = getMainImageStyle(index, list.size)
        val item = InfoRenderImageItem(
            url = image.url,
            type = "img",
            style = style,
            oss = if (style == "one") "?x-oss-process=style/preview-mid" else "?x-oss-process=style/preview-w500",
        )
        // With no video, items[0] already holds the first image as "one", so index 0 overwrites it
        // instead of adding it twice. With a video, the first image is both the cover and the next
        // entry.
        if (index == 0 && carVideo.isBlank() && items.isNotEmpty()) {
            items[0] = item
        } else {
            items += item
        }
    }
    return items
}

private fun List<InfoImageItem>.buildReportList(
    firstEvenCount: Int,
    firstOddCount: Int,
    allSingleThreshold: Int,
): List<InfoRenderImageItem> {
    return mapIndexed { index, image ->
        val style = getReportStyle(index, size, firstEvenCount, firstOddCount, allSingleThreshold)
        InfoRenderImageItem(
            url = image.url,
            type = "img",
            style = style,
            oss = if (style == "one") "?x-oss-process=style/preview-mid" else "?x-oss-process=style/preview-w500",
        )
    }
}

private fun getMainImageStyle(index: Int, total: Int): String {
    // Below 100 images every item is "one". At 100 or more, the first 12 (even total) or 13 (odd
    // total) are "one", and the rest pair up. Example: total 100 makes index 12 "left" and index
    // 13 "right".
    if (total < 100) return "one"
    val single = if (total % 2 == 0) index < 12 else index < 13
    if (single) return "one"
    return if (total % 2 == 0) {
        if ((index - 1) % 2 == 0) "right" else "left"
    } else {
        if (index % 2 == 0) "right" else "left"
    }
}

private fun getReportStyle(
    index: Int,
    total: Int,
    firstEvenCount: Int,
    firstOddCount: Int,
    allSingleThreshold: Int,
): String {
    if (total < allSingleThreshold) return "one"
    val single = if (total % 2 == 0) index < firstEvenCount else index < firstOddCount
    if (single) return "one"
    // The even/odd branches make the first paired index always "left". The paired remainder is
    // even only when firstEvenCount is even and firstOddCount is odd.
    return if (total % 2 == 0) {
        if ((index - 1) % 2 == 0) "right" else "left"
    } else {
        if (index % 2 == 0) "right" else "left"
    }
}

private fun List<InfoRenderImageItem>.buildImageRows(): List<List<InfoRenderImageItem>> {
    val rows = mutableListOf<List<InfoRenderImageItem>>()
    val cache = mutableListOf<InfoRenderImageItem>()
    forEach { item ->
        if (item.style == "one") {
            rows += listOf(item)
        } else {
            cache += item
        }
    }
    // All "one" rows come before every paired row, so singles and pairs are not kept in source
    // order. An odd paired count leaves a last row of one item.
    for (i in cache.indices step 2) {
        rows += cache.subList(i, minOf(i + 2, cache.size)).toList()
    }
    return rows
}

private fun String.introduceLineViews(): List<IntroduceLineView> {
    if (isBlank()) return emptyList()
    // "\r\n" is replaced before "\r" so Windows line ends become one break, not two. Blank lines
    // are kept and still take an index in the key.
    return replace("\r\n", "\n").replace("\r", "\n").split("\n").mapIndexed { index, original ->
        val line = original.trimLeadingSpaces()
        // A line counts as a bracket line only when "】" appears after the leading "【". Spaces
        // after "】" are dropped, and repaymentText omits the "【".
        val isBracketLine = line.startsWith("【") && line.indexOf("】") > 0
        val text = if (isBracketLine) {
            val end = line.indexOf("】") + 1
            line.substring(0, end) + line.substring(end).trimLeadingSpaces()
        } else {
            line
        }
        IntroduceLineView(
            key = "introduce_line_$index",
            text = text,
            isBracketLine = isBracketLine,
            repaymentText = if (isBracketLine && text.isNotEmpty()) text.substring(1) else "",
        )
    }
}

private fun String.trimLeadingSpaces(): String {
    var index = 0
    // Also strips the full-width space U+3000; newlines and other whitespace stay.
    while (index < length && (this[index] == ' ' || this[index] == '\t' || this[index] == '　')) {
        index += 1
    }
    return substring(index)
}

private fun String.itemTextValue(): String {
    return trim().ifBlank { "-" }
}

internal fun Double.fixed2(): String {
    // String.format uses the default locale, so the decimal separator follows it.
    return String.format("%.2f", this)
}
