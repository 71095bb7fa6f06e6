/*
 * Builds one preset poster template, ZHANPAI_1, and a Compose page that previews its title and
 * design size. The template's poster is a tree of plain maps. posterDocument makes the root,
 * posterNode makes each node from optional type, src, text, css and views, and posterCss keeps
 * style entries in the order given. Repeated parts come from helpers: zhanpai1SpecRow places two
 * zhanpai1SpecItem label/value pairs side by side, and zhanpai1ConfigRow places three
 * zhanpai1ConfigCell icon/name cells. Texts and some styles hold double-brace placeholders such as
 * {{car.mileage}} or {{configs[3].name}}, and these stay in the tree as literal strings.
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
 * Shows a static preview on a white, full-screen background. The fixed title appears in black, and
 * below it ZHANPAI_1's designWidth and designHeight appear joined as "W x H" in grey.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai1Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The font size is not a raw 16.sp. The 16f design value goes through
            // getDisplayService().getFontSize first, and only its result becomes sp. The size line
            // below does the same with 12f.
            Text("价签展牌", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(16f).sp)
            // ZHANPAI_1 is a top-level val, so reading it here on each recomposition reuses the
            // tree that was already built instead of rebuilding it.
            val template = ZHANPAI_1
            // Prints the two design fields with a literal x between them. For a template whose
            // fields hold 750 and 1060, this reads "750 x 1060".
            Text("${template.designWidth} x ${template.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12f).sp)
        }
    }
}

/**
 * The canvas is 750 by 1060 in four places: the 750 and 1060 constructor arguments,
 * PosterTemplateSize, the root css and the background image css. A size change has to touch all of
 * them. Blocks are fixed-positioned from top to bottom: the {{car.pinpai}} and {{car.chexing}}
 * lines at 70rpx, the price at 280rpx, the price notes at 445rpx, {{car.firstPay}} at 493rpx, the
 * spec grid at 545rpx, the QR box at 670rpx, the config grid at 860rpx and {{car.vinText}} at
 * 975rpx. The QR wrapper uses left 50% with marginLeft -71rpx, which is half of its 142rpx white
 * square. Since 6 + 130 + 6 = 142, the code image sits centred inside that square.
 */
val ZHANPAI_1: PosterPresetTemplate = PosterPresetTemplate(
    "价签展牌",
    0,
    750,
    1060,
    PosterPresetTemplateData(
        size = PosterTemplateSize(
            width = 750,
            height = 1060,
        ),
        values = mapOf(
            "key" to "zhanpai_1",
            "category" to "pricetag",
            "id" to 0,
            "name" to "价签展牌",
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1060rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg57.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to -1,
                            "background" to "#FFFFFF",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "width" to "100%",
                            "height" to "100rpx",
                            "left" to "80rpx",
                            "top" to "70rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.pinpai}}",
                                css = posterCss(
                                    "width" to "650rpx",
                                    "fontSize" to "60rpx",
                                    "lineHeight" to "80rpx",
                                    "color" to "#FFFFFF",
                                    "fontWeight" to "bold",
                                    "lineClamp" to 1,
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{car.chexing}}",
                                css = posterCss(
                                    "width" to "630rpx",
                                    "fontSize" to "30rpx",
                                    "color" to "#FFFFFF",
                                    "fontWeight" to "bold",
                                    "lineClamp" to 1,
                                    "verticalAlign" to "top",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "280rpx",
                            "left" to "0",
                            "width" to "100%",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "textAlign" to "center",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "view",
                                        css = posterCss(
                                            "display" to "inline-block",
                                            "verticalAlign" to "top",
                                        ),
                                        views = listOf(
                                            posterNode(
                                                type = "text",
                                                text = "{{car.posterPriceBlank}}",
                                                css = posterCss(
                                                    "display" to "inline-block",
                                                    "fontSize" to "150rpx",
                                                    "lineHeight" to "152rpx",
                                                    "color" to "#000000",
                                                    "fontWeight" to "bold",
                                                    "verticalAlign" to "bottom",
                                                ),
                                            ),
                                            posterNode(
                                                type = "text",
                                                text = "{{car.posterPriceUnit}}",
                                                css = posterCss(
                                                    "display" to "inline-block",
                                                    "fontSize" to "36rpx",
                                                    "lineHeight" to "42rpx",
                                                    "color" to "#000000",
                                                    "fontWeight" to "bold",
                                                    "marginLeft" to "20rpx",
                                                    "marginBottom" to "5rpx",
                                                    "verticalAlign" to "bottom",
                                                ),
                                            ),
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "100%",
                            "position" to "fixed",
                            "left" to "0",
                            "top" to "445rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "textAlign" to "center",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "view",
                                        css = posterCss(
                                            "display" to "inline-block",
                                            "verticalAlign" to "top",
                                        ),
                                        views = listOf(
                                            posterNode(
                                                type = "text",
                                                text = "{{car.newPrice}}{{car.freePriceSlash}}",
                                                css = posterCss(
                                                    "display" to "inline-block",
                                                    "fontSize" to "22rpx",
                                                    "color" to "#000000",
                                                    "verticalAlign" to "top",
                                                ),
                                            ),
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.firstPay}}",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "493rpx",
                            "fontSize" to "26rpx",
                            "color" to "#FFFFFF",
                            "textAlign" to "center",
                            "width" to "100%",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "100%",
                            "position" to "fixed",
                            "left" to "125rpx",
                            "top" to "545rpx",
                        ),
                        views = listOf(
                            zhanpai1SpecRow("首次上牌：", "{{car.licenceDate}}", "发动机：", "{{car.fadongji}}"),
                            zhanpai1SpecRow("表显里程：", "{{car.mileage}}", "变速箱：", "{{car.biansuxiang}}"),
                            zhanpai1SpecRow("排放标准：", "{{car.huanbaobiaozhun}}", "长宽高：", "{{car.changkuangao}}"),
                            zhanpai1SpecRow("年检到期：", "{{car.annualInspection}}", "交强险：", "{{car.compulsoryInsurance}}"),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.vinText}}",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "95rpx",
                            "top" to "975rpx",
                            "color" to "#8b8b8b",
                            "fontSize" to "17rpx",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "95rpx",
                            "top" to "860rpx",
                        ),
                        views = listOf(
                            zhanpai1ConfigRow(listOf(0, 1, 2)),
                            zhanpai1ConfigRow(listOf(3, 4, 5), marginTop = "4rpx"),
                            zhanpai1ConfigRow(listOf(6, 7, 8), marginTop = "4rpx"),
                            zhanpai1ConfigRow(listOf(9, 10, 11), marginTop = "4rpx"),
                        ),
                    ),
                    posterNode(
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "670rpx",
                            "left" to "50%",
                            "marginLeft" to "-71rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "142rpx",
                                    "height" to "142rpx",
                                    "background" to "#FFFFFF",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "130rpx",
                                            "height" to "130rpx",
                                            "marginTop" to "6rpx",
                                            "marginLeft" to "6rpx",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    ),
    false,
    true,
    false,
    false,
)

/**
 * Builds one 25rpx-high spec line that holds two label/value items side by side. The left item has
 * a 92rpx label and the right item an 80rpx label. Four calls stack from 545rpx, so the grid
 * nominally ends at 545 + 4 × 25 = 645rpx, above the QR box at 670rpx. Each item is 280rpx wide,
 * so a row spans 560rpx and, starting at left 125rpx, ends at 685rpx inside the 750rpx canvas.
 */
private fun zhanpai1SpecRow(leftLabel: String, leftValue: String, rightLabel: String, rightValue: String): Map<String, Any?> {
    // With boxSizing border-box, any padding and border count inside the 25rpx height. The two
    // items sit together inside a single inline-block wrapper.
    return posterNode(
        type = "view",
        css = posterCss(
            "height" to "25rpx",
            "boxSizing" to "border-box",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                ),
                views = listOf(
                    zhanpai1SpecItem(leftLabel, leftValue, labelWidth = "92rpx"),
                    zhanpai1SpecItem(rightLabel, rightValue, labelWidth = "80rpx"),
                ),
            ),
        ),
    )
}

/**
 * Puts the label text and the value text in a 280rpx inline-block box. The value is always 188rpx
 * wide, so a 92rpx label fills the box exactly (92 + 188 = 280), while an 80rpx label leaves 12rpx
 * spare. Both texts use 18rpx type, and only their colour tells them apart. The value is passed
 * through as it is, so a placeholder such as {{car.fadongji}} stays a literal string in the node.
 */
private fun zhanpai1SpecItem(label: String, value: String, labelWidth: String): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "280rpx",
            "display" to "inline-block",
        ),
        views = listOf(
            posterNode(
                type = "text",
                text = label,
                css = posterCss(
                    "display" to "inline-block",
                    "width" to labelWidth,
                    "fontSize" to "18rpx",
                    "color" to "gray",
                ),
            ),
            posterNode(
                type = "text",
                text = value,
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "188rpx",
                    "fontSize" to "18rpx",
                    "color" to "#000000",
                ),
            ),
        ),
    )
}

/**
 * Builds one 630rpx-wide, 25rpx-high row with one cell per index, in list order. With three
 * indexes, that is exactly 3 × 210 = 630rpx. The grid starts at 860rpx, and rows after the first
 * get a 4rpx top margin. Four rows therefore nominally take 4 × 25 + 3 × 4 = 112rpx and end at
 * 972rpx, just above the {{car.vinText}} line at 975rpx.
 */
private fun zhanpai1ConfigRow(indexes: List<Int>, marginTop: String? = null): Map<String, Any?> {
    // Uses linkedMapOf rather than posterCss because the map must stay mutable for the optional
    // marginTop entry. That entry is then appended after the three fixed keys.
    val css = linkedMapOf<String, Any?>(
        "width" to "630rpx",
        "height" to "25rpx",
        "verticalAlign" to "top",
    )
    // A null marginTop, as in the first row, leaves the key out entirely instead of storing null.
    if (marginTop != null) css["marginTop"] = marginTop
    return posterNode(
        type = "view",
        css = css,
        views = indexes.map { zhanpai1ConfigCell(it) },
    )
}

/**
 * Makes one 210rpx cell for configs[index]: a 16rpx check icon, a 6rpx gap and a one-line name
 * 188rpx wide (16 + 6 + 188 = 210), with overflow hidden clipping anything wider. Kotlin
 * interpolates only $index, so index 4 yields the literal strings "{{configs[4].iconDisplay}}" and
 * "{{configs[4].name}}". The icon's CSS display is itself a placeholder, so the data filled in for
 * that index decides the icon's display, while the cell keeps its fixed 210rpx width.
 */
private fun zhanpai1ConfigCell(index: Int): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "210rpx",
            "height" to "25rpx",
            "display" to "inline-block",
            "verticalAlign" to "top",
            "overflow" to "hidden",
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_1_CHECK_ICON,
                css = posterCss(
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "16rpx",
                    "height" to "16rpx",
                    "marginTop" to "4rpx",
                    "verticalAlign" to "top",
                ),
            ),
            posterNode(
                type = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "188rpx",
                    "marginLeft" to "6rpx",
                    "verticalAlign" to "top",
                    "fontSize" to "17rpx",
                    "lineHeight" to "25rpx",
                    "color" to "#000000",
                    "lineClamp" to 1,
                ),
            ),
        ),
    )
}

private const val ZHANPAI_1_KEY = "zhanpai_1"

private const val ZHANPAI_1_CATEGORY = "pricetag"

private const val ZHANPAI_1_NAME = "价签展牌"

private const val ZHANPAI_1_QR_SIZE = 130

/**
 * Every config cell points at this same icon image. Only the display placeholder differs from one
 * index to the next.
 */
private const val ZHANPAI_1_CHECK_ICON = "https://assets.example/poster/puzzle/bg/toggle.png"

/**
 * The root node carries only css and views, with no type, src or text key. Unlike posterNode, it
 * stores both entries even when they are empty.
 */
private fun posterDocument(css: Map<String, Any?>, views: List<Map<String, Any?>>): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

/**
 * Keys appear only when given. A null type, src or text, or an empty css map or views list, is
 * left out. As a result, a leaf has no views key, and the QR wrapper, built without a type, has no
 * type key. Entries always go in the fixed order type, src, text, css, views.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    val node = mutableMapOf<String, Any?>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * Spreads the pairs into a LinkedHashMap in argument order. If a key repeats, the later pair's
 * value replaces the earlier one but keeps the first position. Values are Any?, so numbers such as
 * zIndex -1 and lineClamp 1 stay numbers rather than becoming strings.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
