/*
 * Defines one preset car-sharing poster template as a nested tree of maps, and a Compose page that
 * previews the template's name and design size. DUANTU_4 wraps a root built by posterDocument.
 * Inside it, posterNode adds type, source, text and child lists around the ordered style maps that
 * posterCss returns. Text and image sources hold "{{...}}" placeholders for car, shop, qr and
 * imgList fields, and nothing in this file fills them in. The whole tree is built once, when the
 * file's top-level properties are initialized, and then shared by every reader of DUANTU_4.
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
 * This key is stored under "key" in the template map.
 */
private const val DUANTU_4_KEY = "duantu_4"
/**
 * This category is stored under "category" in the template map.
 */
private const val DUANTU_4_CATEGORY = "poster"
/**
 * This name is stored under "name" in the template map, and the preview page also shows it as its
 * title, so the two always match.
 */
private const val DUANTU_4_NAME = "短图"

/**
 * The poster canvas is 750 by 1639 rpx with a white background. The content columns use 35rpx
 * margin, 680rpx content and 35rpx margin, which adds up to 750rpx. The QR block and the price are
 * fixed to the top right at 35rpx from the right edge. The author block is 35rpx plus 510rpx wide,
 * so it ends at 545rpx, left of the 154rpx QR column that starts at 561rpx (750 - 35 - 154). Each
 * grid row holds two 330rpx images with 15rpx between them, 675rpx in total, inside 680rpx.
 * imgList[0] is listed after imgList[1] to imgList[4], so it sits below the grid. The same value 3
 * appears as the second argument and as the "id" entry.
 */
val DUANTU_4 = PosterPresetTemplate(
    "短图",
    3,
    750,
    1639,
    PosterPresetTemplateData(
        PosterTemplateSize(
            750,
            1639
        ),
        mapOf(
            "key" to DUANTU_4_KEY,
            "category" to DUANTU_4_CATEGORY,
            "id" to 3,
            "name" to DUANTU_4_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1639rpx",
                    "background" to "#ffffff"
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "154rpx", "boxSizing" to "border-box", "position" to "fixed", "top" to "35rpx", "right" to "35rpx"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "154rpx", "height" to "154rpx", "padding" to "6rpx", "background" to "#ffffff"),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss("width" to "154rpx", "height" to "154rpx")
                                    )
                                )
                            ),
                            posterNode(
                                type = "text",
                                text = "扫一扫\n查看车辆详情",
                                css = posterCss(
                                    "lineClamp" to 2,
                                    "textAlign" to "right",
                                    "fontSize" to "20rpx",
                                    "width" to "160rpx",
                                    "color" to "#333333",
                                    "marginTop" to "10rpx"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "510rpx", "paddingBottom" to "35rpx", "marginLeft" to "35rpx", "boxSizing" to "border-box", "marginTop" to "40rpx", "display" to "inline-block", "verticalAlign" to "top"),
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
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss("display" to "inline-block", "width" to "350rpx", "height" to "90rpx", "marginLeft" to "10rpx", "verticalAlign" to "top"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss("width" to "350rpx", "lineClamp" to 1, "color" to "#333333", "fontSize" to "30rpx", "verticalAlign" to "top")
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss("width" to "350rpx", "lineClamp" to 1, "color" to "#333333", "fontSize" to "30rpx", "verticalAlign" to "top")
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("position" to "fixed", "top" to "260rpx", "right" to "35rpx", "width" to "300rpx", "verticalAlign" to "bottom", "textAlign" to "right"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("display" to "inline-block"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.posterPriceShort}}",
                                        css = posterCss("display" to "inline-block", "color" to "#C40000", "fontSize" to "50rpx", "lineHeight" to "50rpx", "fontWeight" to "bold", "verticalAlign" to "bottom")
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "680rpx", "marginLeft" to "35rpx", "paddingTop" to "35rpx", "boxSizing" to "border-box"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "marginBottom" to "20rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.pinpai}}{{car.chexing}}",
                                        css = posterCss("lineClamp" to 1, "fontWeight" to "bold", "color" to "#333333", "fontSize" to "40rpx", "width" to "490rpx", "textAlign" to "left")
                                    )
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "marginBottom" to "50rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}} / {{car.mileage}}",
                                        css = posterCss("lineClamp" to 1, "color" to "#999", "fontSize" to "24rpx", "width" to "60%", "textAlign" to "left")
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "680rpx", "marginLeft" to "35rpx", "marginTop" to "10rpx"),
                        views = listOf(
                            posterNode("image", "{{imgList[1]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginRight" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                            posterNode("image", "{{imgList[2]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"))
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "680rpx", "marginLeft" to "35rpx"),
                        views = listOf(
                            posterNode("image", "{{imgList[3]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginRight" to "15rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                            posterNode("image", "{{imgList[4]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"))
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss("width" to "680rpx", "marginLeft" to "35rpx", "height" to "510rpx", "marginTop" to "30rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                    ),
                    posterNode(
                        type = "image",
                        src = "https://download.example/poster/puzzle/bg/bg005.png",
                        css = posterCss("width" to "100%", "height" to "150rpx", "position" to "fixed", "bottom" to "0rpx", "left" to "0rpx", "zIndex" to 1)
                    )
                )
            )
        )
    ),
    true,
    false,
    true,
    false
)

/**
 * This preview screen shows only the template's name and its design size. It does not draw the
 * poster tree.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu4Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The box fills the screen with the white color resource and centers the column both ways.
    Box(
        modifier = Modifier.Companion
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Companion.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Companion.CenterHorizontally
        ) {
            // The title text is scaled through getDisplayService().getFontSize before it is turned
            // into sp.
            Text(
                text = DUANTU_4_NAME,
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // The size label reads designWidth and designHeight from the DUANTU_4 object. It shows
            // whatever those properties hold, not the rpx numbers written in the css.
            Text(
                text = "${DUANTU_4.designWidth} x ${DUANTU_4.designHeight}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Unlike posterNode, this always writes both "css" and "views", even when the style map or the
 * node list is empty, so the root always has the same two keys.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out null fields and empty css / child lists
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps insertion order, so every node iterates its keys as type, src, text,
    // css, views, skipping any key that was left out.
    val map = LinkedHashMap<String, Any>()
    // Only null is dropped here. An empty string type, src or text is still stored.
    if (type != null) {
        map["type"] = type
    }
    // The positional calls such as posterNode("image", "{{imgList[1]}}", ...) pass their second
    // argument here as src.
    if (src != null) {
        map["src"] = src
    }
    // The text stays as given, including any "\n" line breaks and "{{...}}" placeholders. For
    // example, "{{car.pinpai}}{{car.chexing}}" is stored as one string.
    if (text != null) {
        map["text"] = text
    }
    // Empty style maps are left out. For example, a node built with posterCss() and no pairs gets
    // no "css" key at all.
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    // A leaf node such as a text or image carries no "views" key. A view whose list is empty looks
    // the same as a leaf, apart from its type.
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    return map
}

/**
 * linkedMapOf keeps the pairs in the order they are given. If a key repeats, the later value wins
 * but the key keeps its first position, so posterCss("a" to 1, "b" to 2, "a" to 3) gives {a=3,
 * b=2}. With no arguments it returns an empty map, which posterNode then leaves out.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
