/*
 * Builds one preset poster template as a nested tree of maps and lists, plus a Compose page that
 * shows the template's title and design size. ZHANPAI_2 wraps a root made by posterDocument, whose
 * views are nodes from posterNode with optional type, src, text, css and child views; posterCss
 * supplies the ordered style maps. The spec and config helpers build the repeated grid rows, so
 * their fixed widths must add up to the rows that hold them. Text and image sources carry {{...}}
 * placeholders such as car.pinpai, qr.url and configs[i].name, which stay plain strings here and
 * must be filled before the tree is drawn.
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
 * Stored under the data's "key" entry.
 */
private const val ZHANPAI_2_KEY = "zhanpai_2"
/**
 * Stored under the data's "category" entry.
 */
private const val ZHANPAI_2_CATEGORY = "pricetag"
/**
 * Passed both as the template's first constructor argument and as the data's "name" entry, so both
 * always agree.
 */
private const val ZHANPAI_2_NAME = "价签展牌"
/**
 * Matches the QR image's 130rpx width and height in the template. That image sits in a 142rpx
 * white box with 6rpx top and left margins, so 6 + 130 + 6 = 142 leaves an even 6rpx white frame.
 */
private const val ZHANPAI_2_QR_SIZE = 130
/**
 * Drawn in every config cell. Each copy's display style is the placeholder configs[i].iconDisplay,
 * so the filled data decides per cell whether the icon shows.
 */
private const val ZHANPAI_2_CHECK_ICON = "https://download.assets.example/poster/puzzle/bg/toggle.png"

/**
 * The layout runs on a 750 by 1060 rpx canvas, with a background image at zIndex -1. From the top
 * come the brand and model header at 70rpx, the large price at 280, the new price line at 445,
 * firstPay at 493, the spec grid at 545, the QR at 670, the config grid at 860 and the VIN at 975.
 * Every block is fixed-positioned, so moving one never shifts the rest, and overlaps must be
 * checked by hand. For example, four 25rpx config rows plus three 4rpx gaps take 112rpx, ending at
 * 972, just above the VIN. The QR wrapper uses left 50% with marginLeft -71rpx, which is half the
 * 142rpx box, so the box is centred horizontally.
 */
val ZHANPAI_2 = PosterPresetTemplate(
    ZHANPAI_2_NAME,
    1,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1060),
        mapOf(
            "key" to ZHANPAI_2_KEY,
            "category" to ZHANPAI_2_CATEGORY,
            "id" to 1,
            "name" to ZHANPAI_2_NAME,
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
                        src = "https://download.assets.example/poster/puzzle/bg/bg58.png",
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
                                css = posterCss("textAlign" to "center"),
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
                                css = posterCss("textAlign" to "center"),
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
                            zhanpai2SpecRow("首次上牌：", "{{car.licenceDate}}", "发动机：", "{{car.fadongji}}"),
                            zhanpai2SpecRow("表显里程：", "{{car.mileage}}", "变速箱：", "{{car.biansuxiang}}"),
                            zhanpai2SpecRow("排放标准：", "{{car.huanbaobiaozhun}}", "长宽高：", "{{car.changkuangao}}"),
                            zhanpai2SpecRow("年检到期：", "{{car.annualInspection}}", "交强险：", "{{car.compulsoryInsurance}}"),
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
                            zhanpai2ConfigRow(listOf(0, 1, 2)),
                            zhanpai2ConfigRow(listOf(3, 4, 5), marginTop = "4rpx"),
                            zhanpai2ConfigRow(listOf(6, 7, 8), marginTop = "4rpx"),
                            zhanpai2ConfigRow(listOf(9, 10, 11), marginTop = "4rpx"),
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
 * Builds one 25rpx-high spec row holding two label/value pairs. The spec block starts at left
 * 125rpx, so two 280rpx items end at 125 + 560 = 685rpx, inside the 750rpx canvas. Widening the
 * items past 312rpx each would push the row past the canvas edge.
 */
private fun zhanpai2SpecRow(
    label1: String,
    value1: String,
    label2: String,
    value2: String,
): Map<String, Any> {
    // The row holds a single inline-block view that in turn holds both items, so the two pairs sit
    // side by side inside the fixed 25rpx height.
    return posterNode(
        type = "view",
        css = posterCss("height" to "25rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = listOf(
                    zhanpai2SpecItem(label1, value1),
                    zhanpai2SpecItem(label2, value2),
                ),
            ),
        ),
    )
}

/**
 * The 92rpx label column plus the 188rpx value column equals the 280rpx item width. Widening one
 * column therefore means narrowing the other, or the pair no longer fits its slot. Unlike the
 * header texts, neither column sets lineClamp.
 */
private fun zhanpai2SpecItem(label: String, value: String): Map<String, Any> {
    return posterNode(
        type = "view",
        css = posterCss("width" to "280rpx", "display" to "inline-block"),
        views = listOf(
            posterNode(
                type = "text",
                text = label,
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "92rpx",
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
 * Builds one row of config cells, one per index, in list order. With three indexes and 210rpx
 * cells, the row fills exactly its 630rpx width. The template calls it with 0–2, 3–5, 6–8 and
 * 9–11, so the grid shows config slots 0 to 11.
 */
private fun zhanpai2ConfigRow(indexes: List<Int>, marginTop: String? = null): Map<String, Any> {
    // Uses linkedMapOf directly instead of posterCss because marginTop may be added afterwards.
    // Insertion order keeps width, height and verticalAlign first and any marginTop last.
    val css = linkedMapOf<String, Any>(
        "width" to "630rpx",
        "height" to "25rpx",
        "verticalAlign" to "top",
    )
    // A null marginTop adds no key at all, so the first row sits flush with its container's top,
    // while each later row gets the 4rpx passed in.
    if (marginTop != null) {
        css["marginTop"] = marginTop
    }
    // An empty indexes list yields a node without a views key, because posterNode drops empty
    // child lists.
    return posterNode(
        type = "view",
        css = css,
        views = indexes.map { index -> zhanpai2ConfigCell(index) },
    )
}

/**
 * One config cell: 16rpx icon + 6rpx text margin + 188rpx text = 210rpx, the cell's width, and
 * overflow hidden clips anything past that. The index is interpolated into the placeholder
 * strings, so index 4 yields "{{configs[4].iconDisplay}}" and "{{configs[4].name}}".
 */
private fun zhanpai2ConfigCell(index: Int): Map<String, Any> {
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
                src = ZHANPAI_2_CHECK_ICON,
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

/**
 * Builds the root map of the poster, with the canvas css and the top-level views. Unlike
 * posterNode, it always writes both keys, even when the map or list is empty.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> {
    return mapOf("css" to css, "views" to views)
}

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps the keys in the fixed order type, src, text, css, views, whichever of
    // them end up present.
    val node = LinkedHashMap<String, Any>()
    if (type != null) {
        node["type"] = type
    }
    if (src != null) {
        node["src"] = src
    }
    // Only null is skipped; an empty string for type, src or text is still stored.
    if (text != null) {
        node["text"] = text
    }
    // For example, the outer QR wrapper passes no type, so its map holds only css and views.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    return node
}

/**
 * Keeps the pairs in argument order. If a key repeats, the later value replaces the earlier one,
 * but the key keeps its first position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> {
    return linkedMapOf(*values)
}

/**
 * Fills the screen with the white colour resource and centres a column holding the template's
 * title and design size.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai2Page(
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
            // This title is its own literal, not ZHANPAI_2_NAME, so changing that constant does
            // not change what this page shows.
            Text(
                text = "价签展牌",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp
            )
            // Reads designWidth and designHeight from the template object. Both font sizes go
            // through displayService.getFontSize before being turned into sp.
            Text(
                text = "${ZHANPAI_2.designWidth} x ${ZHANPAI_2.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}
