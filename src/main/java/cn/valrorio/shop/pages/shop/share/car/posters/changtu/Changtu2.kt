/*
 * Defines one tall poster preset as a nested tree of string-keyed maps, and a small Compose screen
 * that previews it. The public CHANGTU_2 value wraps a canvas size and a data map whose "poster"
 * entry is built bottom-up by the private helpers: posterCss makes ordered style maps, posterNode
 * wraps one element with its optional children, and posterDocument makes the root holding page css
 * and the top-level views. Text and image sources are literal strings with {{...}} expressions
 * such as imgList indices, car fields, shop.uinfo.phone and qr.url; nothing in this file fills
 * them in. The composable only reads the template's name and design size to print them.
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

import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * Written only to the data map's "key" entry, which sits beside a numeric "id" of 1; the same 1 is
 * also passed as the template's second constructor argument.
 */
private const val CHANGTU_2_KEY = "changtu_2"
/**
 * Used in three places: the template's first constructor argument, the data map's "name" entry and
 * the title text of the composable. Renaming it changes all three at once.
 */
private const val CHANGTU_2_NAME = "长图"
/**
 * Written only to the "category" entry of the data map.
 */
private const val CHANGTU_2_CATEGORY = "poster"

/**
 * Built once when this file's top-level properties are initialised, then shared by every reader.
 * The 750 by 4260 canvas appears twice, in PosterTemplateSize and as rpx strings in the root css,
 * so a size change must touch both. Full-width blocks use marginLeft 30 and width 690, so 30 + 690
 * + 30 = 750. Paired rows use 340 + 10 + 340 = 690. The QR box (172 rpx) sits at left 50% with
 * marginLeft -86, half of 172, so it is centred. Its 160 rpx code plus 6 rpx margins gives 6 + 160
 * + 6 = 172. The caption's top of 4160 falls just below 3980 + 172 = 4152.
 */
val CHANGTU_2: PosterPresetTemplate = PosterPresetTemplate(
    CHANGTU_2_NAME,
    1,
    750,
    4260,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 4260),
        mapOf(
            "key" to CHANGTU_2_KEY,
            "category" to CHANGTU_2_CATEGORY,
            "id" to 1,
            "name" to CHANGTU_2_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "4260rpx",
                    "background" to "#FFFFFF"
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "鲁迅曾说过：幸福生活要从有一辆{{car.licenceDate}}的{{car.pinpai}} {{car.chexing}}开始。",
                        css = posterCss(
                            "fontSize" to "30rpx",
                            "color" to "#000000",
                            "width" to "690rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "lineClamp" to 3
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "display" to "inline-block",
                            "verticalAlign" to "top"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[1]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "marginLeft" to "10rpx",
                                    "verticalAlign" to "top"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "比如这辆，极具性价比，只要{{car.posterPriceWanYuanDotOrBlank}}",
                                        css = posterCss(
                                            "width" to "340rpx",
                                            "lineClamp" to 3,
                                            "verticalAlign" to "top"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "display" to "inline-block",
                            "verticalAlign" to "top"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[2]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "marginLeft" to "10rpx",
                                    "verticalAlign" to "top",
                                    "display" to "inline-block"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "全款不够也没关系，{{car.firstPay}}，其他的分期按月还。",
                                        css = posterCss(
                                            "width" to "340rpx",
                                            "lineClamp" to 3,
                                            "verticalAlign" to "top"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "display" to "inline-block"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[3]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%"
                                )
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[4]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "display" to "inline-block"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[5]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%"
                                )
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[6]}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "快看！嘎嘎新！再看！动力强劲！用过的人都说是省油神器！",
                        css = posterCss(
                            "fontSize" to "30rpx",
                            "color" to "#000000",
                            "width" to "690rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "lineClamp" to 3
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[7]}}",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx"
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "最后鲁迅还说出一串神秘数字让你细细品：",
                                css = posterCss(
                                    "fontSize" to "30rpx",
                                    "color" to "#000000"
                                )
                            ),
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.phone}}",
                                css = posterCss(
                                    "fontSize" to "30rpx",
                                    "color" to "#f10515",
                                    "textDecoration" to "underline",
                                    "marginLeft" to "6rpx"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[8]}}",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx"
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "{{imgList[9]}}",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx"
                        )
                    ),
                    posterNode(
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "3980rpx",
                            "left" to "50%",
                            "marginLeft" to "-86rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "172rpx",
                                    "height" to "172rpx",
                                    "background" to "#FFFFFF"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "160rpx",
                                            "height" to "160rpx",
                                            "marginTop" to "6rpx",
                                            "marginLeft" to "6rpx"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "扫码查看车辆详情",
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to "22rpx",
                            "textAlign" to "center",
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "4160rpx"
                        )
                    )
                )
            )
        )
    ),
    true
)

/**
 * Shows a centred preview card rather than the rendered poster, made of the preset name above its
 * design width and height. Because params, onBack and onNavigate all have default values, the page
 * can be called with no arguments at all.
 */
@Composable
fun ShopShareCarPostersChangtuChangtu2Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Fills all available space with the background colour from R.color.color_FFFFFF and centres
    // its single child both horizontally and vertically.
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the two labels, centring each one horizontally against the wider of the two.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // This is the title line. Its base size of 16f passes through
            // displayService.getFontSize before being converted to sp, so the final size depends
            // on what that service returns.
            Text(
                text = CHANGTU_2_NAME,
                fontSize = displayService.getFontSize(16f).sp,
                color = colorResource(R.color.color_000000)
            )
            // Reads designWidth and designHeight from CHANGTU_2 instead of repeating literal
            // numbers, so it prints whatever the template object reports, formatted as width, then
            // " x ", then height.
            Text(
                text = "${CHANGTU_2.designWidth} x ${CHANGTU_2.designHeight}",
                fontSize = displayService.getFontSize(12f).sp,
                color = colorResource(R.color.color_A9A9A9)
            )
        }
    }
}

/**
 * Builds the root of the poster tree. Unlike posterNode, it keeps both "css" and "views" even when
 * they are empty, so the root map always has exactly these two keys.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> = buildMap {
    // Each key is added only when its argument is non-null. Because buildMap keeps insertion
    // order, any keys that are present always come in the order type, src, text, css, views. The
    // fixed-position QR wrapper in CHANGTU_2 passes no type, so its map holds only css and views.
    type?.let { put("type", it) }
    // Image nodes pass src, and its {{...}} expression is stored exactly as given. In CHANGTU_2,
    // the slots imgList[0] through imgList[9] each appear exactly once, in top-to-bottom order,
    // followed by {{qr.url}}.
    src?.let { put("src", it) }
    // Text nodes pass text, which may mix fixed wording with expressions such as
    // {{car.licenceDate}}, {{car.firstPay}} or {{shop.uinfo.phone}}. These expressions are kept as
    // plain characters in the map.
    text?.let { put("text", it) }
    // An empty css map leaves the key out entirely instead of storing an empty map. Every node in
    // CHANGTU_2 passes css, so this key is present on all of its nodes.
    if (css.isNotEmpty()) put("css", css)
    // Image and text nodes pass no views, so only container nodes carry a "views" list. These are
    // the "view" rows and the QR wrapper. The first two rows pair an image with a same-sized 340
    // by 255 text box, and the next two pair two images.
    if (views.isNotEmpty()) put("views", views)
}

/**
 * Spreads the pairs into a LinkedHashMap, so style keys keep the order written at the call site.
 * If a key appears twice, the later value wins, but the key keeps the position of its first
 * occurrence. With no pairs, the result is an empty map, which posterNode then leaves out. Values
 * may be strings or numbers, as with "lineClamp" to 3.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
