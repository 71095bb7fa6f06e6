/*
 * Defines one long poster preset as a nested map tree of background images, ten photo slots, car
 * text fields and a QR code, plus a Compose page that shows the preset's name and size. The tree
 * is built once, when the top-level CHANGTU_5 value is first initialised, from three private
 * helpers. posterCss makes ordered style maps, posterNode wraps a style map and children into a
 * node that omits unset keys, and posterDocument wraps the root. Strings in {{...}} form are
 * stored as literal text, and nothing in this file substitutes them. The page only reads CHANGTU_5
 * and its name constant, so the template and the page label cannot drift apart.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.changtu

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
 * Shared by the template's display name, its "name" value and the page heading, so one edit
 * renames all three.
 */
private const val CHANGTU_5_NAME = "长图"
/**
 * Stored under "key" in the template values, not used elsewhere in this file.
 */
private const val CHANGTU_5_KEY = "changtu_5"
/**
 * Stored under "category" in the template values.
 */
private const val CHANGTU_5_CATEGORY = "poster"

val CHANGTU_5 = PosterPresetTemplate(
    CHANGTU_5_NAME,
    4,
    750,
    4260,
    PosterPresetTemplateData(
        size = PosterTemplateSize(width = 750, height = 4260),
        values = mapOf(
            "key" to CHANGTU_5_KEY,
            "category" to CHANGTU_5_CATEGORY,
            "id" to 4,
            "name" to CHANGTU_5_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "4260rpx"),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg032.png",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "0",
                            "width" to "750rpx",
                            "height" to "4260rpx",
                            "zIndex" to -1,
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "590rpx",
                            "height" to "442rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "80rpx",
                            "marginTop" to "60rpx",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "80rpx",
                            "marginTop" to "250rpx",
                            "display" to "inline-block",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[1]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "290rpx",
                                    "height" to "218rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[2]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "290rpx",
                                    "height" to "218rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[3]}}",
                        css = posterCss(
                            "width" to "590rpx",
                            "height" to "442rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "80rpx",
                            "marginTop" to "130rpx",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "80rpx",
                            "marginTop" to "130rpx",
                            "display" to "inline-block",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[4]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "290rpx",
                                    "height" to "218rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[5]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "290rpx",
                                    "height" to "218rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[6]}}",
                        css = posterCss(
                            "width" to "590rpx",
                            "height" to "442rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "80rpx",
                            "marginTop" to "160rpx",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "80rpx",
                            "marginTop" to "180rpx",
                            "display" to "inline-block",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[7]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "290rpx",
                                    "height" to "218rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[8]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "290rpx",
                                    "height" to "218rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[9]}}",
                        css = posterCss(
                            "width" to "590rpx",
                            "height" to "442rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "80rpx",
                            "marginTop" to "180rpx",
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg033.png",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "0",
                            "width" to "750rpx",
                            "height" to "4260rpx",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "这是 {{car.licenceDate}} {{car.pinpai}} {{car.chexing}}",
                        css = posterCss(
                            "fontSize" to "26rpx",
                            "color" to "#000000",
                            "width" to "340rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "position" to "fixed",
                            "top" to "575rpx",
                            "left" to "300rpx",
                            "lineClamp" to 3,
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.mileage}}",
                        css = posterCss(
                            "fontSize" to "28rpx",
                            "color" to "#1a5ada",
                            "width" to "200rpx",
                            "marginTop" to "30rpx",
                            "position" to "fixed",
                            "top" to "1558rpx",
                            "left" to "480rpx",
                            "lineClamp" to 1,
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.posterPriceWanOrBlank}}",
                        css = posterCss(
                            "fontSize" to "28rpx",
                            "color" to "#dd0a0a",
                            "width" to "200rpx",
                            "marginTop" to "30rpx",
                            "position" to "fixed",
                            "top" to "2554rpx",
                            "left" to "480rpx",
                            "lineClamp" to 1,
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{shop.uinfo.phone}}",
                        css = posterCss(
                            "fontSize" to "28rpx",
                            "color" to "#f27519",
                            "width" to "200rpx",
                            "position" to "fixed",
                            "top" to "3900rpx",
                            "left" to "100rpx",
                            "lineClamp" to 1,
                            "textDecoration" to "underline",
                        ),
                    ),
                    posterNode(
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "3980rpx",
                            "left" to "510rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "180rpx",
                                    "height" to "180rpx",
                                    "padding" to "10rpx",
                                    "background" to "#ffffff",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "160rpx",
                                            "height" to "160rpx",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "扫码查看车辆详情",
                        css = posterCss(
                            "color" to "#FFFFFF",
                            "fontSize" to "22rpx",
                            "textAlign" to "right",
                            "position" to "fixed",
                            "right" to "65rpx",
                            "top" to "4165rpx",
                        ),
                    ),
                ),
            ),
        ),
    ),
    false,
    false,
    true,
    false,
)

/**
 * Shows only a centred label for the preset: its name and its design dimensions. The poster tree
 * is not rendered here.
 */
@Composable
fun ShopShareCarPostersChangtuChangtu5Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // The white background is resolved from the app's color resources, so it follows whatever
    // value R.color.color_FFFFFF holds.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // Centres the two labels as one block, both vertically and horizontally, inside the
        // full-size Box.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The heading size is requested from the display service with a base of 16 and taken
            // as sp. The caption below uses a base of 12 in the same way.
            Text(
                text = CHANGTU_5_NAME,
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reads designWidth and designHeight off CHANGTU_5 instead of repeating literals, so
            // the label tracks the template object. It is joined as "W x H".
            Text(
                text = "${CHANGTU_5.designWidth} x ${CHANGTU_5.designHeight}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Builds the root of the poster tree. Root css and views are always both present, even when empty,
 * unlike nodes built by posterNode.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> {
    // Keys are "css" then "views". mapOf with several pairs keeps that insertion order.
    return mapOf("css" to css, "views" to views)
}

/**
 * Builds one node map, adding a key only when its argument is set. Null type, src or text and an
 * empty css or views map are left out entirely, not stored as null or empty. For example,
 * posterNode(css = posterCss(), views = emptyList()) yields an empty map.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // buildMap keeps insertion order, so present keys always appear as type, src, text, css,
    // views, whatever order the caller passed them in.
    return buildMap {
        // Only a null type is skipped. An empty string would still be stored.
        if (type != null) put("type", type)
        // A null src is skipped, but an empty string is still stored.
        if (src != null) put("src", src)
        // Text is stored verbatim, including any {{...}} placeholders.
        if (text != null) put("text", text)
        // An empty style map is treated the same as no style, so no "css" key is written.
        if (css.isNotEmpty()) put("css", css)
        // Children are nested as a list of maps, and an empty list leaves out "views" altogether.
        if (views.isNotEmpty()) put("views", views)
    }
}

/**
 * Copies the pairs into a LinkedHashMap, so style keys keep their argument order. If a key is
 * repeated, the later value overwrites the earlier one but keeps the first position. Calling it
 * with no arguments gives an empty map, which posterNode then leaves out.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
