/*
 * Draws a tappable car-interior map in which each part's sprite is tinted by its inspection
 * status, with animated markers over parts that have a status of 3 or 4. Part layout comes from a
 * fixed table in a 750-unit-wide design space, and one scale factor converts it to dp. Status
 * items are matched to parts by comparing names with all whitespace removed. Parts are drawn
 * first, then markers above them. The selected part and its marker are lifted above their siblings
 * and scaled by a caller-supplied value.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage

/**
 * Width of the design space used by the part table. The map's height is fixed at 780 of the same
 * units when the map is sized.
 */
private const val INTERIOR_DESIGN_WIDTH = 750.0

/**
 * Order matters: unselected parts all share zIndex 0, so a later entry is drawn over an earlier
 * one where they overlap. An example is the steering-wheel entry drawn over the dashboard entries
 * that precede it. The numeric fields are in design units and are multiplied by the resolved
 * scale.
 */
private val interiorParts = listOf(
    DetectionInteriorPartConfig("yibiaotai", "yibiaotai", "仪表台", "仪表台", 210.0, 40.0, 320.0, 89.0),
    DetectionInteriorPartConfig("yibiaopan", "yibiaopan", "仪表盘", "仪表盘", 232.0, 64.0, 90.0, 54.0),
    DetectionInteriorPartConfig("zhongkongtai", "zhongkongtai", "中控台", "中控台", 330.0, 129.0, 80.0, 133.0),
    DetectionInteriorPartConfig("fangxiangpan", "fangxiangpan", "方向盘", "方向盘", 226.0, 95.0, 100.0, 100.0),
    DetectionInteriorPartConfig("zhuzuo", "zhuzuo", "主驾驶座椅", "主驾驶座椅", 226.0, 205.0, 100.0, 162.0),
    DetectionInteriorPartConfig("fuzuo", "fuzuo", "副驾驶座椅", "副驾驶座椅", 416.0, 205.0, 100.0, 162.0),
    DetectionInteriorPartConfig("zhongyangfushou", "zhongyangfushou", "中央扶手", "中央扶手", 338.0, 260.0, 65.0, 93.0),
    DetectionInteriorPartConfig("houpaizuoyi", "houpaizuoyi", "后排座椅", "后排座椅", 220.0, 385.0, 320.0, 207.0),
    DetectionInteriorPartConfig("zuoqianmen", "zuoqianmen", "左前门", "左前门", 30.0, 70.0, 170.0, 170.0),
    DetectionInteriorPartConfig("zuohoumen", "zuohoumen", "左后门", "左后门", 30.0, 340.0, 170.0, 170.0),
    DetectionInteriorPartConfig("youqianmen", "youqianmen", "右前门", "右前门", 550.0, 70.0, 170.0, 170.0),
    DetectionInteriorPartConfig("youhoumen", "youhoumen", "右后门", "右后门", 560.0, 340.0, 170.0, 170.0),
    DetectionInteriorPartConfig("dingpeng", "dingpeng", "顶棚", "顶棚", 110.0, 620.0, 150.0, 65.0),
    DetectionInteriorPartConfig("houbeixiang", "houbeixiang", "后备箱", "后备箱", 300.0, 620.0, 150.0, 65.0),
    DetectionInteriorPartConfig("anquandai", "anquandai", "安全带", "安全带", 494.0, 620.0, 150.0, 65.0),
    DetectionInteriorPartConfig("ditan", "ditan", "地毯", "地毯", 110.0, 695.0, 150.0, 65.0),
    DetectionInteriorPartConfig("houweimen", "houweimen", "后尾门", "后尾门", 300.0, 695.0, 150.0, 65.0),
    DetectionInteriorPartConfig("qitaneishi", "qitaneishi", "其他内饰", "其他内饰", 494.0, 695.0, 150.0, 65.0),
)

/**
 * A mapScale of 0 or less lets the map fit the available width. Tapping a part or its marker
 * reports that part's clickName, not its statusName.
 */
@Composable
fun DetectionInteriorMap(
    items: List<InteriorDetectionSubItem> = emptyList(),
    mapScale: Double = 0.0,
    selectedPartName: String = "",
    selectedPartScale: () -> Float = { 1f },
    onTapName: (String) -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // BoxWithConstraints exposes the incoming maxWidth, so the scale can follow the space the
        // parent actually offers.
        BoxWithConstraints {
            // For example, with mapScale 0 and a 375 dp container, the scale is 0.5, so the map
            // box is 375 by 390 dp.
            val scale = resolveInteriorScale(mapScale, maxWidth.value)
            Box(
                modifier = Modifier
                    .width((INTERIOR_DESIGN_WIDTH * scale).dp)
                    .height((780.0 * scale).dp)
                    .clipToBounds(),
            ) {
                // A part is selected when its normalized statusName equals the normalized
                // selectedPartName. A blank selection selects nothing.
                interiorParts.forEach { config ->
                    val isSelected = selectedPartName.isNotBlank() &&
                        normalizeInteriorName(config.statusName) == normalizeInteriorName(selectedPartName)
                    // zIndex 1 keeps the enlarged selected part above neighbouring parts it may
                    // overlap.
                    Box(
                        modifier = Modifier
                            .offset(scaleInteriorDp(config.left, scale), scaleInteriorDp(config.top, scale))
                            .size(scaleInteriorDp(config.width, scale), scaleInteriorDp(config.height, scale))
                            .zIndex(if (isSelected) 1f else 0f)
                            .graphicsLayer {
                                // selectedPartScale is read inside the graphicsLayer block, so it
                                // is evaluated when the layer is drawn. A changing value can then
                                // update the layer without recomposing this function.
                                val scaleValue = if (isSelected) selectedPartScale() else 1f
                                scaleX = scaleValue
                                scaleY = scaleValue
                            }
                            .clickable { onTapName(config.clickName) },
                    ) {
                        // FillBounds stretches the status sprite to the part's exact scaled box,
                        // whatever the drawable's own aspect ratio.
                        Image(
                            painter = painterResource(spriteResource(config.sprite, statusCode(config.statusName, items))),
                            contentDescription = null,
                            modifier = Modifier.size(
                                scaleInteriorDp(config.width, scale),
                                scaleInteriorDp(config.height, scale),
                            ),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }

                // Selected point is drawn last so it stays on top.
                interiorParts
                    .filter { shouldShowPoint(it.statusName, items) }
                    .sortedBy { config ->
                        selectedPartName.isNotBlank() &&
                            normalizeInteriorName(config.statusName) == normalizeInteriorName(selectedPartName)
                    }
                    .forEach { config ->
                        val rect = pointRect(config, items, scale)
                        // The selection test is repeated here because the value sorted on is not
                        // kept.
                        val isSelected = selectedPartName.isNotBlank() &&
                            normalizeInteriorName(config.statusName) == normalizeInteriorName(selectedPartName)
                        // The marker's position is the part's scaled origin plus the offset from
                        // pointRect, which is already in dp. zIndex 2 and 3 keep every marker
                        // above all parts.
                        DetectionPointGif(
                            resId = pointImage(config.statusName, items),
                            modifier = Modifier
                                .offset(
                                    x = (config.left * scale + rect.left).dp,
                                    y = (config.top * scale + rect.top).dp,
                                )
                                .size(rect.width.dp, rect.height.dp)
                                .zIndex(if (isSelected) 3f else 2f)
                                .clickable { onTapName(config.clickName) },
                        )
                    }
            }
        }
    }
}

@Composable
private fun DetectionPointGif(
    resId: Int,
    modifier: Modifier = Modifier,
) {
    GifResourceImage(resId, modifier, ContentScale.FillBounds)
}

/**
 * Removes every run of whitespace, not just the ends, and turns null into an empty string. For
 * example, "主驾驶 座椅" then matches "主驾驶座椅".
 */
private fun normalizeInteriorName(name: String?): String {
    return (name ?: "").replace(Regex("\\s+"), "")
}

/**
 * Accepts either the numeric code or a text label after trimming. Null, empty or unknown values
 * all map to 1, which selects the first sprite of each set.
 */
private fun interiorStatusToCode(status: String?): Int {
    return when ((status ?: "").trim()) {
        "2", "无异常", "正常" -> 2
        "3", "严重" -> 3
        "4", "轻微" -> 4
        else -> 1
    }
}

/**
 * On duplicate names, the first matching item wins. A part with no item gets status 1.
 */
private fun statusCode(name: String?, items: List<InteriorDetectionSubItem>): Int {
    val normalized = normalizeInteriorName(name)
    val item = items.firstOrNull { normalizeInteriorName(it.name) == normalized }
    return interiorStatusToCode(item?.status)
}

/**
 * Uses the same name matching as statusCode, but returns the item itself so its coordinates can be
 * read.
 */
private fun findExactItem(name: String?, items: List<InteriorDetectionSubItem>): InteriorDetectionSubItem? {
    val normalized = normalizeInteriorName(name)
    return items.firstOrNull { normalizeInteriorName(it.name) == normalized }
}

/**
 * Markers are shown only for statuses 3 and 4, so point2 is in practice the status-3 marker.
 */
private fun pointImage(name: String?, items: List<InteriorDetectionSubItem>): Int {
    return if (interiorStatusToCode(findExactItem(name, items)?.status) == 4) {
        R.drawable.point1
    } else {
        R.drawable.point2
    }
}

/**
 * A marker needs a matching item, a status of 3 or 4, and a real position.
 */
private fun shouldShowPoint(name: String?, items: List<InteriorDetectionSubItem>): Boolean {
    val item = findExactItem(name, items) ?: return false
    val status = interiorStatusToCode(item.status)
    if (status != 3 && status != 4) return false
    // (-100, -100) means the item has no position.
    return !(item.x == -100.0 && item.y == -100.0)
}

/**
 * The item's x and y are in the part's reference size from interiorWh. ratio is that reference
 * width divided by the part's on-screen width, so dividing by it converts reference units to dp
 * relative to the part. For example, take the steering wheel at scale 0.5 with x = 75. shellWidth
 * is 50, ratio is 3, centerX is 75 − 2.5 = 72.5, and 72.5 / 3 is about 24.17. Subtracting 18 / 4
 * then gives a left of about 19.67 dp.
 */
private fun pointRect(
    part: DetectionInteriorPartConfig,
    items: List<InteriorDetectionSubItem>,
    scale: Double,
): InteriorPointRect {
    val item = findExactItem(part.statusName, items) ?: return InteriorPointRect()
    val wh = interiorWh(part.statusName)
    val shellWidth = part.width * scale
    // These guards keep the division from producing infinite or negative values. A part without a
    // usable size falls back to the default rect.
    if (shellWidth <= 0.0 || wh.width <= 0.0) return InteriorPointRect()
    val ratio = wh.width / shellWidth
    if (ratio <= 0.0) return InteriorPointRect()
    val centerX = item.x - 7.5 / ratio
    val centerY = item.y - 7.5 / ratio
    // The marker size is a plain dp value and is not multiplied by the map scale, so markers keep
    // the same size at any zoom.
    val size = interiorPointSize(part.statusName)
    return InteriorPointRect(
        left = centerX / ratio - size / 4.0,
        top = centerY / ratio - size / 4.0,
        width = size,
        height = size,
    )
}

/**
 * Only the two smaller parts in the table get 18 dp. Every other name, including unknown ones,
 * gets 20.
 */
private fun interiorPointSize(name: String?): Double {
    val normalized = normalizeInteriorName(name)
    return when (normalized) {
        "仪表盘", "方向盘" -> 18.0
        else -> 20.0
    }
}

// Reference size of each part that the raw point coordinates are given in.
private fun interiorWh(name: String?): InteriorPartWH {
    // Only the width is read by pointRect. Names not listed here, such as the four doors, use a
    // 150 by 150 reference.
    val normalized = normalizeInteriorName(name)
    return when (normalized) {
        "仪表台" -> InteriorPartWH(150.0, 150.0 * 0.279)
        "仪表盘" -> InteriorPartWH(150.0, 150.0 * 0.6)
        "中控台" -> InteriorPartWH(150.0 * 0.6, 150.0)
        "中央扶手" -> InteriorPartWH(150.0 * 0.7, 150.0)
        "主驾驶座椅" -> InteriorPartWH(150.0 * 0.619, 150.0)
        "副驾驶座椅" -> InteriorPartWH(150.0 * 0.619, 150.0)
        "后排座椅" -> InteriorPartWH(150.0, 150.0 * 0.646)
        "顶棚" -> InteriorPartWH(150.0, 150.0 * 0.4357142857142857)
        "后尾门" -> InteriorPartWH(150.0, 150.0 * 0.4357142857142857)
        "后备箱" -> InteriorPartWH(150.0, 150.0 * 0.4357142857142857)
        "地毯" -> InteriorPartWH(150.0, 150.0 * 0.4357142857142857)
        "安全带" -> InteriorPartWH(150.0, 150.0 * 0.4357142857142857)
        "其他内饰" -> InteriorPartWH(150.0, 150.0 * 0.4357142857142857)
        else -> InteriorPartWH(150.0, 150.0)
    }
}

/**
 * Each array lists a sprite's four drawables in status order 1 to 4. An unknown sprite key returns
 * one fixed drawable whatever the status.
 */
private fun spriteResource(sprite: String, status: Int): Int {
    return when (sprite) {
        "qitaneishi" -> arrayOf(R.drawable.interior_qitaneishi1, R.drawable.interior_qitaneishi2, R.drawable.interior_qitaneishi3, R.drawable.interior_qitaneishi4).pick(status)
        "houbeixiang" -> arrayOf(R.drawable.interior_houbeixiang1, R.drawable.interior_houbeixiang2, R.drawable.interior_houbeixiang3, R.drawable.interior_houbeixiang4).pick(status)
        "yibiaopan" -> arrayOf(R.drawable.interior_yibiaopan1, R.drawable.interior_yibiaopan2, R.drawable.interior_yibiaopan3, R.drawable.interior_yibiaopan4).pick(status)
        "yibiaotai" -> arrayOf(R.drawable.interior_yibiaotai1, R.drawable.interior_yibiaotai2, R.drawable.interior_yibiaotai3, R.drawable.interior_yibiaotai4).pick(status)
        "zuohoumen" -> arrayOf(R.drawable.interior_zuohoumen1, R.drawable.interior_zuohoumen2, R.drawable.interior_zuohoumen3, R.drawable.interior_zuohoumen4).pick(status)
        "zhuzuo" -> arrayOf(R.drawable.interior_zhuzuo1, R.drawable.interior_zhuzuo2, R.drawable.interior_zhuzuo3, R.drawable.interior_zhuzuo4).pick(status)
        "anquandai" -> arrayOf(R.drawable.interior_anquandai1, R.drawable.interior_anquandai2, R.drawable.interior_anquandai3, R.drawable.interior_anquandai4).pick(status)
        "youhoumen" -> arrayOf(R.drawable.interior_youhoumen1, R.drawable.interior_youhoumen2, R.drawable.interior_youhoumen3, R.drawable.interior_youhoumen4).pick(status)
        "ditan" -> arrayOf(R.drawable.interior_ditan1, R.drawable.interior_ditan2, R.drawable.interior_ditan3, R.drawable.interior_ditan4).pick(status)
        "fuzuo" -> arrayOf(R.drawable.interior_fuzuo1, R.drawable.interior_fuzuo2, R.drawable.interior_fuzuo3, R.drawable.interior_fuzuo4).pick(status)
        "dingpeng" -> arrayOf(R.drawable.interior_dingpeng1, R.drawable.interior_dingpeng2, R.drawable.interior_dingpeng3, R.drawable.interior_dingpeng4).pick(status)
        "fangxiangpan" -> arrayOf(R.drawable.interior_fangxiangpan1, R.drawable.interior_fangxiangpan2, R.drawable.interior_fangxiangpan3, R.drawable.interior_fangxiangpan4).pick(status)
        "houweimen" -> arrayOf(R.drawable.interior_houweimen1, R.drawable.interior_houweimen2, R.drawable.interior_houweimen3, R.drawable.interior_houweimen4).pick(status)
        "zuoqianmen" -> arrayOf(R.drawable.interior_zuoqianmen1, R.drawable.interior_zuoqianmen2, R.drawable.interior_zuoqianmen3, R.drawable.interior_zuoqianmen4).pick(status)
        "youqianmen" -> arrayOf(R.drawable.interior_youqianmen1, R.drawable.interior_youqianmen2, R.drawable.interior_youqianmen3, R.drawable.interior_youqianmen4).pick(status)
        "houpaizuoyi" -> arrayOf(R.drawable.interior_houpaizuoyi1, R.drawable.interior_houpaizuoyi2, R.drawable.interior_houpaizuoyi3, R.drawable.interior_houpaizuoyi4).pick(status)
        "zhongkongtai" -> arrayOf(R.drawable.interior_zhongkongtai1, R.drawable.interior_zhongkongtai2, R.drawable.interior_zhongkongtai3, R.drawable.interior_zhongkongtai4).pick(status)
        "zhongyangfushou" -> arrayOf(R.drawable.interior_zhongyangfushou1, R.drawable.interior_zhongyangfushou2, R.drawable.interior_zhongyangfushou3, R.drawable.interior_zhongyangfushou4).pick(status)
        else -> R.drawable.interior_yibiaotai1
    }
}

/**
 * Maps status 2, 3 and 4 to indices 1, 2 and 3. Any other code falls back to index 0, so the array
 * must hold at least four entries.
 */
private fun Array<Int>.pick(status: Int): Int {
    return when (status) {
        2 -> this[1]
        3 -> this[2]
        4 -> this[3]
        else -> this[0]
    }
}

/**
 * Converts a design-space length to dp. For example, 320 at scale 0.5 becomes 160 dp.
 */
private fun scaleInteriorDp(value: Double, scale: Double) = (value * scale).dp

/**
 * An explicit positive mapScale takes precedence over fitting the width. 0.5 is used only when
 * both mapScale and the measured width are not positive. For example, a 390 dp container gives 390
 * / 750 = 0.52.
 */
private fun resolveInteriorScale(mapScale: Double, containerWidth: Float): Double {
    return when {
        mapScale > 0.0 -> mapScale
        containerWidth > 0f -> containerWidth / INTERIOR_DESIGN_WIDTH
        else -> 0.5
    }
}
