/*
 * Builds one preset poster template as a tree of plain maps, and adds a small Compose page that
 * previews its name and size. ZHANPAI_3 calls zhanpai3PosterDocument once when it is initialized.
 * That function assembles the node tree through the zhanpai3 helpers (info blocks, price lines,
 * config rows and cells), and every helper ends in posterNode and posterCss. Most nodes sit at
 * fixed top/left positions in rpx on a 750 by 1060 canvas. Text and image sources hold
 * double-brace placeholders as literal strings, and nothing in this file substitutes them.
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
 * The key and category are stored only in the template data map; the name also heads the preview
 * page.
 */
private const val ZHANPAI_3_KEY = "zhanpai_3"
private const val ZHANPAI_3_CATEGORY = "pricetag"
private const val ZHANPAI_3_NAME = "\u4ef7\u7b7e\u5c55\u724c"
/**
 * Every config cell uses this same icon image, and each cell's own configs[index].iconDisplay
 * placeholder decides whether it is shown.
 */
private const val ZHANPAI_3_CHECK_ICON = "https://cdn.poster-assets.example/poster/puzzle/bg/toggle.png"

/**
 * The size 750 by 1060 appears here, in PosterTemplateSize, and again as the root css width and
 * height in rpx, so all three must change together. The whole poster tree is built eagerly when
 * this property is initialized.
 */
val ZHANPAI_3: PosterPresetTemplate = PosterPresetTemplate(
    ZHANPAI_3_NAME,
    2,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1060),
        mapOf(
            "key" to ZHANPAI_3_KEY,
            "category" to ZHANPAI_3_CATEGORY,
            "id" to 2,
            "name" to ZHANPAI_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to false,
            "poster" to zhanpai3PosterDocument()
        )
    ),
    false,
    true,
    true,
    false
)

@Composable
fun ShopShareCarPostersZhanpaiZhanpai3Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The preview draws only the template name and its design size, centred on a white background.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = ZHANPAI_3_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            Text(
                text = "${ZHANPAI_3.designWidth} x ${ZHANPAI_3.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Layering relies on zIndex: the white background is 0, the photo, QR and info text are 2, and the
 * red store header bar (top 0, height 100rpx) is 3. The left column is 28rpx from the edge and
 * 480rpx wide, holding the photo, brand, price and price lines. The right column starts at
 * 540–545rpx and holds the QR and the info blocks.
 */
private fun zhanpai3PosterDocument(): Map<String, Any?> {
    return posterDocument(
        css = posterCss("width" to "750rpx", "height" to "1060rpx", "background" to "#FFFFFF"),
        views = listOf(
            posterNode("view", css = posterCss("width" to "750rpx", "height" to "1060rpx", "position" to "fixed", "zIndex" to 0, "background" to "#FFFFFF")),
            posterNode(
                "view",
                css = posterCss("position" to "fixed", "top" to "0", "left" to "0", "display" to "inline-block", "width" to "750rpx", "height" to "100rpx", "verticalAlign" to "top", "background" to "#c40000", "zIndex" to 3),
                views = listOf(
                    posterNode("image", "{{shop.storePortrait}}", css = posterCss("marginLeft" to "30rpx", "marginTop" to "15rpx", "width" to "75rpx", "height" to "75rpx", "borderRadius" to "10rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "verticalAlign" to "top", "display" to "inline-block")),
                    posterNode(
                        "view",
                        css = posterCss("display" to "inline-block", "marginTop" to "14rpx", "marginLeft" to "20rpx", "verticalAlign" to "top", "width" to "600rpx", "height" to "72rpx"),
                        views = listOf(posterNode("text", text = "{{shop.storeName}}", css = posterCss("lineClamp" to 1, "width" to "600rpx", "height" to "72rpx", "lineHeight" to "72rpx", "color" to "#FFFFFF", "fontSize" to "45rpx", "verticalAlign" to "top", "fontWeight" to "bold")))
                    )
                )
            ),
            posterNode(
                "view",
                css = posterCss("width" to "480rpx", "top" to "120rpx", "left" to "28rpx", "position" to "fixed", "zIndex" to 2),
                views = listOf(
                    posterNode(
                        "view",
                        css = posterCss("width" to "480rpx", "height" to "360rpx", "padding" to "5rpx", "background" to "#ffffff"),
                        views = listOf(
                            posterNode("image", "{{imgList[0]}}", css = posterCss("width" to "480rpx", "height" to "360rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"))
                        )
                    )
                )
            ),
            posterNode(
                "view",
                css = posterCss("position" to "fixed", "top" to "120rpx", "left" to "540rpx", "zIndex" to 2),
                views = listOf(
                    posterNode(
                        "view",
                        css = posterCss("width" to "130rpx", "height" to "130rpx", "padding" to "5rpx", "background" to "#ffffff"),
                        views = listOf(posterNode("image", "{{qr.url}}", css = posterCss("width" to "130rpx", "height" to "130rpx")))
                    )
                )
            ),
            zhanpai3InfoBlock("290rpx", "车架号", listOf("{{car.vin2}}")),
            zhanpai3InfoBlock("380rpx", "车辆编号", listOf("{{car.carNum}}")),
            zhanpai3InfoBlock("470rpx", "上牌日期", listOf("{{car.licenceDateNoSuffix}}")),
            zhanpai3InfoBlock("570rpx", "排量变速", listOf("{{car.gearbox}}", "{{car.biansuxiang}}")),
            zhanpai3InfoBlock("710rpx", "表显里程", listOf("{{car.mileage}}")),
            zhanpai3InfoBlock("810rpx", "长宽高", listOf("{{car.changkuangao}}")),
            posterNode(
                "view",
                css = posterCss("position" to "fixed", "top" to "525rpx", "left" to "28rpx", "width" to "480rpx"),
                views = listOf(
                    posterNode(
                        "view",
                        css = posterCss("width" to "480rpx", "height" to "60rpx"),
                        views = listOf(
                            posterNode("text", text = "{{car.pinpai}}", css = posterCss("lineClamp" to 1, "width" to "480rpx", "height" to "52rpx", "fontSize" to "50rpx", "lineHeight" to "50rpx", "fontWeight" to "bold", "color" to "#000000")),
                            posterNode("text", text = "{{car.chexing}}", css = posterCss("lineClamp" to 1, "width" to "480rpx", "height" to "30rpx", "fontWeight" to "bold", "lineHeight" to "30rpx", "marginTop" to "20rpx", "fontSize" to "28rpx", "color" to "#000000"))
                        )
                    )
                )
            ),
            posterNode(
                "view",
                css = posterCss("position" to "fixed", "left" to "28rpx", "top" to "645rpx", "display" to "inline-block"),
                views = listOf(
                    posterNode(
                        "view",
                        css = posterCss("height" to "130rpx"),
                        views = listOf(
                            posterNode(
                                "view",
                                css = posterCss("display" to "inline-block", "width" to "480rpx", "height" to "122rpx", "textAlign" to "left", "verticalAlign" to "bottom"),
                                views = listOf(
                                    posterNode("text", text = "{{car.price}}", css = posterCss("display" to "inline-block", "fontSize" to "120rpx", "verticalAlign" to "bottom", "fontWeight" to "bold", "lineHeight" to "122rpx", "color" to "#C40000")),
                                    posterNode("text", text = "万", css = posterCss("fontWeight" to "bold", "fontSize" to "28rpx", "color" to "#000000", "verticalAlign" to "bottom", "lineHeight" to "34rpx", "marginLeft" to "10rpx", "display" to "inline-block"))
                                )
                            )
                        )
                    )
                )
            ),
            zhanpai3PriceLine("800rpx", listOf(zhanpai3InlineText("{{car.newPrice}}{{car.freePriceSlash}}", "#333333"))),
            zhanpai3PriceLine("840rpx", listOf(zhanpai3InlineText("{{car.firstPay}}", "#c40000", "20rpx"), zhanpai3InlineText("{{car.monthPay}}", "#c40000"))),
            posterNode(
                "view",
                css = posterCss("position" to "fixed", "left" to "28rpx", "top" to "900rpx", "width" to "630rpx"),
                views = listOf(
                    posterNode("text", text = "※ 车辆配置简介", css = posterCss("lineClamp" to 1, "width" to "630rpx", "color" to "#000000", "fontWeight" to "bold", "fontSize" to "18rpx"))
                )
            ),
            posterNode(
                "view",
                css = posterCss("position" to "fixed", "left" to "28rpx", "top" to "935rpx", "width" to "630rpx"),
                views = listOf(
                    zhanpai3ConfigRow(listOf(0, 1, 2)),
                    zhanpai3ConfigRow(listOf(3, 4, 5)),
                    zhanpai3ConfigRow(listOf(6, 7, 8)),
                    zhanpai3ConfigRow(listOf(9, 10, 11))
                )
            ),
            posterNode("view", css = posterCss("position" to "fixed", "left" to "160rpx", "top" to "910rpx", "width" to "550rpx", "borderBottom" to "1px dashed #000000"))
        )
    )
}

/**
 * Each block lists the label in gray, followed by one black line per value. For example, two
 * values produce three text nodes stacked under the given top.
 */
private fun zhanpai3InfoBlock(top: String, label: String, values: List<String>): Map<String, Any?> {
    return posterNode(
        "view",
        css = posterCss("position" to "fixed", "top" to top, "left" to "545rpx", "width" to "100%"),
        views = listOf(zhanpai3InfoText(label, "gray")) + values.map { zhanpai3InfoText(it, "#000000") }
    )
}

private fun zhanpai3InfoText(text: String, color: String): Map<String, Any?> {
    // Every info line is clamped to one line at 22rpx bold, so a long value is cut off rather than
    // pushing the next block down.
    return posterNode("text", text = text, css = posterCss("lineClamp" to 1, "width" to "100%", "color" to color, "fontSize" to "22rpx", "fontWeight" to "bold", "zIndex" to 2))
}

/**
 * The css uses linkedMapOf so that marginRight, when given, is appended after the fixed keys. On
 * the 840rpx line, the 20rpx margin separates the first-pay text from the month-pay text sharing
 * that line.
 */
private fun zhanpai3InlineText(text: String, color: String, marginRight: String? = null): Map<String, Any?> {
    val css = linkedMapOf<String, Any?>("height" to "28rpx", "fontSize" to "24rpx", "color" to color, "fontWeight" to "bold", "display" to "inline-block")
    if (marginRight != null) {
        css["marginRight"] = marginRight
    }
    return posterNode("text", text = text, css = css)
}

/**
 * Inline texts are wrapped in a 480rpx inline-block container so that several of them flow on one
 * line within the left column.
 */
private fun zhanpai3PriceLine(top: String, values: List<Map<String, Any?>>): Map<String, Any?> {
    return posterNode(
        "view",
        css = posterCss("position" to "fixed", "left" to "28rpx", "top" to top),
        views = listOf(posterNode("view", css = posterCss("display" to "inline-block", "width" to "480rpx"), views = values))
    )
}

/**
 * The row height of 22rpx equals the cell height, so the four rows stack with no gap between them.
 */
private fun zhanpai3ConfigRow(indexes: List<Int>): Map<String, Any?> {
    return posterNode(
        "view",
        css = posterCss("height" to "22rpx", "boxSizing" to "border-box"),
        views = listOf(posterNode("view", css = posterCss("display" to "inline-block"), views = indexes.map { zhanpai3ConfigCell(it) }))
    )
}

private fun zhanpai3ConfigCell(index: Int): Map<String, Any?> {
    // A cell's width budget is the 14rpx icon, plus the 6rpx text margin, plus the 190rpx text,
    // totalling the 210rpx cell width. The index is interpolated into both placeholders, so cell 4
    // reads configs[4].iconDisplay and configs[4].name.
    return posterNode(
        "view",
        css = posterCss("width" to "210rpx", "height" to "22rpx", "boxSizing" to "border-box", "display" to "inline-block", "verticalAlign" to "top"),
        views = listOf(
            posterNode("image", ZHANPAI_3_CHECK_ICON, css = posterCss("boxSizing" to "border-box", "display" to "{{configs[$index].iconDisplay}}", "width" to "14rpx", "height" to "14rpx", "marginTop" to "4rpx", "verticalAlign" to "top")),
            posterNode("text", text = "{{configs[$index].name}}", css = posterCss("boxSizing" to "border-box", "fontSize" to "14rpx", "color" to "#000000", "marginLeft" to "6rpx", "display" to "inline-block", "verticalAlign" to "top", "lineClamp" to 1, "width" to "190rpx", "height" to "18rpx"))
        )
    )
}

private fun posterDocument(css: Map<String, Any?>, views: List<Map<String, Any?>>): Map<String, Any?> {
    // The root has only css and views keys and no type, unlike the nodes built by posterNode.
    return mapOf("css" to css, "views" to views)
}

// Only non-null fields and non-empty css/views are written into the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // The insertion order fixes the key order as type, src, text, css, views. The second
    // positional argument is src, which is why image nodes pass their URL or placeholder
    // positionally.
    val node = linkedMapOf<String, Any?>()
    type?.let { node["type"] = it }
    src?.let { node["src"] = it }
    text?.let { node["text"] = it }
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    // linkedMapOf keeps the pairs in the order given. If the same key appears twice, the later
    // value wins but keeps the position of the first occurrence.
    return linkedMapOf(*values)
}
