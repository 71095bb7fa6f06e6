/*
 * Builds one preset poster template, ZHANPAI_6, as a tree of ordered maps, and provides a Compose
 * page that only shows the template's name and design size. The tree's root comes from
 * posterDocument, and every node beneath it comes from posterNode, holding an optional type, src,
 * text, css map and child views. The private zhanpai6 helpers assemble the image wall, price block
 * and configuration grid from these nodes. Strings in double braces, such as {{car.price}},
 * {{imgList[0]}} and {{configs[0].name}}, are stored as written and nothing here fills them in.
 * The helpers run only while ZHANPAI_6 is initialized and share nothing but the constants at the
 * top.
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
 * Stored under the "key" entry of the template data.
 */
private const val ZHANPAI_6_KEY = "zhanpai_6"
/**
 * Used both as the first PosterPresetTemplate argument and as the "name" entry of the data map,
 * while the page repeats the same text as its own literal, so a rename has to touch all three
 * places.
 */
private const val ZHANPAI_6_NAME = "价签展牌"

/**
 * Stored under the "category" entry of the template data.
 */
private const val ZHANPAI_6_CATEGORY = "pricetag"
/**
 * Icon shared by all twelve configuration cells; each cell shows or hides its copy through its own
 * configs[index].iconDisplay binding.
 */
private const val ZHANPAI_6_CHECK_ICON = "https://download.assets.example/poster/puzzle/bg/toggle.png"

/**
 * The id 5 and the 750 by 1060 size each appear more than once: in the constructor arguments, in
 * PosterTemplateSize, in the "id" entry and in the root css as 750rpx by 1060rpx, so they have to
 * change together. The background image has zIndex 0 and every other top-level child has zIndex 1;
 * the QR sits 35rpx from the right at 791rpx, the price block starts at 630rpx, the config grid at
 * 900rpx and the vin text at 1015rpx.
 */
val ZHANPAI_6 = PosterPresetTemplate(
    ZHANPAI_6_NAME,
    5,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1060),
        mapOf(
            "key" to ZHANPAI_6_KEY,
            "category" to ZHANPAI_6_CATEGORY,
            "id" to 5,
            "name" to ZHANPAI_6_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1060rpx"),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://download.assets.example/poster/puzzle/bg/bg59.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "position" to "fixed",
                            "zIndex" to 0,
                            "background" to "#FFFFFF",
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{qr.url}}",
                        css = posterCss(
                            "width" to "104rpx",
                            "height" to "104rpx",
                            "position" to "fixed",
                            "zIndex" to 1,
                            "right" to "35rpx",
                            "top" to "791rpx",
                        ),
                    ),
                    zhanpai6ImageWall(),
                    zhanpai6PriceBlock(),
                    posterNode(
                        type = "text",
                        text = "{{car.vinText}}",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "510rpx",
                            "top" to "1015rpx",
                            "color" to "#8b8b8b",
                            "fontSize" to "17rpx",
                            "zIndex" to 1,
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("position" to "fixed", "left" to "35rpx", "top" to "900rpx", "zIndex" to 1),
                        views = listOf(
                            zhanpai6ConfigRow(listOf(0, 1, 2)),
                            zhanpai6ConfigRow(listOf(3, 4, 5)),
                            zhanpai6ConfigRow(listOf(6, 7, 8)),
                            zhanpai6ConfigRow(listOf(9, 10, 11)),
                        ),
                    ),
                ),
            ),
        ),
    ),
    false,
    true,
    true,
    false,
)

/**
 * Centres two lines of text on a background taken from the color_FFFFFF resource: the template
 * title and the template's designWidth and designHeight.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai6Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Font sizes 16 and 12 go through getDisplayService().getFontSize before becoming sp,
            // so the shown size depends on that service.
            Text(
                text = "价签展牌",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reads the size from ZHANPAI_6 itself, so this line follows the template rather than
            // a literal.
            Text(
                text = "${ZHANPAI_6.designWidth} x ${ZHANPAI_6.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Lays out eight images, imgList[0] to imgList[7], inside a 710rpx wall indented 20rpx. The left
 * column holds image 0 at 530 by 408rpx under a 20rpx top margin, with three 167rpx thumbnails
 * 16rpx below it at top 424rpx and left 0, 183 and 367rpx, the last ending at 534rpx, the width of
 * their row. Images 4 to 7 form a right column at left 546rpx, which is 530 plus a 16rpx gap, with
 * tops 20, 162, 303 and 445rpx.
 */
private fun zhanpai6ImageWall(): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss("width" to "710rpx", "height" to "550rpx", "marginLeft" to "20rpx", "position" to "fixed", "zIndex" to 1),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("display" to "inline-block", "width" to "530rpx", "marginTop" to "20rpx", "position" to "relative"),
            views = listOf(
                zhanpai6ImageNode(0, "530rpx", "408rpx"),
                posterNode(
                    type = "view",
                    css = posterCss("width" to "534rpx", "height" to "126rpx", "top" to "424rpx", "left" to "0", "position" to "absolute"),
                    views = listOf(
                        zhanpai6ImageNode(1, "167rpx", "126rpx", top = "0", left = "0", position = "absolute"),
                        zhanpai6ImageNode(2, "167rpx", "126rpx", top = "0", left = "183rpx", position = "absolute"),
                        zhanpai6ImageNode(3, "167rpx", "126rpx", top = "0", left = "367rpx", position = "absolute"),
                    ),
                ),
            ),
        ),
        zhanpai6ImageNode(4, "167rpx", "126rpx", top = "20rpx", left = "546rpx", position = "absolute"),
        zhanpai6ImageNode(5, "167rpx", "126rpx", top = "162rpx", left = "546rpx", position = "absolute"),
        zhanpai6ImageNode(6, "167rpx", "126rpx", top = "303rpx", left = "546rpx", position = "absolute"),
        zhanpai6ImageNode(7, "167rpx", "126rpx", top = "445rpx", left = "546rpx", position = "absolute"),
    ),
)

/**
 * Each call binds one imgList slot by putting the index into the source at build time, so index 3
 * yields "{{imgList[3]}}".
 */
private fun zhanpai6ImageNode(
    index: Int,
    width: String,
    height: String,
    top: String? = null,
    left: String? = null,
    position: String? = null,
): Map<String, Any?> = posterNode(
    type = "image",
    src = "{{imgList[$index]}}",
    css = buildMap {
        // Placement keys are added only when given, so image 0 in the wall carries no position,
        // left or top and takes its place from the flow of its parent view.
        position?.let { put("position", it) }
        left?.let { put("left", it) }
        top?.let { put("top", it) }
        put("width", width)
        put("height", height)
        // Every image is cropped to fill its box with the crop centred, whatever the source's
        // aspect ratio.
        put("objectFit", "cover")
        put("objectPosition", "50% 50%")
    },
)

/**
 * Fixed at 35rpx from the right and 630rpx from the top with a 500rpx width, so it spans 215rpx to
 * 715rpx of the 750rpx canvas. The first row puts the label, the 90rpx bold price and the unit
 * side by side, all aligned to the bottom, with the small texts given 24rpx line heights so they
 * line up with the foot of the 92rpx price line. The second row, 20rpx lower, joins car.firstPay
 * with car.newPrice and car.freePriceSlash, the last two in a single text node.
 */
private fun zhanpai6PriceBlock(): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss("position" to "fixed", "right" to "35rpx", "top" to "630rpx", "display" to "inline-block", "width" to "500rpx", "zIndex" to 1),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("height" to "92rpx"),
            views = listOf(
                posterNode(
                    type = "view",
                    css = posterCss("display" to "inline-block", "width" to "500rpx", "height" to "92rpx", "textAlign" to "right"),
                    views = listOf(
                        zhanpai6Text("售价：", "18rpx", "#333333", width = "90rpx", lineHeight = "24rpx", textAlign = "right", verticalAlign = "bottom"),
                        zhanpai6Text("{{car.price}}", "90rpx", "#C40000", lineHeight = "92rpx", verticalAlign = "bottom", fontWeight = "bold"),
                        zhanpai6Text("万", "18rpx", "#333333", width = "30rpx", lineHeight = "24rpx", marginLeft = "10rpx", textAlign = "left", verticalAlign = "bottom"),
                    ),
                ),
            ),
        ),
        posterNode(
            type = "view",
            css = posterCss("verticalAlign" to "top", "height" to "20rpx", "marginTop" to "20rpx"),
            views = listOf(
                posterNode(
                    type = "view",
                    css = posterCss("display" to "inline-block", "width" to "500rpx", "height" to "20rpx", "textAlign" to "right", "verticalAlign" to "top"),
                    views = listOf(
                        zhanpai6Text("{{car.firstPay}}", "16rpx", "#C40000", verticalAlign = "top"),
                        zhanpai6Text("{{car.newPrice}}{{car.freePriceSlash}}", "16rpx", "#333333", marginLeft = "0rpx", verticalAlign = "top"),
                    ),
                ),
            ),
        ),
    ),
)

/**
 * The css uses a linked map, so keys come out in a set order: display, width, fontSize, color,
 * then the optional alignment, lineHeight, margin and weight keys.
 */
private fun zhanpai6Text(
    text: String,
    fontSize: String,
    color: String,
    width: String? = null,
    textAlign: String? = null,
    verticalAlign: String? = null,
    lineHeight: String? = null,
    marginLeft: String? = null,
    fontWeight: String? = null,
): Map<String, Any?> = posterNode(
    type = "text",
    text = text,
    css = linkedMapOf<String, Any>().apply {
        // Always inline-block, so sibling texts in one view line up side by side; any argument
        // left null is simply not written, while a value such as marginLeft "0rpx" is written as
        // given.
        put("display", "inline-block")
        width?.let { put("width", it) }
        put("fontSize", fontSize)
        put("color", color)
        textAlign?.let { put("textAlign", it) }
        verticalAlign?.let { put("verticalAlign", it) }
        lineHeight?.let { put("lineHeight", it) }
        marginLeft?.let { put("marginLeft", it) }
        fontWeight?.let { put("fontWeight", it) }
    },
)

/**
 * Wraps the cells for the given config indexes, in list order, in one inline-block view inside a
 * 25rpx row. An empty list still yields the row, but the inner view then has no "views" key,
 * because posterNode drops empty child lists.
 */
private fun zhanpai6ConfigRow(indexes: List<Int>): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss("height" to "25rpx", "boxSizing" to "border-box"),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("display" to "inline-block"),
            views = indexes.map { zhanpai6ConfigCell(it) },
        ),
    ),
)

/**
 * A 210rpx cell, so three cells per row take 630rpx after the grid's 35rpx left offset. Inside it,
 * the 17rpx icon, the 6rpx gap and the 180rpx name add up to 203rpx. The icon's 4rpx top margin
 * plus its 17rpx height equals the name's 21rpx height, and lineClamp 1 keeps long names to one
 * line.
 */
private fun zhanpai6ConfigCell(index: Int): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "210rpx",
        "height" to "25rpx",
        "boxSizing" to "border-box",
        "display" to "inline-block",
        "verticalAlign" to "top",
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = ZHANPAI_6_CHECK_ICON,
            css = posterCss(
                "boxSizing" to "border-box",
                "display" to "{{configs[$index].iconDisplay}}",
                "width" to "17rpx",
                "height" to "17rpx",
                "marginTop" to "4rpx",
                "verticalAlign" to "top",
            ),
        ),
        posterNode(
            type = "text",
            text = "{{configs[$index].name}}",
            css = posterCss(
                "boxSizing" to "border-box",
                "fontSize" to "17rpx",
                "color" to "#000000",
                "marginLeft" to "6rpx",
                "display" to "inline-block",
                "verticalAlign" to "top",
                "lineClamp" to 1,
                "width" to "180rpx",
                "height" to "21rpx",
            ),
        ),
    ),
)

/**
 * The root node has css and views but no type, unlike the nodes from posterNode.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // A LinkedHashMap keeps the keys in the order type, src, text, css, views for every node.
    val map = LinkedHashMap<String, Any?>()
    if (type != null) {
        map["type"] = type
    }
    if (src != null) {
        map["src"] = src
    }
    if (text != null) {
        map["text"] = text
    }
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    return map
}

/**
 * Builds a LinkedHashMap in argument order; if a key is passed twice, the later value replaces the
 * earlier one but keeps the first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
