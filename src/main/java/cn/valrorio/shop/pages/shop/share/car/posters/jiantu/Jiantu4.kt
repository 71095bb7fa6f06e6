/*
 * Defines one preset poster template as nested maps, plus a preview screen for it. The tree is
 * built bottom up: posterCss makes ordered style maps, posterNode wraps a type, source, text,
 * style and children into one node, and posterDocument puts the root style and the top-level nodes
 * together. Style values use rpx lengths, and text and image fields carry "{{...}}" placeholder
 * strings for shop user, car, image list, config and QR data; this file passes them through
 * unchanged. The twelve config cells come from createConfigItem with indices 0 to 11, laid out in
 * four rows of three. The composable page reads the finished JIANTU_4 value only for its size and
 * does not draw the poster tree.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.jiantu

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
 * The template uses this name twice: as the first constructor argument and as the "name" entry of
 * the data map. The preview page's title is a separate escaped literal with the same code points,
 * so changing this constant does not change the page.
 */
private const val JIANTU_4_NAME = "\u7b80\u56fe"

/**
 * Written to the data map under "key". The template id 3 is not a constant: it appears once as the
 * second constructor argument and once as the "id" entry, so editing one leaves the other
 * unchanged.
 */
private const val JIANTU_4_KEY = "jiantu_4"

/**
 * Written to the data map under "category"; nothing else in this file reads it.
 */
private const val JIANTU_4_CATEGORY = "poster"

/**
 * Side of the QR image in rpx. The image sits in a 172rpx white square with 6rpx top and left
 * margins, so 6 + 160 + 6 = 172 fills the square evenly. The square's wrapper starts at left 50%
 * of the 750rpx canvas (375rpx) and has a margin of -86rpx, half of 172, so the square spans
 * 289rpx to 461rpx and is centred. Those 172, 6 and -86 figures are literals, so changing only
 * this constant breaks the centring.
 */
private const val JIANTU_4_QR_SIZE = 160

/**
 * 简图海报预设模板，设计尺寸 750 x 1500，fuzzyIndex=0。
 */
val JIANTU_4: PosterPresetTemplate = PosterPresetTemplate(
    JIANTU_4_NAME,
    3,
    750,
    1500,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1500),
        mapOf(
            "key" to JIANTU_4_KEY,
            "category" to JIANTU_4_CATEGORY,
            "id" to 3,
            "name" to JIANTU_4_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1500rpx",
                    "background" to "#ffffff",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "padding" to "35rpx 0rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box",
                            "borderBottom" to "2rpx dashed #C4C4C4",
                            "marginTop" to "40rpx",
                            "display" to "inline-block",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{shop.uinfo.portraitUrl}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "90rpx",
                                    "height" to "90rpx",
                                    "borderRadius" to "50%",
                                    "border" to "4rpx solid #ffffff",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "verticalAlign" to "top",
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "450rpx",
                                    "marginLeft" to "10rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss(
                                            "width" to "450rpx",
                                            "color" to "#333333",
                                            "fontSize" to "30rpx",
                                            "lineClamp" to 1,
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss(
                                            "width" to "450rpx",
                                            "color" to "#333333",
                                            "fontSize" to "30rpx",
                                            "lineClamp" to 1,
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "240rpx",
                            "right" to "35rpx",
                            "width" to "300rpx",
                            "verticalAlign" to "bottom",
                            "textAlign" to "right",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("display" to "inline-block"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.posterPriceShort}}",
                                        css = posterCss(
                                            "display" to "inline-block",
                                            "color" to "#C40000",
                                            "fontSize" to "50rpx",
                                            "lineHeight" to "50rpx",
                                            "fontWeight" to "bold",
                                            "verticalAlign" to "bottom",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "paddingTop" to "50rpx",
                            "paddingBottom" to "35rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.pinpai}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "color" to "#333333",
                                    "fontSize" to "40rpx",
                                    "lineHeight" to "44rpx",
                                    "width" to "50%",
                                    "fontWeight" to "bold",
                                    "textAlign" to "left",
                                    "marginBottom" to "10rpx",
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{car.chexing}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "color" to "#333333",
                                    "fontSize" to "30rpx",
                                    "lineHeight" to "34rpx",
                                    "width" to "100%",
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "8rpx",
                                    "display" to "inline-block",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}}",
                                        css = posterCss(
                                            "color" to "#000000",
                                            "width" to "200rpx",
                                            "fontSize" to "24rpx",
                                            "lineHeight" to "30rpx",
                                            "lineClamp" to 1,
                                            "marginRight" to "20rpx",
                                            "display" to "inline-block",
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{car.mileage}}",
                                        css = posterCss(
                                            "color" to "#000000",
                                            "width" to "170rpx",
                                            "fontSize" to "24rpx",
                                            "lineHeight" to "30rpx",
                                            "lineClamp" to 1,
                                            "marginRight" to "20rpx",
                                            "display" to "inline-block",
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{car.gearbox}}",
                                        css = posterCss(
                                            "color" to "#000000",
                                            "width" to "270rpx",
                                            "fontSize" to "24rpx",
                                            "lineHeight" to "30rpx",
                                            "lineClamp" to 1,
                                            "display" to "inline-block",
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "marginTop" to "32rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    createConfigItem(0),
                                    createConfigItem(1),
                                    createConfigItem(2),
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "4rpx",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    createConfigItem(3),
                                    createConfigItem(4),
                                    createConfigItem(5),
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "4rpx",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    createConfigItem(6),
                                    createConfigItem(7),
                                    createConfigItem(8),
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "4rpx",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    createConfigItem(9),
                                    createConfigItem(10),
                                    createConfigItem(11),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "100%",
                            "height" to "510rpx",
                            "marginBottom" to "40rpx",
                            "marginTop" to "80rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1230rpx",
                            "left" to "50%",
                            "marginLeft" to "-86rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "172rpx",
                                    "height" to "172rpx",
                                    "background" to "#FFFFFF",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "${JIANTU_4_QR_SIZE}rpx",
                                            "height" to "${JIANTU_4_QR_SIZE}rpx",
                                            "marginTop" to "6rpx",
                                            "marginLeft" to "6rpx",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "\u626b\u7801\u67e5\u770b\u8f66\u8f86\u8be6\u60c5",
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to "20rpx",
                            "textAlign" to "center",
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1400rpx",
                        ),
                    ),
                ),
            ),
        ),
    ),
    true,
    true,
    true,
)

/**
 * Preview screen for the template: it shows a title and the template's design size, centred on a
 * white page. The params, onBack and onNavigate arguments are accepted with empty defaults, but
 * the body never reads them, so callers may pass anything or nothing.
 */
@Composable
fun ShopShareCarPostersJiantuJiantu4Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Fills the whole available area so that the background colour resource covers the screen. It
    // centres its single child both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // Stacks the title above the size line. Both are centred horizontally and the stack is
        // centred vertically inside the Box.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The base size of 16 goes through the display service's getFontSize before it becomes
            // sp, so the final text size depends on that service and not only on this number. The
            // same applies to the 12 below.
            Text(
                text = "\u7b80\u56fe",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16.0f).sp,
            )
            // Reads width and height from the JIANTU_4 value instead of repeating 750 and 1500. If
            // the constructor arguments change, the preview follows them without any edit here.
            Text(
                text = "${JIANTU_4.designWidth} x ${JIANTU_4.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12.0f).sp,
            )
        }
    }
}

/** 配置项（切换图标 + 名称） */
private fun createConfigItem(index: Int): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "220rpx",
        "height" to "30rpx",
        "display" to "inline-block",
        "verticalAlign" to "top",
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = CONFIG_TOGGLE_ICON,
            css = posterCss(
                "display" to "{{configs[$index].iconDisplay}}",
                "width" to "22rpx",
                "height" to "22rpx",
                "marginTop" to "4rpx",
                "objectFit" to "cover",
                "objectPosition" to "50% 50%",
                "verticalAlign" to "top",
            ),
        ),
        posterNode(
            type = "text",
            text = "{{configs[$index].name}}",
            css = posterCss(
                "width" to "188rpx",
                "lineClamp" to 1,
                "fontSize" to "22rpx",
                "lineHeight" to "22rpx",
                "height" to "24rpx",
                "color" to "#000000",
                "marginLeft" to "6rpx",
                "display" to "inline-block",
                "verticalAlign" to "top",
            ),
        ),
    ),
)

/**
 * Unlike posterNode, it always writes both "css" and "views", even when they are empty. That gives
 * the root a fixed shape. The root style here is a 750 x 1500rpx white canvas, and its full-width
 * blocks are 680rpx wide with a 35rpx left margin, leaving 750 - 680 - 35 = 35rpx on the right.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> = mapOf("css" to css, "views" to views)

/** 生成海报节点，空值、空样式和空子节点不写入 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps insertion order, so keys always come out as type, src, text, css,
    // views, in whichever of those are present. The return type is a read-only Map, but the object
    // is this mutable map.
    val map = LinkedHashMap<String, Any>()
    // The map holds non-null values only, so an absent type is left out rather than stored as
    // null. Every call in this file passes a type.
    if (type != null) {
        map["type"] = type
    }
    // Only image nodes pass src here. The value is written as given, and a "{{...}}" placeholder
    // such as the QR url stays a plain string.
    if (src != null) {
        map["src"] = src
    }
    // Only text nodes pass text. For example, the nickname node gets keys type, text and css, with
    // no src and no views.
    if (text != null) {
        map["text"] = text
    }
    // An empty style map is dropped rather than written as an empty object. Every node built in
    // this file passes at least one style entry, so each one gets a "css" key.
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    // Leaf nodes (image and text) pass no children, so they get no "views" key. Only "view"
    // containers carry one, such as the four config rows with three cells each.
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    // The result is a fresh map on each call. So the twelve createConfigItem calls give twelve
    // separate node trees that differ only in the index inside their placeholders.
    return map
}

/**
 * Keeps the pairs in the order they were written. A repeated key would keep its first position but
 * take the later value. Values are Any because numbers such as lineClamp 1 sit beside rpx strings
 * in the same map.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)

/**
 * Image source shared by every config cell. In each cell, the icon's display style is bound to
 * that config entry's iconDisplay placeholder, so the data decides per cell whether the icon
 * shows. The cell's width budget is 22rpx icon + 6rpx text margin + 188rpx text = 216rpx, inside
 * the 220rpx cell, and three cells take 660 of the row's 680rpx.
 */
private const val CONFIG_TOGGLE_ICON = "https://assets.example/poster/puzzle/bg/toggle.png"
