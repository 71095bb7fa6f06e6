/*
 * Builds one fixed preset poster template as data and a small Compose page that previews its name
 * and size. ZHANPAI_9 nests a document of plain maps: each node may hold type, src, text, css and
 * views keys, and views hold further nodes. The private helpers near the end of the file create
 * those nodes in a fixed key order. The section builders in between build the title, price, info,
 * config and QR sections. Strings wrapped in {{...}} are kept here as literal text and are not
 * filled in by any code in this file.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.zhanpai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * The size 750 by 1060 appears in PosterTemplateSize, in the root css (as rpx) and in the
 * full-page background image, so a size change must touch all three. The "id" entry repeats the 8
 * that is passed positionally. The config area asks for four rows of three indexes, which covers
 * configs[0] through configs[11]. The background image has zIndex 0 and comes first in views,
 * while every other section follows it in the list.
 */
val ZHANPAI_9 = PosterPresetTemplate(
    ZHANPAI_9_NAME,
    8,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1060),
        mapOf(
            "key" to ZHANPAI_9_KEY,
            "category" to ZHANPAI_9_CATEGORY,
            "id" to 8,
            "name" to ZHANPAI_9_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1060rpx"),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://download.valrorio.cn/poster/puzzle/bg/bg56.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to 0,
                            "background" to "#FFFFFF",
                        ),
                    ),
                    zhanpai9TitleBlock(),
                    zhanpai9FixedText("{{car.newPrice}}", top = "270rpx", left = "70rpx", fontSize = "28rpx", color = "#000000", fontWeight = "bold", verticalAlign = "bottom"),
                    zhanpai9FixedText("{{car.priceLabel}}", top = "350rpx", left = "70rpx", fontSize = "38rpx", color = "#000000", width = "200rpx", fontWeight = "bold", verticalAlign = "bottom"),
                    zhanpai9ShoufuPriceBlock(),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "100%", "position" to "fixed", "left" to "70rpx", "top" to "580rpx"),
                        views = listOf(
                            zhanpai9InfoLine("首次上牌：", "{{car.licenceDateNoSuffix}}上牌", labelBold = true),
                            zhanpai9InfoLine("表显里程：", "{{car.mileage}}"),
                            zhanpai9InfoLine("排量变速：", "{{car.gearbox}}"),
                            zhanpai9InfoLine("排放标准：", "{{car.huanbaobiaozhun}}"),
                            zhanpai9InfoLine("长*宽*高：", "{{car.changkuangao}}"),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("position" to "fixed", "left" to "65rpx", "top" to "910rpx"),
                        views = listOf(
                            zhanpai9ConfigRow(listOf(0, 1, 2)),
                            zhanpai9ConfigRow(listOf(3, 4, 5)),
                            zhanpai9ConfigRow(listOf(6, 7, 8)),
                            zhanpai9ConfigRow(listOf(9, 10, 11)),
                        ),
                    ),
                    zhanpai9QrBlock(),
                    zhanpai9QrTip(),
                ),
            ),
        ),
    ),
    true,
    true,
    true,
)

/**
 * Only the template's name and size are shown as two centered lines of text on a white background;
 * the poster tree itself is not drawn here.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai9Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The font size goes through getDisplayService().getFontSize before it becomes sp, so
            // 16f is a base value that the service may scale.
            Text(
                text = ZHANPAI_9_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // The size line is read from the template's designWidth and designHeight properties
            // instead of the literals used above, so it follows whatever the template object
            // reports.
            Text(
                text = "${ZHANPAI_9.designWidth} x ${ZHANPAI_9.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Two text lines are stacked in a fixed box at left 80rpx and top 60rpx. Each line is 620rpx wide
 * with lineClamp 1, so long values are held to one line. The first line uses 60rpx type on an
 * 80rpx line height, and the second uses 30rpx type.
 */
private fun zhanpai9TitleBlock(): Map<String, Any?> =
    posterNode(
        type = "view",
        css = posterCss("position" to "fixed", "width" to "100%", "height" to "100rpx", "left" to "80rpx", "top" to "60rpx"),
        views = listOf(
            posterNode(
                type = "text",
                text = "{{car.pinpai}}",
                css = posterCss(
                    "width" to "620rpx",
                    "fontSize" to "60rpx",
                    "lineHeight" to "80rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 1,
                ),
            ),
            posterNode(
                type = "text",
                text = "{{car.chexing}}",
                css = posterCss(
                    "width" to "620rpx",
                    "fontSize" to "30rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 1,
                ),
            ),
        ),
    )

/**
 * The six required css keys are always written, in order: position, top, left, display, fontSize
 * and color. A null optional argument leaves its key out of the map instead of storing null. For
 * example, the priceLabel call gets width 200rpx ahead of fontWeight and verticalAlign, and the
 * newPrice call has no width key at all.
 */
private fun zhanpai9FixedText(
    text: String,
    top: String,
    left: String,
    fontSize: String,
    color: String,
    width: String? = null,
    fontWeight: String? = null,
    verticalAlign: String? = null,
): Map<String, Any?> =
    posterNode(
        type = "text",
        text = text,
        css = linkedMapOf<String, Any>(
            "position" to "fixed",
            "top" to top,
            "left" to left,
            "display" to "inline-block",
            "fontSize" to fontSize,
            "color" to color,
        ).apply {
            // These puts run in this order, so any optional keys that are present always follow
            // the six required keys as width, fontWeight, verticalAlign.
            width?.let { put("width", it) }
            fontWeight?.let { put("fontWeight", it) }
            verticalAlign?.let { put("verticalAlign", it) }
        },
    )

/**
 * A full-width fixed row at top 310rpx sets textAlign center, which centers the inline-block box
 * inside it. That box is 152rpx tall, the same as the value text's lineHeight, so the 150rpx
 * number fills it. The unit text's display is itself a {{car.posterPriceWanDisplay}} placeholder,
 * so the data decides whether it shows. Both texts use verticalAlign bottom, so the smaller unit
 * text lines up with the bottom of the large number.
 */
private fun zhanpai9ShoufuPriceBlock(): Map<String, Any?> =
    posterNode(
        type = "view",
        css = posterCss("width" to "100%", "position" to "fixed", "top" to "310rpx"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("textAlign" to "center"),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss("display" to "inline-block", "height" to "152rpx"),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.posterPriceShoufuValue}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "fontSize" to "150rpx",
                                    "lineHeight" to "152rpx",
                                    "color" to "#C40000",
                                    "fontWeight" to "bold",
                                    "verticalAlign" to "bottom",
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "万",
                                css = posterCss(
                                    "display" to "{{car.posterPriceWanDisplay}}",
                                    "width" to "70rpx",
                                    "fontSize" to "38rpx",
                                    "lineHeight" to "55rpx",
                                    "color" to "#000000",
                                    "fontWeight" to "bold",
                                    "marginLeft" to "20rpx",
                                    "verticalAlign" to "bottom",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )

/**
 * Each label has a fixed width of 145rpx, so the value texts after it start at the same x in every
 * row. Each row declares a height of 45rpx, so the five rows under the block at top 580rpx declare
 * 5 × 45 = 225rpx in total.
 */
private fun zhanpai9InfoLine(label: String, value: String, labelBold: Boolean = false): Map<String, Any?> =
    posterNode(
        type = "view",
        css = posterCss("height" to "45rpx"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("width" to "100%", "display" to "inline-block", "marginBottom" to "8rpx"),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = label,
                        css = linkedMapOf<String, Any>(
                            "display" to "inline-block",
                            "width" to "145rpx",
                            "fontSize" to "26rpx",
                            "color" to "#a9a9a9",
                        ).apply {
                            // Only the first info line (the licence date) passes labelBold = true,
                            // so the other labels carry no fontWeight key.
                            if (labelBold) put("fontWeight", "bold")
                        },
                    ),
                    posterNode(
                        type = "text",
                        text = value,
                        css = posterCss("display" to "inline-block", "fontSize" to "26rpx", "color" to "#000000"),
                    ),
                ),
            ),
        ),
    )

/**
 * Each cell is 210rpx wide, so a row of three cells takes 630rpx. Passing a longer list would
 * widen the row with no wrap set in this css.
 */
private fun zhanpai9ConfigRow(indexes: List<Int>): Map<String, Any?> =
    posterNode(
        type = "view",
        css = posterCss("height" to "28rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map { zhanpai9ConfigCell(it) },
            ),
        ),
    )

/**
 * The index is put into the placeholder strings when the tree is built. For example, index 4 gives
 * "{{configs[4].name}}" and "{{configs[4].iconDisplay}}". The icon takes 4rpx of top margin plus
 * 20rpx of height, which is 24rpx, and the text is also 24rpx high, so both fit inside the 28rpx
 * cell.
 */
private fun zhanpai9ConfigCell(index: Int): Map<String, Any?> =
    posterNode(
        type = "view",
        css = posterCss("width" to "210rpx", "height" to "28rpx", "boxSizing" to "border-box", "display" to "inline-block", "verticalAlign" to "top"),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_9_CHECK_ICON,
                css = posterCss(
                    "boxSizing" to "border-box",
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "20rpx",
                    "height" to "20rpx",
                    "marginTop" to "4rpx",
                    "verticalAlign" to "top",
                ),
            ),
            posterNode(
                type = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "boxSizing" to "border-box",
                    "fontSize" to "20rpx",
                    "color" to "#000000",
                    "marginLeft" to "6rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top",
                    "lineClamp" to 1,
                    "height" to "24rpx",
                ),
            ),
        ),
    )

/**
 * The image source is the {{qr.url}} placeholder, drawn as a 150 by 150 rpx image. Its wrapper is
 * placed at left 530rpx and top 610rpx.
 */
private fun zhanpai9QrBlock(): Map<String, Any?> =
    posterNode(
        css = posterCss(
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "610rpx",
            "left" to "530rpx",
            "display" to "",
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = "{{qr.url}}",
                css = posterCss("width" to "150rpx", "height" to "150rpx"),
            ),
        ),
    )

/**
 * With the QR image at top 610rpx and 150rpx tall, it ends at 760rpx. The tip at top 770rpx
 * therefore sits 10rpx below the image, and its text is aligned right.
 */
private fun zhanpai9QrTip(): Map<String, Any?> =
    posterNode(
        type = "text",
        text = "扫码查看车辆详情",
        css = posterCss(
            "color" to "#000000",
            "fontSize" to "18rpx",
            "textAlign" to "right",
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "770rpx",
            "right" to "74rpx",
            "display" to "",
        ),
    )

/**
 * Unlike posterNode, this always writes both the css and views keys, even when they are empty.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> =
    mapOf("css" to css, "views" to views)

// Only set fields are written; empty css and views are left out.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // A LinkedHashMap keeps the keys in the fixed order type, src, text, css, views no matter
    // which fields are given.
    val node = LinkedHashMap<String, Any?>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * The pairs go into a LinkedHashMap in argument order. If a key is repeated, the later value wins
 * but the key keeps the position where it first appeared. The values are typed Any, so no css
 * value can be null.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any?> =
    linkedMapOf(*values)

/**
 * The key and the category go only into the template's data map.
 */
private const val ZHANPAI_9_KEY = "zhanpai_9"
/**
 * The name is used both as the template's name and as the title line on the preview page.
 */
private const val ZHANPAI_9_NAME = "价签展牌"
private const val ZHANPAI_9_CATEGORY = "pricetag"
/**
 * Every config cell's check image uses this same source, and only its display value changes per
 * index.
 */
private const val ZHANPAI_9_CHECK_ICON = "https://download.valrorio.cn/poster/puzzle/bg/toggle.png"
