/*
 * Builds one fixed poster preset, a price-tag display board, as nested maps of nodes, plus a small
 * Compose page that previews its name and size. ZHANPAI_7 puts together a root document of 750 by
 * 1060 rpx from private builder functions. Each builder returns a node map made by posterNode,
 * which keeps only the fields that are set. Text and some display values hold {{...}}
 * placeholders, such as car.* and configs[i].*, which stay as literal strings in this code for the
 * poster renderer's data to fill. The preview page reads only the preset's name and design
 * dimensions.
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
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * Stored under "key" in the template data map.
 */
private const val ZHANPAI_7_KEY = "zhanpai_7"

/**
 * Used three times: as the preset's first argument, as the "name" data entry and as the preview
 * title, so a rename here reaches all three.
 */
private const val ZHANPAI_7_NAME = "价签展牌"

private const val ZHANPAI_7_CATEGORY = "pricetag"

/**
 * Every config cell uses this check icon, so the four rows of three give twelve image nodes
 * pointing at it.
 */
private const val ZHANPAI_7_CHECK_ICON = "https://download.poster-assets.example/poster/puzzle/bg/toggle.png"

/**
 * The id 6 and the 750 by 1060 size each appear more than once: as positional arguments, in
 * PosterTemplateSize, in the "id" entry and in the root css as rpx strings. Resizing or
 * renumbering the preset means changing every copy. The first view is a full-canvas background
 * image at zIndex 0, and every later node is positioned fixed on top of it.
 */
val ZHANPAI_7 = PosterPresetTemplate(
    ZHANPAI_7_NAME,
    6,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1060),
        mapOf(
            "key" to ZHANPAI_7_KEY,
            "category" to ZHANPAI_7_CATEGORY,
            "id" to 6,
            "name" to ZHANPAI_7_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1060rpx"
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://download.poster-assets.example/poster/puzzle/bg/bg56.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to 0,
                            "background" to "#FFFFFF"
                        )
                    ),
                    zhanpai7TitleBlock(),
                    zhanpai7FixedText(
                        text = "{{car.newPrice}}",
                        top = "270rpx",
                        left = "70rpx",
                        fontSize = "28rpx",
                        color = "#000000",
                        fontWeight = "bold",
                        verticalAlign = "bottom"
                    ),
                    zhanpai7FixedText(
                        text = "{{car.priceLabel}}",
                        top = "350rpx",
                        left = "70rpx",
                        fontSize = "38rpx",
                        color = "#000000",
                        width = "200rpx",
                        fontWeight = "bold",
                        verticalAlign = "bottom"
                    ),
                    zhanpai7ShoufuPriceBlock(),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "100%",
                            "position" to "fixed",
                            "left" to "70rpx",
                            "top" to "580rpx"
                        ),
                        views = listOf(
                            zhanpai7InfoLine("首次上牌：", "{{car.licenceDateNoSuffix}}上牌"),
                            zhanpai7InfoLine("表显里程：", "{{car.mileage}}"),
                            zhanpai7InfoLine("排量变速：", "{{car.gearbox}}"),
                            zhanpai7InfoLine("排放标准：", "{{car.huanbaobiaozhun}}"),
                            zhanpai7InfoLine("长*宽*高：", "{{car.changkuangao}}")
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "65rpx",
                            "top" to "910rpx"
                        ),
                        views = listOf(
                            zhanpai7ConfigRow(listOf(0, 1, 2)),
                            zhanpai7ConfigRow(listOf(3, 4, 5)),
                            zhanpai7ConfigRow(listOf(6, 7, 8)),
                            zhanpai7ConfigRow(listOf(9, 10, 11))
                        )
                    )
                )
            )
        )
    ),
    true,
    true,
    true,
    false
)

/**
 * Preview screen that centres the preset's name and its design width and height on a white
 * background.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai7Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = ZHANPAI_7_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
            )
            // The dimensions come from the preset object's properties, not from the literals in
            // this file.
            Text(
                text = "${ZHANPAI_7.designWidth} x ${ZHANPAI_7.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * Brand line above model line, both clamped to one line at 620rpx wide. At left 80rpx that width
 * ends at 700rpx, inside the 750rpx canvas.
 */
private fun zhanpai7TitleBlock(): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "position" to "fixed",
        "width" to "100%",
        "height" to "100rpx",
        "left" to "80rpx",
        "top" to "60rpx"
    ),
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
                "lineClamp" to 1
            )
        ),
        posterNode(
            type = "text",
            text = "{{car.chexing}}",
            css = posterCss(
                "width" to "620rpx",
                "fontSize" to "30rpx",
                "color" to "#000000",
                "fontWeight" to "bold",
                "lineClamp" to 1
            )
        )
    )
)

/**
 * Makes a fixed-position text node. The three optional properties are added only when they are
 * non-null, so an unset property becomes a missing key rather than a null value. For example, the
 * newPrice call passes no width, so its css holds eight keys: the six base ones, then fontWeight
 * and verticalAlign.
 */
private fun zhanpai7FixedText(
    text: String,
    top: String,
    left: String,
    fontSize: String,
    color: String,
    width: String? = null,
    fontWeight: String? = null,
    verticalAlign: String? = null
): Map<String, Any?> {
    // The map is mutable so the optional keys can be appended after the base keys. The linked map
    // keeps that insertion order.
    val css = linkedMapOf<String, Any?>(
        "position" to "fixed",
        "top" to top,
        "left" to left,
        "display" to "inline-block",
        "fontSize" to fontSize,
        "color" to color
    )
    if (width != null) css["width"] = width
    if (fontWeight != null) css["fontWeight"] = fontWeight
    if (verticalAlign != null) css["verticalAlign"] = verticalAlign
    return posterNode(type = "text", text = text, css = css)
}

/**
 * The down-payment figure is centred across the full width by textAlign on a 100% wide wrapper.
 * Its inline-block box is 152rpx tall, which matches the value's lineHeight. The "万" unit's
 * display is itself a placeholder, so the data can hide the unit while the number stays.
 */
private fun zhanpai7ShoufuPriceBlock(): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "100%",
        "position" to "fixed",
        "top" to "310rpx"
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss(
                "textAlign" to "center"
            ),
            views = listOf(
                posterNode(
                    type = "view",
                    css = posterCss(
                        "display" to "inline-block",
                        "height" to "152rpx"
                    ),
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
                                "verticalAlign" to "bottom"
                            )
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
                                "verticalAlign" to "bottom"
                            )
                        )
                    )
                )
            )
        )
    )
)

/**
 * One label and value row, 45rpx tall. The label is a fixed 145rpx wide in grey, so all values
 * start in the same column. The five rows placed from top 580rpx take 225rpx and end near 805rpx.
 */
private fun zhanpai7InfoLine(label: String, value: String): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "height" to "45rpx"
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss(
                "width" to "100%",
                "display" to "inline-block",
                "marginBottom" to "8rpx"
            ),
            views = listOf(
                posterNode(
                    type = "text",
                    text = label,
                    css = posterCss(
                        "display" to "inline-block",
                        "width" to "145rpx",
                        "fontSize" to "26rpx",
                        "color" to "#a9a9a9"
                    )
                ),
                posterNode(
                    type = "text",
                    text = value,
                    css = posterCss(
                        "display" to "inline-block",
                        "fontSize" to "26rpx",
                        "color" to "#000000"
                    )
                )
            )
        )
    )
)

/**
 * A row of three config cells at 210rpx each, so 630rpx in total. Starting at left 65rpx, a row
 * ends at 695rpx. The four 28rpx rows starting at 910rpx end at 1022rpx, inside the 1060rpx
 * canvas.
 */
private fun zhanpai7ConfigRow(indexes: List<Int>): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "height" to "28rpx",
        "boxSizing" to "border-box"
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss(
                "display" to "inline-block"
            ),
            views = indexes.map { zhanpai7ConfigCell(it) }
        )
    )
)

/**
 * The index is written into the placeholder strings. Index 4 gives "{{configs[4].name}}" and
 * "{{configs[4].iconDisplay}}", so each cell shows the config entry at that position. Icon 20rpx
 * plus margin 6rpx plus text 180rpx comes to 206rpx, which fits the 210rpx cell.
 */
private fun zhanpai7ConfigCell(index: Int): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "210rpx",
        "height" to "28rpx",
        "boxSizing" to "border-box",
        "display" to "inline-block",
        "verticalAlign" to "top"
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = ZHANPAI_7_CHECK_ICON,
            css = posterCss(
                "boxSizing" to "border-box",
                "display" to "{{configs[$index].iconDisplay}}",
                "width" to "20rpx",
                "height" to "20rpx",
                "marginTop" to "4rpx",
                "verticalAlign" to "top"
            )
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
                "width" to "180rpx",
                "height" to "24rpx"
            )
        )
    )
)

/**
 * Root wrapper. Unlike posterNode, it always writes both "css" and "views", even when they are
 * empty.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> = mapOf("css" to css, "views" to views)

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // The linked map keeps the key order type, src, text, css, views for every node.
    val node = linkedMapOf<String, Any?>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    // Leaf text and image nodes end up with no "views" key at all, and a view given no css has no
    // "css" key.
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * The pairs are spread into an insertion-ordered map. If a key repeats, the later value replaces
 * the earlier one but the key keeps its first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
