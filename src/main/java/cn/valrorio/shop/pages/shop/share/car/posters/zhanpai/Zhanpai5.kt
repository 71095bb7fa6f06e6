/*
 * Builds one preset poster template as a tree of nested string-keyed maps and adds a Compose
 * screen that previews it. The tree describes a 750 by 1060 rpx layout of views, text and images.
 * Text and some css values hold {{...}} placeholders such as car and shop fields, which are filled
 * in elsewhere. Small private builders add spec rows, config cells and a single-line text block,
 * and posterNode and posterCss create every map in insertion order. ZHANPAI_5 is a top-level val,
 * so the whole tree is built once when the file's values are first initialized.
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
 * Stored in the data map under "key" and used as the template's identifier there.
 */
private const val ZHANPAI_5_KEY = "zhanpai_5"
/**
 * Used three times: as the template's first constructor argument, as the "name" entry in the data
 * map, and as the preview title.
 */
private const val ZHANPAI_5_NAME = "价签展牌"
private const val ZHANPAI_5_CATEGORY = "pricetag"
/**
 * Image source shared by all twelve config cells; whether each copy shows depends on that cell's
 * configs[index].iconDisplay placeholder.
 */
private const val ZHANPAI_5_CHECK_ICON = "https://download.poster-cdn.example/poster/puzzle/bg/toggle.png"
/**
 * The 4 passed here matches the "id" entry in the map, and 750 and 1060 match both
 * PosterTemplateSize and the root css width and height. Nodes are stacked by fixed "top" offsets:
 * header 0–150, brand and model at 200, price tag at 370, price at 430, payment line at 620, new
 * price at 670, spec rows from 750 (four 25rpx rows end near 850), config heading at 900, dashed
 * rule at 924 and config grid at 930 (four 22rpx rows end near 1018). Only the full-size
 * background layer has zIndex 0; every other positioned block uses 1.
 */
val ZHANPAI_5 = PosterPresetTemplate(
    ZHANPAI_5_NAME,
    4,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1060),
        mapOf(
            "key" to ZHANPAI_5_KEY,
            "category" to ZHANPAI_5_CATEGORY,
            "id" to 4,
            "name" to ZHANPAI_5_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1060rpx", "background" to "#FFFFFF"),
                views = listOf(
                    posterNode(type = "view", css = posterCss("width" to "750rpx", "height" to "1060rpx", "position" to "fixed", "zIndex" to 0, "background" to "#FFFFFF")),
                    posterNode(type = "view", css = posterCss("position" to "fixed", "top" to "0", "left" to "0", "display" to "inline-block", "width" to "100%", "height" to "150rpx", "background" to "#c40000", "zIndex" to 1), views = listOf(
                        posterNode(type = "view", css = posterCss("width" to "100%", "display" to "inline-block", "marginTop" to "40rpx", "verticalAlign" to "top"), views = listOf(
                            posterNode(type = "text", text = "{{shop.storeName}}", css = posterCss("lineClamp" to 1, "width" to "100%", "color" to "#FFFFFF", "fontSize" to "45rpx", "verticalAlign" to "top", "textAlign" to "center", "fontWeight" to "bold")),
                        )),
                    )),
                    posterNode(type = "view", css = posterCss("position" to "fixed", "top" to "200rpx", "left" to "28rpx", "width" to "480rpx", "zIndex" to 1), views = listOf(
                        posterNode(type = "view", css = posterCss("width" to "480rpx", "height" to "60rpx"), views = listOf(
                            posterNode(type = "text", text = "{{car.pinpai}}", css = posterCss("lineClamp" to 1, "width" to "480rpx", "fontSize" to "50rpx", "fontWeight" to "bold", "color" to "#000000")),
                            posterNode(type = "text", text = "{{car.chexing}}", css = posterCss("lineClamp" to 1, "width" to "480rpx", "fontWeight" to "bold", "fontSize" to "28rpx", "color" to "#000000")),
                        )),
                    )),
                    posterNode(type = "view", css = posterCss("position" to "fixed", "width" to "110rpx", "left" to "30rpx", "top" to "370rpx", "height" to "50rpx", "background" to "#C40000", "borderRadius" to "10rpx", "display" to "inline-block", "zIndex" to 1), views = listOf(
                        posterNode(type = "text", text = "{{car.posterPriceTagText}}", css = posterCss("display" to "inline-block", "width" to "100%", "fontSize" to "28rpx", "lineHeight" to "30rpx", "marginTop" to "10rpx", "color" to "#FFFFFF", "fontWeight" to "bold", "textAlign" to "center")),
                    )),
                    posterNode(type = "view", css = posterCss("width" to "620rpx", "position" to "fixed", "top" to "430rpx", "left" to "30rpx", "zIndex" to 1), views = listOf(
                        posterNode(type = "view", css = posterCss("textAlign" to "left"), views = listOf(
                            posterNode(type = "view", css = posterCss("display" to "inline-block", "width" to "620rpx"), views = listOf(
                                posterNode(type = "text", text = "{{car.posterPriceShoufuValue}}", css = posterCss("display" to "inline-block", "fontSize" to "170rpx", "lineHeight" to "174rpx", "color" to "#000000", "fontWeight" to "bold", "verticalAlign" to "bottom")),
                                posterNode(type = "text", text = "{{car.posterPriceShoufuUnit}}", css = posterCss("display" to "{{car.posterPriceWanDisplay}}", "fontSize" to "45rpx", "lineHeight" to "55rpx", "color" to "#000000", "fontWeight" to "bold", "verticalAlign" to "bottom")),
                            )),
                        )),
                    )),
                    zhanpai5LineText("20rpx", "620rpx", "{{car.firstPay}}，{{car.monthPay}}", "730rpx", "50rpx", "30rpx", "#000000"),
                    posterNode(type = "view", css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "670rpx", "zIndex" to 1), views = listOf(
                        posterNode(type = "view", css = posterCss("textAlign" to "left", "paddingLeft" to "20rpx"), views = listOf(
                            posterNode(type = "view", css = posterCss("display" to "inline-block", "verticalAlign" to "top"), views = listOf(
                                posterNode(type = "text", text = "{{car.newPrice}}，{{car.freePrice}}", css = posterCss("display" to "inline-block", "height" to "50rpx", "fontSize" to "30rpx", "color" to "#000000", "fontWeight" to "bold", "verticalAlign" to "top")),
                            )),
                        )),
                    )),
                    posterNode(type = "view", css = posterCss("width" to "750rpx", "position" to "fixed", "left" to "30rpx", "top" to "750rpx", "zIndex" to 1), views = listOf(
                        zhanpai5SpecRow("首次上牌：", "{{car.licenceDateNoSuffix}}上牌", "发动机：", "{{car.fadongji}}"),
                        zhanpai5SpecRow("表显里程：", "{{car.mileage}}", "变速箱：", "{{car.biansuxiang}}"),
                        zhanpai5SpecRow("排放标准：", "{{car.huanbaobiaozhun}}", "长宽高：", "{{car.changkuangao}}"),
                        zhanpai5SpecRow("年检到期：", "{{car.annualInspection}}", "交强险：", "{{car.compulsoryInsurance}}"),
                    )),
                    posterNode(type = "view", css = posterCss("position" to "fixed", "left" to "28rpx", "top" to "900rpx", "width" to "630rpx", "zIndex" to 1), views = listOf(
                        posterNode(type = "text", text = "※ 车辆配置简介", css = posterCss("lineClamp" to 1, "width" to "630rpx", "color" to "#000000", "fontWeight" to "bold", "fontSize" to "18rpx")),
                    )),
                    posterNode(type = "view", css = posterCss("position" to "fixed", "left" to "28rpx", "top" to "930rpx", "width" to "630rpx", "zIndex" to 1), views = listOf(
                        zhanpai5ConfigRow(listOf(0, 1, 2)),
                        zhanpai5ConfigRow(listOf(3, 4, 5)),
                        zhanpai5ConfigRow(listOf(6, 7, 8)),
                        zhanpai5ConfigRow(listOf(9, 10, 11)),
                    )),
                    posterNode(type = "view", css = posterCss("position" to "fixed", "left" to "160rpx", "top" to "924rpx", "width" to "550rpx", "borderBottom" to "1px dashed #000000", "zIndex" to 1)),
                ),
            ),
        ),
    ),
    true,
    true,
    true,
    false,
)
/**
 * Centers the template's name and its design size on a white screen.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai5Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 16f base size goes through the display service's getFontSize before it becomes
            // sp.
            Text(text = ZHANPAI_5_NAME, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(16f).sp)
            // Shows the template's design width and height joined by " x ", in a smaller grey
            // font.
            Text(text = "${ZHANPAI_5.designWidth} x ${ZHANPAI_5.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12f).sp)
        }
    }
}
/**
 * Puts two label/value items side by side in a 25rpx row. Each item is 345rpx wide, so a row spans
 * 690rpx; inside the 750rpx container that starts at left 30rpx, it ends at 720rpx. The left label
 * gets 95rpx and the right label 90rpx.
 */
private fun zhanpai5SpecRow(leftLabel: String, leftValue: String, rightLabel: String, rightValue: String): Map<String, Any> {
    // The outer node fixes the row height, and the inline-block wrapper keeps the two items on one
    // line.
    return posterNode(
        type = "view",
        css = posterCss("height" to "25rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = listOf(
                    zhanpai5SpecItem(leftLabel, leftValue, "95rpx"),
                    zhanpai5SpecItem(rightLabel, rightValue, "90rpx", "25rpx"),
                ),
            ),
        ),
    )
}

/**
 * The label takes labelWidth and the value is clamped to one line within 237rpx. For example, 95 +
 * 237 = 332, which fits the 345rpx item width. A height entry is added only when one is passed, so
 * in each spec row only the right item gets a height key.
 */
private fun zhanpai5SpecItem(label: String, value: String, labelWidth: String, height: String? = null): Map<String, Any> {
    // linkedMapOf returns a mutable LinkedHashMap, which lets the also block add "height" after
    // "width" and "display" before the map is handed over as read-only css.
    return posterNode(
        type = "view",
        css = linkedMapOf<String, Any>("width" to "345rpx", "display" to "inline-block").also { css ->
            if (height != null) {
                // Only runs for a non-null height, so the css map never holds a null value.
                css["height"] = height
            }
        },
        views = listOf(
            posterNode(type = "text", text = label, css = posterCss("display" to "inline-block", "width" to labelWidth, "lineHeight" to "25rpx", "fontSize" to "18rpx", "color" to "gray")),
            posterNode(type = "text", text = value, css = posterCss("display" to "inline-block", "width" to "237rpx", "lineClamp" to 1, "lineHeight" to "25rpx", "fontSize" to "18rpx", "color" to "#000000")),
        ),
    )
}

/**
 * Each index becomes one cell in a single inline row 22rpx tall. Three cells of 210rpx make
 * 630rpx, matching the 630rpx width of the grid container. The four calls in the template cover
 * indexes 0 to 11.
 */
private fun zhanpai5ConfigRow(indexes: List<Int>): Map<String, Any> {
    // An empty indexes list still gives a row node, but posterNode leaves out its inner "views"
    // key.
    return posterNode(
        type = "view",
        css = posterCss("height" to "22rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map { index -> zhanpai5ConfigCell(index) },
            ),
        ),
    )
}

/**
 * The index is written into the placeholders. For example, index 4 gives "{{configs[4].name}}" and
 * "{{configs[4].iconDisplay}}". A 14rpx icon plus a 6rpx margin plus 180rpx of text makes 200rpx,
 * which fits in the 210rpx cell.
 */
private fun zhanpai5ConfigCell(index: Int): Map<String, Any> {
    // The icon's display value comes from the placeholder, so filled-in data decides per cell
    // whether the check mark appears.
    return posterNode(
        type = "view",
        css = posterCss("width" to "210rpx", "height" to "22rpx", "boxSizing" to "border-box", "display" to "inline-block", "verticalAlign" to "top"),
        views = listOf(
            posterNode(type = "image", src = ZHANPAI_5_CHECK_ICON, css = posterCss("boxSizing" to "border-box", "display" to "{{configs[$index].iconDisplay}}", "width" to "14rpx", "height" to "14rpx", "marginTop" to "4rpx", "verticalAlign" to "top")),
            posterNode(type = "text", text = "{{configs[$index].name}}", css = posterCss("boxSizing" to "border-box", "fontSize" to "14rpx", "color" to "#000000", "marginLeft" to "6rpx", "display" to "inline-block", "verticalAlign" to "top", "lineClamp" to 1, "width" to "180rpx", "height" to "18rpx")),
        ),
    )
}

/**
 * Places one bold, one-line clamped text at a fixed position. Its only use passes left 20rpx and
 * width 730rpx, so the text reaches the right edge at 750rpx.
 */
private fun zhanpai5LineText(left: String, top: String, text: String, width: String, height: String, fontSize: String, color: String): Map<String, Any> {
    // The same width goes on both the inline-block wrapper and the text, so the clamp acts on that
    // width.
    return posterNode(
        type = "view",
        css = posterCss("position" to "fixed", "left" to left, "top" to top, "zIndex" to 1),
        views = listOf(
            posterNode(type = "view", css = posterCss("display" to "inline-block", "width" to width), views = listOf(
                posterNode(type = "text", text = text, css = posterCss("width" to width, "lineClamp" to 1, "height" to height, "fontSize" to fontSize, "color" to color, "fontWeight" to "bold", "display" to "inline-block")),
            )),
        ),
    )
}

/**
 * The root has only css and views. Unlike posterNode, it keeps both keys even when they are empty.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> {
    return mapOf("css" to css, "views" to views)
}

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // Insertion order makes each node's keys come out in a fixed order: type, src, text, css,
    // views.
    val node = LinkedHashMap<String, Any>()
    // Keeping type optional lets helpers build nodes that are only for styling; here every call
    // does pass a type.
    if (type != null) {
        node["type"] = type
    }
    if (src != null) {
        node["src"] = src
    }
    if (text != null) {
        node["text"] = text
    }
    // For example, posterNode(type = "view") with no css or views gives just {"type": "view"}.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    // Returned as a read-only Map, although the object underneath is still the LinkedHashMap.
    return node
}

/**
 * Pairs keep the order they are given in. If a key is repeated, the later value replaces the
 * earlier one but keeps the first key's position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> {
    return linkedMapOf(*values)
}
