/*
 * Draws a top-down car body map whose parts sit in a 750-unit-wide design space scaled to the
 * available width, each part shown with a sprite chosen by the status of its matching inspection
 * item. Names are normalized by trimName and mapBumperName before matching, and in "look" mode the
 * corner bumper names fold into the front or rear bumper. Above the parts, DetectionFacadeMap lays
 * animated markers for items graded 3 or 4 that carry a position, and pointRect turns each item's
 * x and y into an offset inside its part. Markers hide whenever items, mode or mapScale change and
 * come back one second later through the shared isShow flag. Tapping a part or a marker reports a
 * normalized part name through onTapName.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage

import kotlinx.coroutines.delay

/**
 * Design width in map units; every config coordinate and size uses this scale, and the map's
 * height is fixed at 820 of the same units.
 */
private const val DESIGN_WIDTH = 750.0

/**
 * Entries are laid out and drawn in list order, so at equal zIndex a later part paints over an
 * earlier one; the "天窗玻璃" entry follows "车顶" and therefore draws on top of it. Coordinates and
 * sizes pass through scaleDp before use. Several entries share one sprite key: the four wheel
 * entries all use "lunguluntai" and so draw from the same drawables.
 */
private val facadeParts =
    listOf(
        DetectionFacadePartConfig("qianbaoxiangang_center", "qianbaoxiangang", "前保险杠", "前保险杠", 235.0, 20.0, 280.0, 62.0, 280.0, true),
        DetectionFacadePartConfig("qianjigai_center", "qianjigai", "前机盖", "前机盖", 263.0, 73.0, 224.0, 199.0, 224.0, true),
        DetectionFacadePartConfig("qiandangfengboli_center", "qiandangfengboli", "前挡风玻璃", "前挡风玻璃", 263.0, 269.0, 224.0, 101.0, 224.0, true),
        DetectionFacadePartConfig("cheding_center", "cheding", "车顶", "车顶", 277.0, 374.0, 196.0, 196.0, 196.0, true),
        DetectionFacadePartConfig("tianchuangboli_center", "tianchuangboli", "天窗玻璃", "天窗玻璃", 315.0, 398.0, 120.0, 63.0, 120.0, true),
        DetectionFacadePartConfig("houdangfengboli_center", "houdangfengboli", "后挡风玻璃", "后挡风玻璃", 263.0, 573.0, 224.0, 70.0, 224.0, true),
        DetectionFacadePartConfig("houbeixianggai_center", "houbeixianggai", "后备箱盖", "后备箱盖", 263.0, 633.0, 224.0, 112.0, 224.0, true),
        DetectionFacadePartConfig("houbaoxiangang_center", "houbaoxiangang", "后保险杠", "后保险杠", 235.0, 740.0, 280.0, 62.0, 280.0, true),
        DetectionFacadePartConfig("zuohoushijing_left", "houshijing", "左后视镜", "左后视镜", 201.0, 265.0, 49.0, 49.0, 49.0, true),
        DetectionFacadePartConfig("youhoushijing_right", "houshijing", "右后视镜", "右后视镜", 501.0, 265.0, 49.0, 49.0, 49.0, true),
        DetectionFacadePartConfig("zuoqianyiziban_left", "zuoqianyiziban", "左前翼子板", "左前翼子板", 74.0, 97.0, 112.0, 203.0, 112.0, true),
        DetectionFacadePartConfig("zuoqianbaoxiangang_left", "zuoqianbaoxiangang", "左前保险杠", "左前保险杠", 70.0, 78.0, 56.0, 92.4, 56.0, false),
        DetectionFacadePartConfig("zuoqiandeng_left", "zuoqiandeng", "左前灯", "左前灯", 109.0, 80.0, 48.0, 67.0, 48.0, true),
        DetectionFacadePartConfig("zuoqianlungu_left", "lunguluntai", "左前轮毂/轮胎", "左前轮毂/轮胎", 31.0, 166.0, 98.0, 98.0, 98.0, true),
        DetectionFacadePartConfig("zuoqianmen_left", "zuoqianmen", "左前门", "左前门", 81.0, 275.0, 98.0, 188.0, 98.0, true),
        DetectionFacadePartConfig("zuoqianmenboli_left", "zuoqianmenboli", "左前门玻璃", "左前门玻璃", 175.0, 290.0, 74.0, 176.0, 74.0, true),
        DetectionFacadePartConfig("zuohoumen_left", "zuohoumen", "左后门", "左后门", 81.0, 442.0, 101.0, 174.0, 101.0, true),
        DetectionFacadePartConfig("zuohoumenboli_left", "zuohoumenboli", "左后门玻璃", "左后门玻璃", 176.0, 451.0, 74.0, 165.0, 74.0, true),
        DetectionFacadePartConfig("zuohouyiziban_left", "zuohouyiziban", "左后翼子板", "左后翼子板", 74.0, 575.0, 112.0, 203.0, 112.0, true),
        DetectionFacadePartConfig("zuohousanjiaoboli_left", "zuohousanjiaoboli", "左后三角玻璃", "左后三角玻璃", 179.0, 583.0, 49.0, 76.0, 49.0, true),
        DetectionFacadePartConfig("zuohoubaoxiangang_left", "zuohoubaoxiangang", "左后保险杠", "左后保险杠", 74.0, 695.0, 56.0, 62.0, 56.0, false),
        DetectionFacadePartConfig("zuohoudeng_left", "zuohoudeng", "左后灯", "左后灯", 118.0, 708.0, 50.0, 50.0, 48.0, true),
        DetectionFacadePartConfig("zuohoulungu_left", "lunguluntai", "左后轮毂/轮胎", "左后轮毂/轮胎", 31.0, 608.0, 98.0, 98.0, 98.0, true),
        DetectionFacadePartConfig("zuodibianzuomenkan_left", "zuodibianzuomenkan", "左底边左门槛", "左底边左门槛", 53.0, 264.0, 35.0, 350.0, 36.0, true),
        DetectionFacadePartConfig("youqianyiziban_right", "youqianyiziban", "右前翼子板", "右前翼子板", 564.0, 97.0, 112.0, 203.0, 112.0, true),
        DetectionFacadePartConfig("youqianbaoxiangang_right", "youqianbaoxiangang", "右前保险杠", "右前保险杠", 627.0, 77.0, 56.0, 92.4, 56.0, false),
        DetectionFacadePartConfig("youqiandeng_right", "youqiandeng", "右前灯", "右前灯", 592.0, 80.0, 48.0, 67.0, 48.0, true),
        DetectionFacadePartConfig("youqianlungu_right", "lunguluntai", "右前轮毂/轮胎", "右前轮毂/轮胎", 624.0, 166.0, 98.0, 98.0, 98.0, true),
        DetectionFacadePartConfig("youqianmen_right", "youqianmen", "右前门", "右前门", 570.0, 275.0, 98.0, 188.0, 98.0, true),
        DetectionFacadePartConfig("youqianmenboli_right", "youqianmenboli", "右前门玻璃", "右前门玻璃", 503.0, 290.0, 74.0, 176.0, 74.0, true),
        DetectionFacadePartConfig("youhoumen_right", "youhoumen", "右后门", "右后门", 568.0, 442.0, 101.0, 174.0, 101.0, true),
        DetectionFacadePartConfig("youhoumenboli_right", "youhoumenboli", "右后门玻璃", "右后门玻璃", 501.0, 451.0, 74.0, 165.0, 74.0, true),
        DetectionFacadePartConfig("youhouyiziban_right", "youhouyiziban", "右后翼子板", "右后翼子板", 564.0, 575.0, 112.0, 203.0, 112.0, true),
        DetectionFacadePartConfig("youhousanjiaoboli_right", "youhousanjiaoboli", "右后三角玻璃", "右后三角玻璃", 522.0, 583.0, 49.0, 76.0, 49.0, true),
        DetectionFacadePartConfig("youhoubaoxiangang_right", "youhoubaoxiangang", "右后保险杠", "右后保险杠", 621.0, 695.0, 56.0, 62.0, 56.0, false),
        DetectionFacadePartConfig("youhoudeng_right", "youhoudeng", "右后灯", "右后灯", 583.0, 708.0, 50.0, 50.0, 48.0, true),
        DetectionFacadePartConfig("youhoulungu_right", "lunguluntai", "右后轮毂/轮胎", "右后轮毂/轮胎", 624.0, 608.0, 98.0, 98.0, 98.0, true),
        DetectionFacadePartConfig("youdibianyoumenkan_right", "youdibianyoumenkan", "右底边右门槛", "右底边右门槛", 661.0, 264.0, 35.0, 350.0, 36.0, true),
    )

/**
 * Renders the map. Mode "look" turns on markers and bumper name folding; any other mode matches
 * exact trimmed names and shows no markers. A mapScale of zero or below fits the map to the
 * container width. selectedPartScale is read inside graphicsLayer, so an animated value redraws
 * only that layer instead of recomposing the map. Matching against selectedPartName ignores
 * whitespace, and a blank name selects nothing.
 */
@Composable
fun DetectionFacadeMap(
    items: List<FacadeDetectionSubItem> = emptyList(),
    mode: String = "look",
    mapScale: Double = 0.0,
    selectedPartName: String = "",
    selectedPartScale: () -> Float = { 1f },
    onTapName: (String) -> Unit = {},
) {
    // Keyed on items and mode, so a change to either creates a fresh false flag right away, before
    // the effect below runs.
    val isShow = remember(items, mode) { mutableStateOf(false) }

    // Points appear one second after the data changes
    LaunchedEffect(items, mode, mapScale) {
        // Resetting first hides the markers as soon as any key changes. A key change during the
        // 1000 ms delay cancels this coroutine and starts a new wait, so markers reappear only one
        // second after the last change.
        isShow.value = false
        delay(1000)
        isShow.value = true
    }

    // Centers the map horizontally with 15 dp of space above it.
    Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .padding(top = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // BoxWithConstraints supplies maxWidth, which resolveScale uses when no positive mapScale
        // is given.
        BoxWithConstraints {
            // Example: mapScale 0 in a 375 dp wide container gives 375 / 750 = 0.5, so the map box
            // below is 375 by 410 dp.
            val actualScale = resolveScale(mapScale, maxWidth.value)
            // clipToBounds cuts off anything drawn past the scaled 750 by 820 box, including an
            // enlarged selected part near the edge.
            Box(
                modifier = androidx.compose.ui.Modifier
                    .width((DESIGN_WIDTH * actualScale).toFloat().dp)
                    .height((820.0 * actualScale).toFloat().dp)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each part becomes a clickable box at its scaled offset and size that holds its
                // status sprite.
                facadeParts.forEach { config ->
                    val status = statusCode(config.partName, items, mode)
                    val isSelected = selectedPartName.isNotBlank() && trimName(config.partName) == trimName(selectedPartName)
                    // The roof and sunroof stay at zIndex 0 even when selected. The sunroof
                    // rectangle lies inside the roof's, so raising the roof would cover it. Any
                    // other selected part rises to 1 so its enlarged sprite overlaps its
                    // neighbours.
                    val isRoofOverlay = config.partName == "天窗玻璃" || config.partName == "车顶"
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .offset(
                                x = scaleDp(config.left, actualScale),
                                y = scaleDp(config.top, actualScale),
                            )
                            .size(
                                width = scaleDp(config.width, actualScale),
                                height = scaleDp(config.height, actualScale),
                            )
                            .zIndex(if (isSelected && !isRoofOverlay) 1f else 0f)
                            .graphicsLayer {
                                // graphicsLayer scales around the box centre by default, so a
                                // selected part grows in place; unselected parts keep scale 1.
                                val animateScale = if (isSelected) selectedPartScale() else 1f
                                scaleX = animateScale
                                scaleY = animateScale
                            }
                            .clickable { onTapName(emitName(config.clickName, mode)) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // FillBounds stretches the sprite to exactly the configured width and
                        // height, whatever the drawable's own aspect ratio.
                        Image(
                            painter = painterResource(spriteResource(config.sprite, status)),
                            contentDescription = null,
                            modifier = androidx.compose.ui.Modifier.size(
                                width = scaleDp(config.width, actualScale),
                                height = scaleDp(config.height, actualScale),
                            ),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }

                // The selected part's point is drawn last so it stays on top
                val points = facadeParts.filter { part -> shouldShowPoint(part, items, mode, isShow.value) }
                // Partitioning keeps list order inside each group. Appending the selected group
                // makes its marker the last child, which matters when the selected part is the
                // roof or sunroof and its marker shares zIndex 2 with the rest.
                val unselectedPoints = points.filterNot { part -> selectedPartName.isNotBlank() && trimName(part.partName) == trimName(selectedPartName) }
                val selectedPoints = points.filter { part -> selectedPartName.isNotBlank() && trimName(part.partName) == trimName(selectedPartName) }
                (unselectedPoints + selectedPoints).forEach { part ->
                    val rect = pointRect(part, items, actualScale)
                    // Markers use zIndex 2 or 3, which keeps them above every part sprite at 0 or
                    // 1.
                    val isSelected = selectedPartName.isNotBlank() && trimName(part.partName) == trimName(selectedPartName)
                    val isRoofOverlay = part.partName == "天窗玻璃" || part.partName == "车顶"
                    // The marker offset is the part's scaled origin plus pointRect's offset, which
                    // is already in dp. A part with no exact item would get the default
                    // DetectionPointRect, but shouldShowPoint has already dropped such parts.
                    DetectionPointGif(
                        resId = pointImage(part.partName, items, mode),
                        modifier = androidx.compose.ui.Modifier
                            .offset(
                                x = (part.left * actualScale + rect.left).toFloat().dp,
                                y = (part.top * actualScale + rect.top).toFloat().dp,
                            )
                            .size(
                                width = rect.width.toFloat().dp,
                                height = rect.height.toFloat().dp,
                            )
                            .zIndex(if (isSelected && !isRoofOverlay) 3f else 2f)
                            .clickable { onTapName(emitName(part.clickName, mode)) },
                    )
                }
            }
        }
    }
}

/**
 * Wraps GifResourceImage so each marker animation stretches to the size set by its modifier.
 */
@Composable
private fun DetectionPointGif(
    resId: Int,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
) {
    GifResourceImage(
        resId = resId,
        modifier = modifier,
        contentScale = ContentScale.FillBounds,
    )
}

/**
 * Removes all whitespace and turns the full-width slash into '/', so "左前轮毂／轮胎" and "左前轮毂/ 轮胎" both
 * become "左前轮毂/轮胎". A null name becomes the empty string.
 */
private fun trimName(name: String?): String = name.orEmpty().replace(Regex("\\s+"), "").replace('／', '/')

/**
 * Folds the four corner bumper names into the front or rear bumper after trimming, and returns
 * every other name trimmed. For example, " 右后保险杠" gives "后保险杠".
 */
private fun mapBumperName(name: String?): String =
    when (val raw = trimName(name)) {
        "右前保险杠" -> "前保险杠"
        "右后保险杠" -> "后保险杠"
        "左前保险杠" -> "前保险杠"
        "左后保险杠" -> "后保险杠"
        else -> raw
    }

/**
 * Codes are 2 for normal, 3 for severe, 4 for slight, and 1 for anything else, including null,
 * blank or unknown text. The input is trimmed first, so " 3 " gives 3.
 */
private fun statusToCode(status: String?): Int =
    when ((status.orEmpty()).trim()) {
        "2", "正常", "无异常" -> 2
        "3", "严重" -> 3
        "4", "轻微" -> 4
        else -> 1
    }

/**
 * Finds the item for a part and returns its code, or 1 when nothing matches. In "look" mode both
 * sides are folded by mapBumperName, so an item "左前保险杠" graded "轻微" gives code 4 to the "前保险杠",
 * "左前保险杠" and "右前保险杠" parts alike. In other modes the exact trimmed match is tried first and the
 * folded match only as a fallback. With duplicates, the first matching item in list order wins.
 */
private fun statusCode(
    name: String,
    items: List<FacadeDetectionSubItem>,
    mode: String,
): Int {
    val key = if (mode == "look") mapBumperName(name) else trimName(name)
    val item =
        items.firstOrNull { (if (mode == "look") mapBumperName(it.name) else trimName(it.name)) == key }
            ?: items.firstOrNull { mapBumperName(it.name) == mapBumperName(name) }
    return statusToCode(item?.status)
}

/**
 * Matches on trimmed names only, without bumper folding, so a corner bumper part finds only an
 * item carrying its own corner name. The first match in list order wins.
 */
private fun findExactItem(name: String, items: List<FacadeDetectionSubItem>): FacadeDetectionSubItem? {
    val key = trimName(name)
    return items.firstOrNull { trimName(it.name) == key }
}

/**
 * Code 4 picks point1 and every other code picks point2. The code comes from statusCode, so it
 * follows the same name folding as the part sprite.
 */
private fun pointImage(name: String, items: List<FacadeDetectionSubItem>, mode: String): Int =
    if (statusCode(name, items, mode) == 4) R.drawable.point1 else R.drawable.point2

/**
 * Returns a part's reference width and height for marker placement; pointRect reads only the
 * width. The name is folded first. Any name containing "轮毂/轮胎" or "轮毂轮胎" gets 150 by 150, and an
 * unlisted name gets width 0, which makes pointRect return the default rect.
 */
private fun facadeWH(name: String): DetectionPartWH {
    val key = mapBumperName(name)
    if (key.contains("轮毂/轮胎") || key.contains("轮毂轮胎")) return DetectionPartWH(150.0, 150.0)
    return when (key) {
        "前机盖" -> DetectionPartWH(150.0, 133.5)
        "前保险杠" -> DetectionPartWH(150.0, 33.0)
        "左前保险杠", "右前保险杠" -> DetectionPartWH(90.0, 150.0)
        "左前灯", "右前灯" -> DetectionPartWH(105.0, 150.0)
        "左前翼子板", "右前翼子板" -> DetectionPartWH(82.5, 150.0)
        "左后视镜", "右后视镜" -> DetectionPartWH(150.0, 120.0)
        "前挡风玻璃" -> DetectionPartWH(150.0, 67.5)
        "左前门玻璃", "右前门玻璃" -> DetectionPartWH(63.0, 150.0)
        "左前门", "右前门" -> DetectionPartWH(78.3, 150.0)
        "左底边左门槛", "右底边右门槛" -> DetectionPartWH(20.0, 200.0)
        "左后门玻璃", "右后门玻璃" -> DetectionPartWH(67.5, 150.0)
        "左后门", "右后门" -> DetectionPartWH(86.7, 150.0)
        "左后三角玻璃", "右后三角玻璃" -> DetectionPartWH(97.5, 150.0)
        "左后翼子板", "右后翼子板" -> DetectionPartWH(95.25, 150.0)
        "左后灯", "右后灯" -> DetectionPartWH(150.0, 150.0)
        "后挡风玻璃" -> DetectionPartWH(150.0, 46.5)
        "后备箱盖" -> DetectionPartWH(150.0, 75.0)
        "后保险杠" -> DetectionPartWH(150.0, 33.0)
        "左后保险杠" -> DetectionPartWH(135.0, 150.0)
        "右后保险杠" -> DetectionPartWH(150.0, 135.0)
        "天窗玻璃" -> DetectionPartWH(150.0, 78.0)
        "车顶" -> DetectionPartWH(150.0, 150.0)
        else -> DetectionPartWH(0.0, 150.0)
    }
}

/**
 * Converts an item's x and y into a marker offset and size inside the part, in dp. scaleFactor is
 * the reference width from facadeWH divided by the part's pointWidthRef in dp. The coordinate is
 * reduced by 7.5 / scaleFactor, divided by scaleFactor, and then pulled back by the expand ratio.
 * Each branch below overrides values set by earlier ones, so their order decides the result.
 */
private fun pointRect(
    part: DetectionFacadePartConfig,
    items: List<FacadeDetectionSubItem>,
    scale: Double,
): DetectionPointRect {
    // A missing exact item, or a rendered or reference width of zero or below, yields the default
    // rect; the checks also rule out division by zero below.
    val item = findExactItem(part.partName, items) ?: return DetectionPointRect()
    val partWH = facadeWH(part.partName)
    val renderPartH = part.pointWidthRef * scale
    if (renderPartH <= 0 || partWH.width <= 0) return DetectionPointRect()
    // Example: a pointWidthRef of 98 at scale 0.5 gives 49 dp, and "左前门" has reference width 78.3,
    // so scaleFactor is about 1.598. An item at x = 40 gives 40 − 4.69 = 35.31, then 35.31 / 1.598
    // ≈ 22.10, and subtracting the default expand ratio of 5 leaves a left of about 17.1 dp.
    val scaleFactor = partWH.width / renderPartH
    if (scaleFactor <= 0) return DetectionPointRect()
    val centeredX = item.x - 7.5 / scaleFactor
    val centeredY = item.y - 7.5 / scaleFactor
    // By default the marker is 20 by 20 dp and pulled up and left by 5 dp. The rocker panels use
    // 2.5 horizontally and 10 vertically, the fenders about 2.857, and the quarter glasses 8.
    var expandRatioH = 5.0
    var expandRatioW = 5.0
    if (mapBumperName(part.partName) == "左底边左门槛" || mapBumperName(part.partName) == "右底边右门槛") {
        expandRatioW = 2.5
        expandRatioH = 10.0
    }
    if (mapBumperName(part.partName).contains("翼子板")) {
        expandRatioW = 10.0 / 3.5
        expandRatioH = expandRatioW
    }
    if (mapBumperName(part.partName).contains("三角玻璃")) {
        expandRatioW = 8.0
        expandRatioH = 8.0
    }
    var rectWidth = 20.0
    var rectHeight = 20.0
    // Lights get an 18 dp marker with an expand ratio of 18 / 2.25 = 8.
    when (mapBumperName(part.partName)) {
        "右前灯", "右后灯", "左前灯", "左后灯" -> {
            rectWidth = 18.0
            rectHeight = 18.0
            expandRatioW = rectWidth / 2.25
            expandRatioH = expandRatioW
        }
    }
    // Wheels compute the ratio from the still-default width: 20 / 2.5 = 8.
    if (mapBumperName(part.partName).contains("轮毂/轮胎") || mapBumperName(part.partName).contains("轮毂轮胎")) {
        expandRatioW = rectWidth / 2.5
        expandRatioH = expandRatioW
    }
    // The ratio is taken before the size changes, so mirrors get 20 / 2.5 = 8 with an 18 dp
    // marker; swapping these lines would give 7.2.
    if (mapBumperName(part.partName) == "左后视镜" || mapBumperName(part.partName) == "右后视镜") {
        expandRatioW = rectWidth / 2.5
        expandRatioH = expandRatioW
        rectWidth = 18.0
        rectHeight = 18.0
    }
    // The same order applies here: the sunroof ratio is 20 / 6 ≈ 3.33 with an 18 dp marker.
    if (mapBumperName(part.partName) == "天窗玻璃") {
        expandRatioW = rectWidth / 6.0
        expandRatioH = expandRatioW
        rectWidth = 18.0
        rectHeight = 18.0
    }
    // The rear windscreen gets an 18 dp marker with no pull-back.
    if (mapBumperName(part.partName) == "后挡风玻璃") {
        rectWidth = 18.0
        rectHeight = 18.0
        expandRatioW = 0.0
        expandRatioH = 0.0
    }
    // Because names are folded, this branch also catches the four corner bumper parts and gives
    // them a 25 dp marker with no pull-back.
    if (mapBumperName(part.partName) == "前挡风玻璃" || mapBumperName(part.partName) == "前保险杠" || mapBumperName(part.partName) == "后保险杠") {
        rectWidth = 25.0
        rectHeight = 25.0
        expandRatioW = 0.0
        expandRatioH = 0.0
    }
    // rectHeight is still 20 here because no earlier branch matches these names, so the ratio is
    // 2.5 with a 22 dp marker.
    if (mapBumperName(part.partName) == "车顶" || mapBumperName(part.partName) == "前机盖" || mapBumperName(part.partName) == "后备箱盖") {
        expandRatioH = rectHeight / 8.0
        expandRatioW = expandRatioH
        rectHeight = 22.0
        rectWidth = 22.0
    }
    return DetectionPointRect(
        left = centeredX / scaleFactor - expandRatioW,
        top = centeredY / scaleFactor - expandRatioH,
        height = rectHeight,
        width = rectWidth,
    )
}

/**
 * A marker shows only when the part allows it, mode is "look", the one-second delay has passed, an
 * exact-name item exists, its code is 3 or 4, and its position is not -100/-100. An item with just
 * one coordinate at -100 still shows.
 */
private fun shouldShowPoint(
    part: DetectionFacadePartConfig,
    items: List<FacadeDetectionSubItem>,
    mode: String,
    isShow: Boolean,
): Boolean {
    if (!part.canShowPoint) return false
    if (mode != "look") return false
    if (!isShow) return false
    val item = findExactItem(part.partName, items) ?: return false
    val status = statusToCode(item.status)
    if (status == 3 || status == 4) {
        // -100/-100 marks an item without a position
        if (item.x == -100.0 && item.y == -100.0) return false
        return true
    }
    return false
}

/**
 * Gives the name reported on tap. In "look" mode a corner bumper reports the front or rear bumper
 * name; in other modes the trimmed name is reported.
 */
private fun emitName(name: String?, mode: String): String {
    return if (mode == "look") mapBumperName(name) else trimName(name)
}

/**
 * Maps a sprite key to its four drawables in the order unknown, normal, severe, slight. An
 * unlisted key gives facade_ex whatever the code.
 */
private fun spriteResource(sprite: String, code: Int): Int =
    when (sprite) {
        "qianbaoxiangang" -> pickSpriteResource(code, R.drawable.qianbaoxiangang1, R.drawable.qianbaoxiangang2, R.drawable.qianbaoxiangang3, R.drawable.qianbaoxiangang4)
        "qianjigai" -> pickSpriteResource(code, R.drawable.qianjigai1, R.drawable.qianjigai2, R.drawable.qianjigai3, R.drawable.qianjigai4)
        "qiandangfengboli" -> pickSpriteResource(code, R.drawable.qiandangfengboli1, R.drawable.qiandangfengboli2, R.drawable.qiandangfengboli3, R.drawable.qiandangfengboli4)
        "cheding" -> pickSpriteResource(code, R.drawable.cheding1, R.drawable.cheding2, R.drawable.cheding3, R.drawable.cheding4)
        "tianchuangboli" -> pickSpriteResource(code, R.drawable.tianchuangboli1, R.drawable.tianchuangboli2, R.drawable.tianchuangboli3, R.drawable.tianchuangboli4)
        "houdangfengboli" -> pickSpriteResource(code, R.drawable.houdangfengboli1, R.drawable.houdangfengboli2, R.drawable.houdangfengboli3, R.drawable.houdangfengboli4)
        "houbeixianggai" -> pickSpriteResource(code, R.drawable.houbeixianggai1, R.drawable.houbeixianggai2, R.drawable.houbeixianggai3, R.drawable.houbeixianggai4)
        "houbaoxiangang" -> pickSpriteResource(code, R.drawable.houbaoxiangang1, R.drawable.houbaoxiangang2, R.drawable.houbaoxiangang3, R.drawable.houbaoxiangang4)
        "houshijing" -> pickSpriteResource(code, R.drawable.houshijing1, R.drawable.houshijing2, R.drawable.houshijing3, R.drawable.houshijing4)
        "zuoqianyiziban" -> pickSpriteResource(code, R.drawable.zuoqianyiziban1, R.drawable.zuoqianyiziban2, R.drawable.zuoqianyiziban3, R.drawable.zuoqianyiziban4)
        "zuoqianbaoxiangang" -> pickSpriteResource(code, R.drawable.zuoqianbaoxiangang1, R.drawable.zuoqianbaoxiangang2, R.drawable.zuoqianbaoxiangang3, R.drawable.zuoqianbaoxiangang4)
        "zuoqiandeng" -> pickSpriteResource(code, R.drawable.zuoqiandeng1, R.drawable.zuoqiandeng2, R.drawable.zuoqiandeng3, R.drawable.zuoqiandeng4)
        "lunguluntai" -> pickSpriteResource(code, R.drawable.lunguluntai1, R.drawable.lunguluntai2, R.drawable.lunguluntai3, R.drawable.lunguluntai4)
        "zuoqianmen" -> pickSpriteResource(code, R.drawable.zuoqianmen1, R.drawable.zuoqianmen2, R.drawable.zuoqianmen3, R.drawable.zuoqianmen4)
        "zuoqianmenboli" -> pickSpriteResource(code, R.drawable.zuoqianmenboli1, R.drawable.zuoqianmenboli2, R.drawable.zuoqianmenboli3, R.drawable.zuoqianmenboli4)
        "zuohoumen" -> pickSpriteResource(code, R.drawable.zuohoumen1, R.drawable.zuohoumen2, R.drawable.zuohoumen3, R.drawable.zuohoumen4)
        "zuohoumenboli" -> pickSpriteResource(code, R.drawable.zuohoumenboli1, R.drawable.zuohoumenboli2, R.drawable.zuohoumenboli3, R.drawable.zuohoumenboli4)
        "zuohouyiziban" -> pickSpriteResource(code, R.drawable.zuohouyiziban1, R.drawable.zuohouyiziban2, R.drawable.zuohouyiziban3, R.drawable.zuohouyiziban4)
        "zuohousanjiaoboli" -> pickSpriteResource(code, R.drawable.zuohousanjiaoboli1, R.drawable.zuohousanjiaoboli2, R.drawable.zuohousanjiaoboli3, R.drawable.zuohousanjiaoboli4)
        "zuohoubaoxiangang" -> pickSpriteResource(code, R.drawable.zuohoubaoxiangang1, R.drawable.zuohoubaoxiangang2, R.drawable.zuohoubaoxiangang3, R.drawable.zuohoubaoxiangang4)
        "zuohoudeng" -> pickSpriteResource(code, R.drawable.zuohoudeng1, R.drawable.zuohoudeng2, R.drawable.zuohoudeng3, R.drawable.zuohoudeng4)
        "zuodibianzuomenkan" -> pickSpriteResource(code, R.drawable.zuodibianzuomenkan1, R.drawable.zuodibianzuomenkan2, R.drawable.zuodibianzuomenkan3, R.drawable.zuodibianzuomenkan4)
        "youqianyiziban" -> pickSpriteResource(code, R.drawable.youqianyiziban1, R.drawable.youqianyiziban2, R.drawable.youqianyiziban3, R.drawable.youqianyiziban4)
        "youqianbaoxiangang" -> pickSpriteResource(code, R.drawable.youqianbaoxiangang1, R.drawable.youqianbaoxiangang2, R.drawable.youqianbaoxiangang3, R.drawable.youqianbaoxiangang4)
        "youqiandeng" -> pickSpriteResource(code, R.drawable.youqiandeng1, R.drawable.youqiandeng2, R.drawable.youqiandeng3, R.drawable.youqiandeng4)
        "youqianmen" -> pickSpriteResource(code, R.drawable.youqianmen1, R.drawable.youqianmen2, R.drawable.youqianmen3, R.drawable.youqianmen4)
        "youqianmenboli" -> pickSpriteResource(code, R.drawable.youqianmenboli1, R.drawable.youqianmenboli2, R.drawable.youqianmenboli3, R.drawable.youqianmenboli4)
        "youhoumen" -> pickSpriteResource(code, R.drawable.youhoumen1, R.drawable.youhoumen2, R.drawable.youhoumen3, R.drawable.youhoumen4)
        "youhoumenboli" -> pickSpriteResource(code, R.drawable.youhoumenboli1, R.drawable.youhoumenboli2, R.drawable.youhoumenboli3, R.drawable.youhoumenboli4)
        "youhouyiziban" -> pickSpriteResource(code, R.drawable.youhouyiziban1, R.drawable.youhouyiziban2, R.drawable.youhouyiziban3, R.drawable.youhouyiziban4)
        "youhousanjiaoboli" -> pickSpriteResource(code, R.drawable.youhousanjiaoboli1, R.drawable.youhousanjiaoboli2, R.drawable.youhousanjiaoboli3, R.drawable.youhousanjiaoboli4)
        "youhoubaoxiangang" -> pickSpriteResource(code, R.drawable.youhoubaoxiangang1, R.drawable.youhoubaoxiangang2, R.drawable.youhoubaoxiangang3, R.drawable.youhoubaoxiangang4)
        "youhoudeng" -> pickSpriteResource(code, R.drawable.youhoudeng1, R.drawable.youhoudeng2, R.drawable.youhoudeng3, R.drawable.youhoudeng4)
        "youdibianyoumenkan" -> pickSpriteResource(code, R.drawable.youdibianyoumenkan1, R.drawable.youdibianyoumenkan2, R.drawable.youdibianyoumenkan3, R.drawable.youdibianyoumenkan4)
        else -> R.drawable.facade_ex
    }

/**
 * Codes 2, 3 and 4 pick normal, severe and slight; 1 and any other value pick unknown.
 */
private fun pickSpriteResource(
    code: Int,
    unknown: Int,
    normal: Int,
    severe: Int,
    slight: Int,
): Int =
    when (code) {
        2 -> normal
        3 -> severe
        4 -> slight
        else -> unknown
    }

/**
 * Converts design units to dp; for example, 224 at scale 0.5 gives 112 dp.
 */
private fun scaleDp(value: Double, scale: Double): Dp = (value * scale).toFloat().dp

/**
 * Precedence: a positive mapScale is used as given, then container width divided by 750, then 0.5
 * when the width is zero or below. For example, a 390 dp container gives 0.52.
 */
private fun resolveScale(mapScale: Double, containerWidth: Float): Double {
    if (mapScale > 0) return mapScale
    if (containerWidth > 0) return containerWidth / DESIGN_WIDTH
    return 0.5
}
