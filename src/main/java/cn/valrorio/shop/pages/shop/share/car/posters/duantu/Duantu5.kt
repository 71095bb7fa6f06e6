/*
 * Builds one preset poster template as a nested tree of ordered maps, and a Compose page that
 * shows that template's name and size. The tree comes from three private helpers: posterCss builds
 * style maps, posterNode wraps them into typed nodes with nested views, and posterDocument wraps
 * the top-level nodes into the root. The tree holds placeholders such as {{qr.url}},
 * {{car.pinpai}} and {{imgList[0]}} to {{imgList[4]}}, and this file leaves them unfilled.
 * DUANTU_5 is built once when the file's top-level properties are set up, and the page only reads
 * it for display.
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

import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * These are `const` values, so the compiler inlines them wherever they are used, including inside
 * the DUANTU_5 initializer; the category goes into the template data under the "category" key.
 */
private const val DUANTU_5_CATEGORY = "poster"
/**
 * Goes into the template data under the "key" entry; nothing else in this file reads it.
 */
private const val DUANTU_5_KEY = "duantu_5"
/**
 * Used in three places: the first argument of PosterPresetTemplate, the "name" entry of the data
 * map, and the heading on the page below, so changing it here updates all three.
 */
private const val DUANTU_5_NAME = "短图"

/**
 * Preset poster template; the `poster` entry holds the layout tree of css/views nodes.
 */
val DUANTU_5 = PosterPresetTemplate(
    DUANTU_5_NAME,
    4,
    750,
    1639,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1639),
        mapOf(
            "key" to DUANTU_5_KEY,
            "category" to DUANTU_5_CATEGORY,
            "id" to 4,
            "name" to DUANTU_5_NAME,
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
                        css = posterCss(
                            "width" to "154rpx",
                            "boxSizing" to "border-box",
                            "position" to "fixed",
                            "top" to "35rpx",
                            "right" to "35rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "154rpx",
                                    "height" to "154rpx",
                                    "padding" to "6rpx",
                                    "background" to "#ffffff"
                                ),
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
                                text = "扫一扫查看车辆详情",
                                css = posterCss(
                                    "lineClamp" to 2,
                                    "textAlign" to "right",
                                    "fontSize" to "20rpx",
                                    "width" to "180rpx",
                                    "color" to "#333333",
                                    "marginLeft" to "-20rpx",
                                    "marginTop" to "10rpx"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "510rpx",
                            "paddingBottom" to "35rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box",
                            "marginTop" to "80rpx",
                            "display" to "inline-block"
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
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "350rpx",
                                    "height" to "90rpx",
                                    "marginLeft" to "10rpx"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#333333",
                                            "fontSize" to "30rpx"
                                        )
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#333333",
                                            "fontSize" to "30rpx"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "paddingTop" to "35rpx",
                            "paddingBottom" to "35rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "marginBottom" to "20rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.pinpai}}{{car.chexing}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "fontWeight" to "bold",
                                            "color" to "#333333",
                                            "fontSize" to "40rpx",
                                            "width" to "680rpx",
                                            "textAlign" to "left"
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "100%", "marginBottom" to "15rpx"),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}} / {{car.mileage}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "color" to "#999",
                                            "fontSize" to "24rpx",
                                            "width" to "60%",
                                            "textAlign" to "left"
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "verticalAlign" to "bottom",
                                    "textAlign" to "left"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "view",
                                        css = posterCss("display" to "inline-block", "width" to "100%"),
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
                                                    "verticalAlign" to "bottom"
                                                )
                                            )
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "100%",
                                    "height" to "510rpx",
                                    "marginTop" to "40rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%"
                                )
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
                                            "objectPosition" to "50% 50%"
                                        )
                                    ),
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[2]}}",
                                        css = posterCss(
                                            "width" to "330rpx",
                                            "height" to "250rpx",
                                            "marginTop" to "15rpx",
                                            "objectFit" to "cover",
                                            "objectPosition" to "50% 50%"
                                        )
                                    )
                                )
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
                                            "objectPosition" to "50% 50%"
                                        )
                                    ),
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[4]}}",
                                        css = posterCss(
                                            "width" to "330rpx",
                                            "height" to "250rpx",
                                            "marginTop" to "15rpx",
                                            "objectFit" to "cover",
                                            "objectPosition" to "50% 50%"
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        )
    ),
    true,
    false,
    true,
    false,
)

/**
 * Builds the root map, which always has exactly the keys "css" and "views". Unlike posterNode, it
 * keeps both keys even when they are empty. For DUANTU_5 the root css gives a 750rpx by 1639rpx
 * page, the same numbers passed to PosterTemplateSize. The root has three top-level views: a block
 * fixed 35rpx from the top and right holding the QR image and caption, a profile row, and the car
 * details column. Worked numbers: the column is 680rpx wide with a 35rpx left margin, so it ends
 * at 715rpx and leaves 35rpx free on the right.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> {
    // mapOf with several pairs keeps the order in which they are given, so a consumer iterating
    // the result sees "css" before "views".
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

/**
 * Builds one node and writes only the fields the caller supplied. Every parameter defaults to
 * absent. Example: the QR image call passes type "image", src "{{qr.url}}" and a two-entry css, so
 * the result is {type, src, css} with no "text" or "views" key. A text node such as the nickname
 * line gets type, text and css. Container nodes of type "view" get type, css and views.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // A linked map fixes the key order as type, src, text, css, views, whatever order the caller
    // wrote the named arguments in, so every node iterates in the same order.
    val out = linkedMapOf<String, Any?>()
    // For type, src and text, only null leaves a field out. Any non-null string, even an empty
    // one, is written to the node.
    if (type != null) out["type"] = type
    if (src != null) out["src"] = src
    if (text != null) out["text"] = text
    // This check tests emptiness, not null. The default emptyMap() and an explicit posterCss()
    // with no pairs both produce a node with no "css" key, so a consumer cannot tell those two
    // cases apart.
    if (css.isNotEmpty()) out["css"] = css
    // Leaf nodes such as text and image never pass views, so they carry no "views" key at all
    // rather than an empty list. A consumer must treat a missing key as having no children.
    if (views.isNotEmpty()) out["views"] = views
    // The declared return type is the read-only Map interface, but the object is the mutable
    // linked map built above.
    return out
}

/**
 * Turns the style pairs into a map that keeps the order they were written in. Values keep their
 * own types: "lineClamp" to 2 stays an Int, and "154rpx" stays a string, because this function
 * does no unit parsing. If a key appears twice, the later value replaces the earlier one, but the
 * key keeps its first position, as LinkedHashMap does.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    // The spread operator passes the vararg array on to linkedMapOf as individual pairs.
    return linkedMapOf(*values)
}

/**
 * Shows a simple placeholder screen with the template name and a dimension line. It does not lay
 * out or render the poster tree built above. Every parameter has a default, so callers can invoke
 * it with no arguments.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu5Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The Box fills the space it is given and paints the color_FFFFFF resource as its background
    // behind the content. contentAlignment Center places the Column in the middle on both axes.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // Horizontal centering lines up the shorter dimension line under the name, so the two
        // texts share a center line inside the Box.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The heading's base size of 16 goes through displayService.getFontSize, and the
            // returned value becomes sp. The actual scaling is decided by displayService, not
            // here.
            Text(
                text = DUANTU_5_NAME,
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
            )
            // The string template joins designWidth and designHeight with " x ". For example,
            // values of 750 and 1639 read "750 x 1639". The base size of 12 goes through the same
            // displayService scaling as the heading.
            Text(
                text = "${DUANTU_5.designWidth} x ${DUANTU_5.designHeight}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
    }
}
