/*
 * Defines one poster preset, DUANTU_8, as a tree of nested maps, plus a Compose page that previews
 * its name and design size. The private helpers at the end build that tree: posterCss makes
 * ordered style maps, posterNode makes one element map, and posterDocument joins the root style
 * with the top-level elements. The preset value is created when the file's top-level properties
 * are first used, and the page only reads it. Text and image sources such as {{imgList[0]}} or
 * {{qr.url}} are kept as plain strings inside the maps, and no code here fills them in.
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
 * Written into the data map under "key". It is the only place this identifier appears, so changing
 * it changes how the preset is labelled in its data.
 */
private const val DUANTU_8_KEY = "duantu_8"
/**
 * This one constant serves as the template's first constructor argument, as the data map's "name",
 * and as the preview page's title, so the three cannot drift apart.
 */
private const val DUANTU_8_NAME = "短图"
/**
 * Stored under "category" in the data map. The template constructor never receives it directly.
 */
private const val DUANTU_8_CATEGORY = "poster"

/**
 * The size 750 by 1639 appears three times: in the constructor arguments, in PosterTemplateSize,
 * and in the root css. The id 7 appears twice: as the second argument and as the data map's "id".
 * Change each value in every place together. Widths are chosen so children fit inside their
 * parents. In the header, 90rpx portrait + 10rpx margin + 350rpx text = 450rpx, inside the 510rpx
 * view. In each gallery row, 330 + 15 + 330 = 675rpx, inside the 680rpx column. In the QR box, the
 * 144rpx image plus 10rpx padding on each side gives 164rpx, matching its 164rpx wrapper.
 */
val DUANTU_8 = PosterPresetTemplate(
    DUANTU_8_NAME,
    7,
    750,
    1639,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1639),
        mapOf(
            "key" to DUANTU_8_KEY,
            "category" to DUANTU_8_CATEGORY,
            "id" to 7,
            "name" to DUANTU_8_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1639rpx", "background" to "#ffffff"),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg014.png",
                        css = posterCss(
                            "width" to "100%",
                            "height" to "1639rpx",
                            "position" to "absolute",
                            "top" to "0rpx",
                            "left" to "0rpx",
                            "zIndex" to -1,
                            "background" to "#FFFFFF"
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg015.png",
                        css = posterCss(
                            "width" to "338rpx",
                            "height" to "322rpx",
                            "position" to "absolute",
                            "top" to "0rpx",
                            "right" to "0rpx"
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("width" to "510rpx", "paddingBottom" to "35rpx", "marginLeft" to "35rpx", "boxSizing" to "border-box", "marginTop" to "50rpx"),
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
                                css = posterCss("display" to "inline-block", "width" to "350rpx", "height" to "90rpx", "marginLeft" to "10rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss("width" to "350rpx", "lineClamp" to 1, "color" to "#ffffff", "fontSize" to "30rpx")
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss("width" to "350rpx", "lineClamp" to 1, "color" to "#ffffff", "fontSize" to "30rpx")
                                    )
                                ),
                            )
                        ),
                    ),

                    posterNode(
                        type = "view",
                        css = posterCss("width" to "680rpx", "paddingTop" to "70rpx", "paddingBottom" to "35rpx", "marginLeft" to "35rpx", "boxSizing" to "border-box"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "textAlign" to "left"),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[0]}}",
                                        css = posterCss("width" to "433rpx", "height" to "324rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                                    )
                                ),
                            ),

                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%"),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[1]}}",
                                        css = posterCss("width" to "330rpx", "height" to "250rpx", "marginRight" to "15rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                                    ),
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[2]}}",
                                        css = posterCss("width" to "330rpx", "height" to "250rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                                    )
                                ),
                            ),

                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%"),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[3]}}",
                                        css = posterCss("width" to "330rpx", "height" to "250rpx", "marginRight" to "15rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                                    ),
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[4]}}",
                                        css = posterCss("width" to "330rpx", "height" to "250rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                                    )
                                ),
                            ),

                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "marginTop" to "35rpx", "marginBottom" to "20rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.pinpai}}{{car.chexing}}",
                                        css = posterCss("lineClamp" to 1, "fontWeight" to "bold", "color" to "#ffffff", "fontSize" to "40rpx", "width" to "680rpx", "textAlign" to "left")
                                    )
                                ),
                            ),

                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "textAlign" to "left", "marginBottom" to "35rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "view",
                                        css = posterCss("display" to "inline-block", "width" to "340rpx", "marginBottom" to "15rpx", "padding" to "4rpx 0rpx"),
                                        views = listOf(
                                            posterNode(
                                                type = "text",
                                                text = "{{car.licenceDate}} / {{car.mileage}}",
                                                css = posterCss("lineClamp" to 1, "color" to "#ffffff", "fontSize" to "24rpx", "textAlign" to "left")
                                            )
                                        ),
                                    )
                                ),
                            ),

                            posterNode(
                                type = "view",
                                css = posterCss("textAlign" to "left", "display" to "inline-block", "height" to "170rpx", "verticalAlign" to "bottom", "boxSizing" to "border-box"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.posterPriceShort}}",
                                        css = posterCss("verticalAlign" to "bottom", "lineClamp" to 1, "color" to "#c6a122", "fontWeight" to "bold", "fontSize" to "60rpx", "borderBottom" to "2rpx solid #c6a122")
                                    )
                                ),
                            )
                        ),
                    ),

                    posterNode(
                        type = "view",
                        css = posterCss("width" to "164rpx", "boxSizing" to "border-box", "position" to "fixed", "bottom" to "90rpx", "right" to "35rpx"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "164rpx", "height" to "164rpx", "padding" to "10rpx", "background" to "#ffffff"),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss("width" to "144rpx", "height" to "144rpx")
                                    )
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "扫一扫查看车辆详情",
                                css = posterCss("lineClamp" to 2, "textAlign" to "right", "fontSize" to "20rpx", "width" to "180rpx", "marginLeft" to "-15rpx", "marginTop" to "10rpx", "color" to "#ffffff")
                            )
                        ),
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
 * Preview screen for this preset that shows its name and design size, centred on a white
 * background. Every parameter has a default (an empty map and no-op lambdas), so the page can be
 * called with no arguments.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu8Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The size line reads designWidth and designHeight from the preset object instead of repeating
    // the numbers, so the preview follows any change to DUANTU_8.
    val template = DUANTU_8
    // Fills the whole screen, paints it with the color_FFFFFF resource, and centres its single
    // child, the Column, both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the title above the size line, with both centred horizontally and the pair
        // centred vertically.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The base size 16f goes through getDisplayService().getFontSize before becoming sp,
            // so the display service sets the final title size. The size line below passes 12f the
            // same way.
            Text(
                text = DUANTU_8_NAME,
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = colorResource(R.color.color_000000)
            )
            // The string template puts a space on each side of the x, giving text of the form "W x
            // H" from the two template fields.
            Text(
                text = "${template.designWidth} x ${template.designHeight}",
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(R.color.color_A9A9A9)
            )
        }
    }
}

/**
 * Unlike posterNode, this always writes both "css" and "views", even when they are empty, so the
 * root map always has exactly these two keys.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Only non-null fields and non-empty css/views are written into the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // A LinkedHashMap keeps insertion order, so anything that iterates a node sees the keys as
    // type, src, text, css, views, skipping the ones left out.
    val map = LinkedHashMap<String, Any>()
    // A null type leaves out the key entirely, not storing a null value. Every node built in this
    // file passes a type.
    if (type != null) {
        map["type"] = type
    }
    // Only the image nodes in this file pass src, so view and text nodes carry no "src" key.
    if (src != null) {
        map["src"] = src
    }
    // Only text nodes pass text here, including the templated ones such as
    // {{car.pinpai}}{{car.chexing}}, which are stored exactly as written.
    if (text != null) {
        map["text"] = text
    }
    // An empty css map is dropped, so posterNode(type = "view") alone would give just {type=view}.
    // Every node in this file passes some css.
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    // Leaf nodes get no "views" key at all rather than an empty list, so code that reads the tree
    // must treat a missing "views" as having no children.
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    // The mutable LinkedHashMap is handed back under the read-only Map type, and it is nested
    // as-is into its parent's views list.
    return map
}

/**
 * Spreads the pairs into a linkedMapOf, keeping argument order. With a repeated key, the last
 * value wins but the key keeps its first position. For example, posterCss("width" to "1", "height"
 * to "2", "width" to "3") gives {width=3, height=2}.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
