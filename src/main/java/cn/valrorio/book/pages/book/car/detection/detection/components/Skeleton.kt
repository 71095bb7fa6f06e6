/*
 * Draws a car-body skeleton diagram in Compose. A fixed table of parts, placed at design
 * coordinates on a 750-wide canvas, is scaled to fit the screen. Each part shows a sprite chosen
 * by the status of the inspection item whose name matches the part's name, ignoring whitespace.
 * The same match decides whether an animated point is drawn on the part, which image it uses and
 * where it sits. A badge names whichever of the accident, water and fire lists is marked severe.
 * The selected part, matched by name the same way, is raised and scaled through a caller-supplied
 * lambda, and tapping a part or its point reports the part's click name.
 */
package cn.valrorio.book.pages.book.car.detection.detection.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService

/**
 * Width of the design canvas that every coordinate below is written against. When the caller gives
 * no explicit scale, dividing the available width by this value makes the whole diagram fit that
 * width.
 */
private const val SKELETON_DESIGN_WIDTH = 750.0

/**
 * The order of this list is the drawing order, so among parts with the same zIndex a later entry
 * paints over an earlier one where they overlap. Several entries share one sprite key (the four
 * zongliang, four jianzhenzuo and two b entries), so they use the same drawable set but look up
 * status under different names.
 */
private val skeletonParts = listOf(
    DetectionSkeletonPartConfig("qianfangzhuangliang", "qianfangzhuangliang", "前防撞梁", "前防撞梁", 290.0, 35.0, 180.0, 36.0),
    DetectionSkeletonPartConfig("fanghuoqiang", "fanghuoqiang", "防火墙", "防火墙", 298.0, 183.0, 165.0, 34.0),
    DetectionSkeletonPartConfig("zuoqianzongliang", "zongliang", "左前纵梁", "左前纵梁", 293.0, 67.0, 37.0, 120.0),
    DetectionSkeletonPartConfig("youqianzongliang", "zongliang", "右前纵梁", "右前纵梁", 430.0, 67.0, 37.0, 120.0),
    DetectionSkeletonPartConfig("zuoqianjianzhenzuo", "jianzhenzuo", "左前减震座", "左前减震座", 324.0, 135.0, 35.0, 35.0),
    DetectionSkeletonPartConfig("youqianjianzhenzuo", "jianzhenzuo", "右前减震座", "右前减震座", 402.0, 135.0, 35.0, 35.0),
    DetectionSkeletonPartConfig("shuixiangkuangjia", "shuixiangkuangjia", "水箱框架", "水箱框架", 330.0, 67.0, 100.0, 40.0),
    DetectionSkeletonPartConfig("zuodibianliang", "zuodibianliang", "左底边梁", "左底边梁", 165.0, 170.0, 58.0, 387.0),
    DetectionSkeletonPartConfig("zuochedingbianliang", "zuochedingbianliang", "左车顶边梁", "左车顶边梁", 296.0, 305.0, 24.0, 120.0),
    DetectionSkeletonPartConfig("zuoa", "zuoa", "左A柱", "左A柱", 220.0, 183.0, 90.0, 125.0),
    DetectionSkeletonPartConfig("zuoc", "zuoc", "左C柱", "左C柱", 220.0, 415.0, 90.0, 125.0),
    DetectionSkeletonPartConfig("zuob", "b", "左B柱", "左B柱", 205.0, 347.0, 95.0, 28.0),
    DetectionSkeletonPartConfig("zuod", "zuod", "左D柱", "左D柱", 225.0, 515.0, 70.0, 80.0),
    DetectionSkeletonPartConfig("houweiban", "houweiban", "后围板", "后围板", 290.0, 611.0, 180.0, 36.0),
    DetectionSkeletonPartConfig("houfangzhuangliang", "houfangzhuangliang", "后防撞梁", "后防撞梁", 290.0, 643.0, 180.0, 36.0),
    DetectionSkeletonPartConfig("zuohouzongliang", "zongliang", "左后纵梁", "左后纵梁", 293.0, 495.0, 37.0, 120.0),
    DetectionSkeletonPartConfig("youhouzongliang", "zongliang", "右后纵梁", "右后纵梁", 430.0, 495.0, 37.0, 120.0),
    DetectionSkeletonPartConfig("zuohoujianzhenzuo", "jianzhenzuo", "左后减震座", "左后减震座", 324.0, 501.0, 35.0, 35.0),
    DetectionSkeletonPartConfig("youhoujianzhenzuo", "jianzhenzuo", "右后减震座", "右后减震座", 402.0, 501.0, 35.0, 35.0),
    DetectionSkeletonPartConfig("beitaicao", "beitaicao", "备胎槽", "备胎槽", 340.0, 533.0, 80.0, 80.0),
    DetectionSkeletonPartConfig("youdibianliang", "youdibianliang", "右底边梁", "右底边梁", 538.0, 170.0, 58.0, 387.0),
    DetectionSkeletonPartConfig("youchedingbianliang", "youchedingbianliang", "右车顶边梁", "右车顶边梁", 439.0, 305.0, 24.0, 120.0),
    DetectionSkeletonPartConfig("youa", "youa", "右A柱", "右A柱", 449.0, 183.0, 90.0, 125.0),
    DetectionSkeletonPartConfig("youc", "youc", "右C柱", "右C柱", 449.0, 417.0, 90.0, 125.0),
    DetectionSkeletonPartConfig("youb", "b", "右B柱", "右B柱", 460.0, 347.0, 95.0, 28.0),
    DetectionSkeletonPartConfig("youd", "youd", "右D柱", "右D柱", 467.0, 515.0, 70.0, 80.0),
)

/** 骨架总览图：各部件按设计稿坐标绝对定位，统一按比例缩放 */
@Composable
fun DetectionSkeletonMap(
    items: List<SkeletonDetectionSubItem> = emptyList(),
    accidentList: List<SkeletonDetectionSection> = emptyList(),
    waterList: List<SkeletonDetectionSection> = emptyList(),
    fireList: List<SkeletonDetectionSection> = emptyList(),
    mapScale: Double = 0.0,
    modifier: Modifier = Modifier,
    selectedPartName: String = "",
    selectedPartScale: () -> Float = { 1f },
    /** 点击部件或检测点时回调部件名称 */
    onTapName: (String) -> Unit = {},
) {
    // Kept as a local so the width calculation below reads in the same unit as the hard-coded 720
    // height.
    val skeletonWidth = SKELETON_DESIGN_WIDTH

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 15.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // BoxWithConstraints exposes maxWidth, which resolveSkeletonScale uses as the fallback
        // when mapScale is not positive.
        BoxWithConstraints {
            // For example, with mapScale 0.0 and a maxWidth of 375dp the scale is 375 / 750 = 0.5,
            // so the canvas below becomes 375dp by 360dp.
            val scale = resolveSkeletonScale(mapScale, maxWidth.value)
            // clipToBounds keeps an enlarged selected part, and any point whose offset lands
            // outside the canvas, from drawing beyond the scaled 750 by 720 area.
            Box(
                modifier = Modifier
                    .width((skeletonWidth * scale).toFloat().dp)
                    .height((720.0 * scale).toFloat().dp)
                    .clipToBounds(),
            ) {
                // A blank selectedPartName selects nothing. Otherwise, every part whose status
                // name equals it after whitespace removal is treated as selected.
                skeletonParts.forEach { part ->
                    val isSelected =
                        selectedPartName.isNotBlank() &&
                            part.statusName.normalizeSkeletonName() ==
                            selectedPartName.normalizeSkeletonName()
                    // The selected part gets zIndex 1, so its scaled-up sprite paints over its
                    // neighbours. It still stays under the points, which use zIndex 2 and 3.
                    Box(
                        modifier = Modifier
                            .offset(
                                x = scaleSkeletonDp(part.left, scale),
                                y = scaleSkeletonDp(part.top, scale),
                            )
                            .size(
                                width = scaleSkeletonDp(part.width, scale),
                                height = scaleSkeletonDp(part.height, scale),
                            )
                            .zIndex(if (isSelected) 1f else 0f)
                            .graphicsLayer {
                                // The lambda is called inside the graphicsLayer block, so a
                                // changing scale read here only updates the layer instead of
                                // recomposing the map. Unselected parts always stay at 1f.
                                val v = if (isSelected) selectedPartScale() else 1f
                                scaleX = v
                                scaleY = v
                            }
                            .clickable { onTapName(part.clickName) },
                    ) {
                        // The sprite comes from two lookups. statusCode turns the matching item's
                        // status into 1 to 4, with 1 when no item matches. spriteResource then
                        // picks that variant for the part's sprite key.
                        Image(
                            painter = painterResource(
                                spriteResource(
                                    part.sprite,
                                    statusCode(part.statusName, items)
                                )
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(
                                width = scaleSkeletonDp(part.width, scale),
                                height = scaleSkeletonDp(part.height, scale),
                            ),
                            contentScale = ContentScale.FillBounds,
                        )
                    }
                }

                // The badge appears only when at least one of the three lists has "严重" as its
                // first section's status. It has the default zIndex and is placed after the parts,
                // so it covers unselected parts but sits under a selected one.
                if (showErrBadge(accidentList, waterList, fireList)) {
                    SkeletonErrBadge(
                        accidentList = accidentList,
                        waterList = waterList,
                        fireList = fireList,
                        scale = scale,
                        modifier = Modifier
                            .offset(x = scaleSkeletonDp(315.0, scale), y = scaleSkeletonDp(222.0, scale))
                            .width(scaleSkeletonDp(130.0, scale))
                            .height(scaleSkeletonDp(260.0, scale)),
                    )
                }

                // A point is drawn only for a part whose item is rated severe or minor and has
                // usable coordinates. See shouldShowPoint.
                val visibleParts = skeletonParts.filter { part -> shouldShowPoint(part.statusName, items) }
                // Partitioning and then emitting unselected before selected puts the selected
                // part's point last in composition order. The zIndex below also lifts it.
                val (selected, unselected) = visibleParts.partition { part ->
                    selectedPartName.isNotBlank() &&
                        part.statusName.normalizeSkeletonName() ==
                        selectedPartName.normalizeSkeletonName()
                }

                (unselected + selected).forEach { part ->
                    val rect = pointRect(part, items, scale)
                    // Both values sit above the part layers (0 and 1), so points are never hidden
                    // behind a sprite. Value 3 keeps the selected part's point above all other
                    // points.
                    val zIndex = if (selectedPartName.isNotBlank() &&
                        part.statusName.normalizeSkeletonName() ==
                        selectedPartName.normalizeSkeletonName()
                    ) {
                        3f
                    } else {
                        2f
                    }
                    // The part's origin is scaled by the map scale, and the rect offsets from
                    // pointRect are already in scaled dp, so the two are simply added. The point
                    // size, however, is used as dp without applying the map scale.
                    DetectionPointGif(
                        pointImage(part.statusName, items),
                        modifier = Modifier
                            .offset(
                                x = (part.left * scale + rect.left).toFloat().dp,
                                y = (part.top * scale + rect.top).toFloat().dp,
                            )
                            .size(width = rect.width.toFloat().dp, height = rect.height.toFloat().dp)
                            .zIndex(zIndex)
                            .clickable { onTapName(part.clickName) },
                    )
                }

            }
        }
    }
}

/**
 * Thin wrapper that stretches the GIF to the bounds given by the caller's modifier.
 */
@Composable
private fun DetectionPointGif(
    @DrawableRes resId: Int,
    modifier: Modifier = Modifier,
) {
    GifResourceImage(
        resId = resId,
        modifier = modifier,
        contentScale = ContentScale.FillBounds,
    )
}

/**
 * Stacks one icon-and-label entry for each severe list, in the fixed order accident, water, fire,
 * centred inside the bounds set by the caller.
 */
@Composable
private fun SkeletonErrBadge(
    accidentList: List<SkeletonDetectionSection>,
    waterList: List<SkeletonDetectionSection>,
    fireList: List<SkeletonDetectionSection>,
    scale: Double,
    modifier: Modifier = Modifier,
) {
    // The count is computed once and passed to every entry, so all entries share one size. A
    // single entry is drawn large, while two or three are drawn smaller to fit the 260-unit-high
    // badge.
    val count = errCount(accidentList, waterList, fireList)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (isSevere(accidentList)) {
            SkeletonErrItem(R.drawable.car_accident2, "事故车", count = count, scale = scale)
        }
        if (isSevere(waterList)) {
            SkeletonErrItem(R.drawable.car_water2, "泡水车", count = count, scale = scale)
        }
        if (isSevere(fireList)) {
            SkeletonErrItem(R.drawable.car_fire2, "火烧车", count = count, scale = scale)
        }
    }
}

@Composable
private fun SkeletonErrItem(
    @DrawableRes icon: Int,
    text: String,
    count: Int,
    scale: Double,
) {
    // The top padding, icon size and label margin are all design values multiplied by the map
    // scale. The font size instead goes through the display service's font sizing.
    Column(
        modifier = Modifier.padding(top = scaleSkeletonDp(10.0, scale)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(scaleSkeletonDp(errIconSize(count), scale)),
            contentScale = ContentScale.FillBounds,
        )
        // For example, with count 1 the label gets an 8-unit top margin and a base size of 13.
        // With count 2 it gets 5 units and a base size of 11.
        Text(
            text = text,
            modifier = Modifier.padding(top = scaleSkeletonDp(errTextTopMargin(count), scale)),
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(errTextSize(count)).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Removes every whitespace character anywhere in the string and treats null as empty, so "左 前纵梁"
 * and "左前纵梁" compare equal.
 */
private fun String?.normalizeSkeletonName(): String = orEmpty().replace("\\s+".toRegex(), "")

/** 状态文字转状态码：2 正常，3 严重，4 轻微，其余为 1 */
private fun skeletonStatusToCode(status: String?): Int = when (status?.trim().orEmpty()) {
    "正常", "无异常", "2" -> 2
    "严重", "3" -> 3
    "轻微", "4" -> 4
    else -> 1
}

/**
 * When no item matches, the status is null, which maps to code 1 and therefore to the part's
 * "unknown" sprite.
 */
private fun statusCode(name: String, items: List<SkeletonDetectionSubItem>): Int =
    skeletonStatusToCode(findExactItem(name, items)?.status)

/**
 * Lookup shared by the sprite, point, image and position code, so all four agree on which item
 * belongs to a part.
 */
private fun findExactItem(
    name: String,
    items: List<SkeletonDetectionSubItem>,
): SkeletonDetectionSubItem? {
    val normalizedName = name.normalizeSkeletonName()
    // If several items normalise to the same name, only the first one in the list is used.
    return items.firstOrNull { item -> item.name.normalizeSkeletonName() == normalizedName }
}

/**
 * Minor (code 4) uses point1, and every other code uses point2. Since points are shown only for
 * codes 3 and 4, point2 effectively marks severe items.
 */
private fun pointImage(
    name: String,
    items: List<SkeletonDetectionSubItem>,
): Int = if (skeletonStatusToCode(findExactItem(name, items)?.status) == 4) {
    R.drawable.point1
} else {
    R.drawable.point2
}

private fun shouldShowPoint(
    name: String,
    items: List<SkeletonDetectionSubItem>,
): Boolean {
    // A part with no matching item never shows a point.
    val item = findExactItem(name, items) ?: return false
    val status = skeletonStatusToCode(item.status)
    // Items that are normal, unknown or unparsable (codes 1 and 2) get no point.
    if (status != 3 && status != 4) return false
    // The point is hidden only when x and y are both exactly -100.0. One of them alone at that
    // value still shows the point.
    return item.x != -100.0 || item.y != -100.0
}

/**
 * Converts an item's x and y, given in the units of the skeletonWh width for the part, into dp
 * offsets inside the scaled part box. For 左前纵梁 at scale 0.5: scaledWidth is 18.5, imageToSvgScale
 * is 45 / 18.5 ≈ 2.432, pointOffset ≈ 3.083 and half is 20 / 4 = 5. With x = 22.5, left ≈ (22.5 −
 * 3.083) / 2.432 − 5 ≈ 2.98.
 */
private fun pointRect(
    part: DetectionSkeletonPartConfig,
    items: List<SkeletonDetectionSubItem>,
    scale: Double,
): SkeletonPointRect {
    // Returns a default-constructed rect when no item matches.
    val item = findExactItem(part.statusName, items)
        ?: return SkeletonPointRect()
    val wh = skeletonWh(part.statusName)
    val scaledWidth = part.width * scale
    // Guards the division below against a zero or negative width, for example a map scale of 0 or
    // a non-positive design width.
    if (scaledWidth <= 0.0 || wh.width <= 0.0) {
        return SkeletonPointRect()
    }
    val imageToSvgScale = wh.width / scaledWidth
    if (imageToSvgScale <= 0.0) {
        return SkeletonPointRect()
    }
    val pointOffset = 7.5 / imageToSvgScale
    val pointSize = skeletonPointSize(part.statusName)
    val half = pointSize / 4.0
    return SkeletonPointRect(
        left = (item.x - pointOffset) / imageToSvgScale - half,
        top = (item.y - pointOffset) / imageToSvgScale - half,
        width = pointSize,
        height = pointSize,
    )
}

/**
 * Parts whose name contains 灯框架 or 减震座, or equals 备胎槽, get an 18-unit point. All others get 20.
 * The name is compared after whitespace removal.
 */
private fun skeletonPointSize(name: String): Double {
    val normalizedName = name.normalizeSkeletonName()
    return if (normalizedName.contains("灯框架") || normalizedName.contains("减震座") || normalizedName == "备胎槽") {
        18.0
    } else {
        20.0
    }
}

/**
 * The width of each pair is the reference width for item coordinates in pointRect. Any name not
 * listed, after whitespace removal, falls back to 150 by 150.
 */
private fun skeletonWh(raw: String): SkeletonPartWH = when (raw.normalizeSkeletonName()) {
    "前防撞梁", "后防撞梁" -> SkeletonPartWH(150.0, 30.0)
    "左前纵梁", "左后纵梁", "右前纵梁", "右后纵梁" -> SkeletonPartWH(45.0, 150.0)
    "左前减震座", "右前减震座", "左后减震座", "右后减震座" -> SkeletonPartWH(150.0, 150.0)
    "水箱框架" -> SkeletonPartWH(150.0, 60.0)
    "左底边梁", "右底边梁" -> SkeletonPartWH(30.0, 200.0)
    "左A柱" -> SkeletonPartWH(107.69999999999999, 150.0)
    "左C柱" -> SkeletonPartWH(107.69999999999999, 150.0)
    "左B柱" -> SkeletonPartWH(150.0, 45.0)
    "左D柱" -> SkeletonPartWH(130.95, 150.0)
    "左车顶边梁", "右车顶边梁" -> SkeletonPartWH(30.0, 150.0)
    "右A柱" -> SkeletonPartWH(107.69999999999999, 150.0)
    "右C柱" -> SkeletonPartWH(107.69999999999999, 150.0)
    "右B柱" -> SkeletonPartWH(150.0, 45.0)
    "右D柱" -> SkeletonPartWH(130.95, 150.0)
    "后围板" -> SkeletonPartWH(150.0, 30.0)
    "备胎槽" -> SkeletonPartWH(150.0, 150.0)
    "防火墙" -> SkeletonPartWH(150.0, 30.0)
    else -> SkeletonPartWH(150.0, 150.0)
}

/**
 * Only the first section of a list decides, and an empty list counts as not severe. The status is
 * compared as-is, without the trimming and number codes that skeletonStatusToCode accepts.
 */
private fun isSevere(list: List<SkeletonDetectionSection>): Boolean =
    list.firstOrNull()?.status == "严重"

/**
 * Ranges from 0 to 3, one for each of the three lists whose first section is severe.
 */
private fun errCount(
    accidentList: List<SkeletonDetectionSection>,
    waterList: List<SkeletonDetectionSection>,
    fireList: List<SkeletonDetectionSection>,
): Int = listOf(accidentList, waterList, fireList).count { isSevere(it) }

/**
 * Shares errCount with the badge sizing, so the badge is shown exactly when at least one entry
 * will be drawn in it.
 */
private fun showErrBadge(
    accidentList: List<SkeletonDetectionSection>,
    waterList: List<SkeletonDetectionSection>,
    fireList: List<SkeletonDetectionSection>,
): Boolean = errCount(accidentList, waterList, fireList) > 0

/**
 * Maps a sprite key to its four drawables. A key not listed here gives skeleton_ex whatever the
 * status, and pickSpriteResource is not called.
 */
private fun spriteResource(sprite: String, code: Int): Int = when (sprite) {
    "zuodibianliang" -> pickSpriteResource(
        code, R.drawable.zuodibianliang1, R.drawable.zuodibianliang2,
        R.drawable.zuodibianliang3, R.drawable.zuodibianliang4
    )
    "jianzhenzuo" -> pickSpriteResource(
        code, R.drawable.jianzhenzuo1, R.drawable.jianzhenzuo2,
        R.drawable.jianzhenzuo3, R.drawable.jianzhenzuo4
    )
    "qianfangzhuangliang" -> pickSpriteResource(
        code, R.drawable.qianfangzhuangliang1, R.drawable.qianfangzhuangliang2,
        R.drawable.qianfangzhuangliang3, R.drawable.qianfangzhuangliang4
    )
    "houfangzhuangliang" -> pickSpriteResource(
        code, R.drawable.houfangzhuangliang1, R.drawable.houfangzhuangliang2,
        R.drawable.houfangzhuangliang3, R.drawable.houfangzhuangliang4
    )
    "shuixiangkuangjia" -> pickSpriteResource(
        code, R.drawable.shuixiangkuangjia1, R.drawable.shuixiangkuangjia2,
        R.drawable.shuixiangkuangjia3, R.drawable.shuixiangkuangjia4
    )
    "youchedingbianliang" -> pickSpriteResource(
        code, R.drawable.youchedingbianliang1, R.drawable.youchedingbianliang2,
        R.drawable.youchedingbianliang3, R.drawable.youchedingbianliang4
    )
    "b" -> pickSpriteResource(code, R.drawable.b1, R.drawable.b2, R.drawable.b3, R.drawable.b4)
    "youa" -> pickSpriteResource(code, R.drawable.youa1, R.drawable.youa2, R.drawable.youa3, R.drawable.youa4)
    "youc" -> pickSpriteResource(code, R.drawable.youc1, R.drawable.youc2, R.drawable.youc3, R.drawable.youc4)
    "youd" -> pickSpriteResource(code, R.drawable.youd1, R.drawable.youd2, R.drawable.youd3, R.drawable.youd4)
    "zuoa" -> pickSpriteResource(code, R.drawable.zuoa1, R.drawable.zuoa2, R.drawable.zuoa3, R.drawable.zuoa4)
    "zuoc" -> pickSpriteResource(code, R.drawable.zuoc1, R.drawable.zuoc2, R.drawable.zuoc3, R.drawable.zuoc4)
    "zuod" -> pickSpriteResource(code, R.drawable.zuod1, R.drawable.zuod2, R.drawable.zuod3, R.drawable.zuod4)
    "zongliang" -> pickSpriteResource(
        code, R.drawable.zongliang1, R.drawable.zongliang2, R.drawable.zongliang3,
        R.drawable.zongliang4
    )
    "youdibianliang" -> pickSpriteResource(
        code, R.drawable.youdibianliang1, R.drawable.youdibianliang2,
        R.drawable.youdibianliang3, R.drawable.youdibianliang4
    )
    "beitaicao" -> pickSpriteResource(
        code, R.drawable.beitaicao1, R.drawable.beitaicao2, R.drawable.beitaicao3,
        R.drawable.beitaicao4
    )
    "fanghuoqiang" -> pickSpriteResource(
        code, R.drawable.fanghuoqiang1, R.drawable.fanghuoqiang2,
        R.drawable.fanghuoqiang3, R.drawable.fanghuoqiang4
    )
    "houweiban" -> pickSpriteResource(
        code, R.drawable.houweiban1, R.drawable.houweiban2, R.drawable.houweiban3,
        R.drawable.houweiban4
    )
    "zuochedingbianliang" -> pickSpriteResource(
        code, R.drawable.zuochedingbianliang1, R.drawable.zuochedingbianliang2,
        R.drawable.zuochedingbianliang3, R.drawable.zuochedingbianliang4
    )
    else -> R.drawable.skeleton_ex
}

/** 按状态码选取对应的部件贴图 */
private fun pickSpriteResource(code: Int, unknown: Int, normal: Int, severe: Int, minor: Int): Int = when (code) {
    // The arguments are passed as suffixes 1, 2, 3, 4, so code 2 gives the "2" drawable, 3 gives
    // "3", 4 gives "4", and any other code, including 1, gives the "1" drawable.
    2 -> normal
    3 -> severe
    4 -> minor
    else -> unknown
}

/**
 * For example, a design value of 315 at scale 0.5 becomes 157.5dp. The Double result is narrowed
 * to Float before conversion.
 */
private fun scaleSkeletonDp(value: Double, scale: Double): Dp = (value * scale).toFloat().dp

/**
 * A lone badge entry gets a 70-unit icon. Two or three entries shrink it to 45 units.
 */
private fun errIconSize(count: Int): Double = if (count == 1) 70.0 else 45.0

private fun errTextSize(count: Int): Float = if (count == 1) 13f else 11f

private fun errTextTopMargin(count: Int): Double = if (count == 1) 8.0 else 5.0

/**
 * An explicit positive mapScale always wins over the measured width.
 */
private fun resolveSkeletonScale(mapScale: Double, containerWidth: Float): Double = when {
    mapScale > 0.0 -> mapScale
    // For example, a 600dp container gives 600 / 750 = 0.8. A zero width, as an unmeasured
    // container might report, falls through to the fixed 0.5.
    containerWidth > 0f -> containerWidth / SKELETON_DESIGN_WIDTH
    else -> 0.5
}
