/*
 * Defines one fixed poster layout as a preset template, plus a simple Compose page that shows that
 * template's name and size. The layout is a tree of plain maps built by three private helpers.
 * posterCss makes ordered style maps, posterNode wraps a node's type, source, text, style and
 * children, and posterDocument pairs the root style with the top-level nodes. The resulting tree
 * goes into the "poster" entry of the template's data map next to its key, category, id and name.
 * Text and image sources are placeholder strings such as {{car.pinpai}}, stored as written;
 * nothing in this file fills them in.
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
 * Side length in rpx of the QR image. It sits in a 152rpx white square with 6rpx top and left
 * margins, so 6 + 140 + 6 = 152 centres it. Changing this value alone does not resize that square
 * or its margins.
 */
private const val DUANTU_2_QR_SIZE = 140
/**
 * Stored under "key" in the template data map.
 */
private const val DUANTU_2_KEY = "duantu_2"
/**
 * Stored under "category" in the template data map.
 */
private const val DUANTU_2_CATEGORY = "poster"
/**
 * Used three times: as the template's first constructor argument, as the "name" data entry, and as
 * the heading on the preview page. Changing it changes all three.
 */
private const val DUANTU_2_NAME = "短图"

/**
 * Root canvas is 750 x 1639rpx with a white background. The first block flows from the top: a
 * 680rpx column with 35rpx side margin (35 + 680 + 35 = 750) holding the main photo imgList[0],
 * the title line and the date/mileage line. Two rows of paired photos, imgList[1]..[4], follow,
 * each 330 + 15 + 330 = 675rpx inside the 680 column. The price box, avatar row, QR square and
 * caption use fixed positions. The price box spans x 750 - 35 - 300 = 415 to 715 at top 700. The
 * QR square spans x 570 to 722 and y 1400 to 1552, and the caption sits at top 1560 just below it.
 * Nothing here checks that imgList holds five entries.
 */
val DUANTU_2 = PosterPresetTemplate(
    DUANTU_2_NAME,
    1,
    750,
    1639,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1639),
        mapOf(
            "key" to DUANTU_2_KEY,
            "category" to DUANTU_2_CATEGORY,
            "id" to 1,
            "name" to DUANTU_2_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1639rpx",
                    "background" to "#ffffff",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "marginLeft" to "35rpx",
                            "paddingTop" to "35rpx",
                            "paddingBottom" to "35rpx",
                            "boxSizing" to "border-box",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "100%",
                                    "height" to "510rpx",
                                    "marginTop" to "30rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "35rpx",
                                    "marginBottom" to "10rpx",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.pinpai}}{{car.chexing}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "fontWeight" to "bold",
                                            "color" to "#333333",
                                            "fontSize" to "40rpx",
                                            "width" to "100%",
                                            "textAlign" to "left",
                                        ),
                                    ),
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginBottom" to "35rpx",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}} / {{car.mileage}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "color" to "#999",
                                            "fontSize" to "24rpx",
                                            "width" to "60%",
                                            "textAlign" to "left",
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
                            "top" to "700rpx",
                            "right" to "35rpx",
                            "width" to "300rpx",
                            "verticalAlign" to "bottom",
                            "textAlign" to "right",
                            "zIndex" to 3,
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                ),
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
                            "marginLeft" to "35rpx",
                        ),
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
                        css = posterCss(
                            "width" to "680rpx",
                            "marginLeft" to "35rpx",
                        ),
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
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "500rpx",
                            "position" to "fixed",
                            "top" to "1430rpx",
                            "left" to "40rpx",
                            "verticalAlign" to "top",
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
                                    "marginLeft" to "20rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#000000",
                                            "fontSize" to "32rpx",
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#000000",
                                            "fontSize" to "24rpx",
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
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1400rpx",
                            "left" to "570rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "152rpx",
                                    "height" to "152rpx",
                                    "background" to "#FFFFFF",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "${DUANTU_2_QR_SIZE}rpx",
                                            "height" to "${DUANTU_2_QR_SIZE}rpx",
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
                        text = "扫一扫看车辆详情",
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to "20rpx",
                            "textAlign" to "right",
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1560rpx",
                            "right" to "34rpx",
                        ),
                    ),
                ),
            ),
        ),
    ),
    true,
    false,
    true,
    false,
)

/**
 * Preview screen for this preset. It renders only the template name and its design dimensions,
 * centred on a white background. The params and callback arguments have defaults, so the page can
 * be called with no arguments.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu2Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Fills the whole screen and centres its single child both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // Stacks the name above the size line, centred horizontally.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Heading text. Its size is whatever getDisplayService().getFontSize returns for 16f,
            // applied as sp.
            Text(
                text = DUANTU_2_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reads designWidth and designHeight back from the built DUANTU_2 object rather than
            // from the literals above, so it shows whatever the template holds, for example "750 x
            // 1639" when those properties carry the canvas size.
            Text(
                text = "${DUANTU_2.designWidth} x ${DUANTU_2.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Builds the root of the poster tree. Unlike posterNode, it always writes both "css" and "views",
 * even when they are empty, because the root keys are fixed.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> = mapOf(
    "css" to css,
    "views" to views,
)

// Only non-null fields and non-empty css/views end up in the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> = buildMap {
    // Every call in this file passes a type ("view", "image" or "text"), so this key is present on
    // all nodes built here.
    if (type != null) put("type", type)
    // Only image nodes pass src, so view and text nodes carry no "src" key at all rather than a
    // null one.
    if (src != null) put("src", src)
    // Only text nodes pass text. The value may mix literal characters with several placeholders,
    // as in "{{car.licenceDate}} / {{car.mileage}}".
    if (text != null) put("text", text)
    // Calling posterCss() with no pairs returns an empty map, which drops the "css" key here.
    if (css.isNotEmpty()) put("css", css)
    // Leaf nodes (text and image) never pass views, so only containers get a "views" list.
    if (views.isNotEmpty()) put("views", views)
}

/**
 * Keeps the style pairs in the order written, because linkedMapOf preserves insertion order. If a
 * key is repeated, the later value replaces the earlier one but keeps the first position. Values
 * may be strings or numbers, for example "lineClamp" to 1 or "zIndex" to 3.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
