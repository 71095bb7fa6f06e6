/*
 * Builds one fixed poster layout as nested maps and wraps it, with its size and metadata, in a
 * PosterPresetTemplate held by the top-level value DUANTU_7. posterCss, posterNode and
 * posterDocument are the only builders, and they nest: posterCss makes ordered style maps,
 * posterNode puts a type, source, text, style and children into one node, and posterDocument joins
 * the root style with the top-level nodes. Text and image sources in double braces, such as
 * {{imgList[0]}} or {{car.mileage}}, are stored as literal strings; nothing in this file fills
 * them in. The composable page reads only the template's name and design size and shows them as
 * text.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.duantu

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
 * 短图海报模板。设计尺寸 750 x 1639。
 */
private const val DUANTU_7_KEY = "duantu_7"
/**
 * Category string used only as the "category" entry of the template's data map.
 */
private const val DUANTU_7_CATEGORY = "poster"
/**
 * The same name is used three times: as the first constructor argument, as the "name" entry in the
 * data map, and as the title on the page below.
 */
private const val DUANTU_7_NAME = "短图"

/**
 * A top-level val whose run block runs once, when the file's properties are first initialized, so
 * every reader gets the same template object. The run block's last expression, the constructor
 * call, becomes the value.
 */
val DUANTU_7: PosterPresetTemplate = run {
    // The root canvas is 750rpx by 1639rpx on white. Its top-level nodes are listed in this order:
    // a 50rpx image strip at the top, the main content block, the QR block, the shop-owner block
    // and a 50rpx image strip pinned to the bottom. The main block is 680rpx wide with a 35rpx
    // left margin, so 35 + 680 + 35 = 750 fills the width. Each row of two photos takes 330 + 15 +
    // 330 = 675rpx, which fits inside 680. The first photo and the price box take 433 + 35 + 206 =
    // 674rpx. Five photo slots are referenced, imgList[0] through imgList[4].
    val document = posterDocument(
        posterCss(
            "width" to "750rpx",
            "height" to "1639rpx",
            "background" to "#ffffff",
        ),
        listOf(
            posterNode(
                type = "image",
                src = "https://download.example/poster/puzzle/bg/bg007.png",
                css = posterCss("width" to "100%", "height" to "50rpx"),
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "680rpx",
                    "paddingTop" to "70rpx",
                    "paddingBottom" to "35rpx",
                    "marginLeft" to "35rpx",
                    "boxSizing" to "border-box",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "100%", "textAlign" to "left"),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "433rpx",
                                    "height" to "324rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "marginLeft" to "35rpx",
                                    "width" to "206rpx",
                                    "height" to "170rpx",
                                    "boxSizing" to "border-box",
                                    "background" to "#F0F0F0",
                                    "position" to "fixed",
                                    "right" to "10rpx",
                                    "top" to "154rpx",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "惊喜售价",
                                        css = posterCss(
                                            "width" to "100%",
                                            "display" to "block",
                                            "fontSize" to "26rpx",
                                            "textAlign" to "center",
                                            "marginTop" to "40rpx",
                                        ),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{car.posterPriceNoDownPayment}}",
                                        css = posterCss(
                                            "display" to "block",
                                            "width" to "100%",
                                            "lineClamp" to 1,
                                            "fontWeight" to "bold",
                                            "fontSize" to "45rpx",
                                            "color" to "#c6a122",
                                            "textAlign" to "center",
                                            "marginTop" to "-4rpx",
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
                            "marginTop" to "35rpx",
                            "marginBottom" to "20rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.pinpai}}{{car.chexing}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "fontWeight" to "bold",
                                    "color" to "#333333",
                                    "fontSize" to "38rpx",
                                    "width" to "680rpx",
                                    "textAlign" to "left",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "100%", "textAlign" to "left", "marginBottom" to "70rpx"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "marginLeft" to "340rpx",
                                    "marginBottom" to "15rpx",
                                    "background" to "#000000",
                                    "padding" to "4rpx 0rpx",
                                    "textAlign" to "center",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}} / {{car.mileage}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "color" to "#ffffff",
                                            "fontSize" to "24rpx",
                                            "width" to "100%",
                                            "textAlign" to "center",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "100%"),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[1]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginRight" to "15rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[2]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "100%"),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[3]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginRight" to "15rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[4]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "154rpx",
                    "boxSizing" to "border-box",
                    "position" to "fixed",
                    "bottom" to "90rpx",
                    "right" to "35rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "154rpx",
                            "height" to "154rpx",
                            "padding" to "6rpx",
                            "background" to "#ffffff",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{qr.url}}",
                                css = posterCss("width" to "154rpx", "height" to "154rpx"),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "扫一扫查看车辆详情",
                        css = posterCss(
                            "lineClamp" to 2,
                            "textAlign" to "right",
                            "fontSize" to "20rpx",
                            "width" to "180rpx",
                            "marginLeft" to "-15rpx",
                            "color" to "#333333",
                        ),
                    ),
                ),
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "510rpx",
                    "paddingBottom" to "35rpx",
                    "marginLeft" to "35rpx",
                    "boxSizing" to "border-box",
                    "marginTop" to "150rpx",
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
                            "width" to "350rpx",
                            "height" to "90rpx",
                            "marginLeft" to "10rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.nickname}}",
                                css = posterCss(
                                    "width" to "350rpx",
                                    "lineClamp" to 1,
                                    "color" to "#333333",
                                    "fontSize" to "30rpx",
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.phone}}",
                                css = posterCss(
                                    "width" to "350rpx",
                                    "lineClamp" to 1,
                                    "color" to "#333333",
                                    "fontSize" to "30rpx",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            posterNode(
                type = "image",
                src = "https://download.example/poster/puzzle/bg/bg008.png",
                css = posterCss(
                    "width" to "100%",
                    "height" to "50rpx",
                    "position" to "fixed",
                    "bottom" to "0rpx",
                    "left" to "0rpx",
                ),
            ),
        ),
    )
    // The values 750 and 1639 appear here as separate literals, again in PosterTemplateSize, and a
    // third time in the root css. The number 6 appears both as the second argument and as the
    // map's "id". The code does not link these copies, so a size or id change must be made at
    // every place. The whole document tree goes into the data map under the "poster" key.
    PosterPresetTemplate(
        DUANTU_7_NAME,
        6,
        750,
        1639,
        PosterPresetTemplateData(
            PosterTemplateSize(750, 1639),
            mapOf(
                "key" to DUANTU_7_KEY,
                "category" to DUANTU_7_CATEGORY,
                "id" to 6,
                "name" to DUANTU_7_NAME,
                "img" to "",
                "fuzzyIndex" to 0,
                "fuzzyQr" to "",
                "config" to false,
                "shoufu" to true,
                "poster" to document,
            ),
        ),
        true,
        false,
        true,
        false,
    )
}

/**
 * Draws a full-screen white box with two centered lines of text: the template name and its design
 * width and height. The poster document itself is not drawn here. The parameters have defaults, so
 * the page can be called with no arguments.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu7Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The Box fills the available space, takes its background from a color resource and centers
    // its single Column child in both directions.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.Center) {
        // The Column stacks the title above the size line, centering both vertically and
        // horizontally.
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The font size is whatever getDisplayService().getFontSize returns for 16f, used as
            // sp. The title uses a size of 16f, while the size line below uses 12f.
            Text(
                text = DUANTU_7_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reading DUANTU_7 here makes sure its run block has already built the template. The
            // line reads "width x height" from the template's designWidth and designHeight
            // properties.
            Text(
                text = "${DUANTU_7.designWidth} x ${DUANTU_7.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Unlike posterNode, it always writes both keys, "css" and "views", even when the map or the list
 * is empty. The result has exactly these two entries, in that order.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Only non-null fields and non-empty css/views are written to the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps insertion order, so a node's keys always come out in the order type,
    // src, text, css, views. For example, the top strip image yields {type, src, css}, with no
    // text or views key.
    val map = LinkedHashMap<String, Any>()
    // A null argument means the key is left out, not stored with a null value. This matches the
    // Map<String, Any> return type, which does not allow null values.
    if (type != null) {
        map["type"] = type
    }
    // Only image nodes in this file pass src, so text and view nodes carry no "src" key.
    if (src != null) {
        map["src"] = src
    }
    // Text may hold one or more placeholders joined with literal text, for example
    // "{{car.licenceDate}} / {{car.mileage}}". It is stored exactly as given.
    if (text != null) {
        map["text"] = text
    }
    // An empty style map is left out, so a node built as posterNode(type = "text", text = "x") has
    // only "type" and "text".
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    // Leaf nodes, meaning images and texts, get no "views" key. Only container views carry child
    // lists, and the children keep the order of the list.
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    // The mutable map is returned as a read-only Map. Callers in this file only nest it inside
    // other maps.
    return map
}

/**
 * linkedMapOf keeps the order of the arguments. Values can mix strings and numbers, as in
 * "lineClamp" to 1. If the same key is given twice, the later value wins but the entry keeps the
 * position of the first one. Calling it with no arguments returns an empty map, which posterNode
 * then leaves out.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
