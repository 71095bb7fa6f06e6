/*
 * Builds one preset poster template as a nested tree of plain maps, and a small Compose page that
 * previews that template's name and design size. The tree is built from the inside out. posterCss
 * turns style pairs into ordered maps, posterNode wraps a style, an optional type, src, text and
 * children into one node map, and posterDocument joins the root style with the top-level node
 * list. The finished tree sits under the "poster" key of the metadata map given to
 * PosterPresetTemplateData. The preview page reads only the name constant and the template's
 * designWidth and designHeight.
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
 * Stored as the "key" entry of the template metadata map below.
 */
private const val CHANGTU_1_KEY = "changtu_1"
/**
 * Used in three places: the first PosterPresetTemplate argument, the "name" metadata entry and the
 * preview page's title. Changing this one value changes all three.
 */
private const val CHANGTU_1_NAME = "长图"
private const val CHANGTU_1_CATEGORY = "poster"

/**
 * The canvas size 750 by 4260 is written three times: as positional arguments, in
 * PosterTemplateSize, and as the root "width" and "height" css. Changing the size means editing
 * each one. Content nodes use marginLeft 30rpx and width 690rpx, so 30 + 690 leaves a matching
 * 30rpx gap on the right. Each two-image row is 340 + 10 + 340 = 690rpx, so it fits the same
 * column. Placeholder strings in double braces, such as imgList[0] through imgList[8], stay
 * literal text here; nothing in this file fills them in.
 */
val CHANGTU_1 = PosterPresetTemplate(
    CHANGTU_1_NAME,
    0,
    750,
    4260,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 4260),
        mapOf(
            "key" to CHANGTU_1_KEY,
            "category" to CHANGTU_1_CATEGORY,
            "id" to 0,
            "name" to CHANGTU_1_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "4260rpx",
                    "background" to "#FFFFFF",
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                        ),
                        src = "{{imgList[0]}}",
                    ),
                    posterNode(
                        type = "text",
                        css = posterCss(
                            "fontSize" to "30rpx",
                            "color" to "#000000",
                            "width" to "690rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "lineClamp" to 3,
                        ),
                        text = "我想把我的{{car.pinpai}} {{car.chexing}}卖了，因为我下周将要去浪迹天涯了。",
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx", "display" to "inline-block"),
                        views = listOf(
                            posterNode(
                                type = "image",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                                src = "{{imgList[1]}}",
                            ),
                            posterNode(
                                type = "image",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx",
                                ),
                                src = "{{imgList[2]}}",
                            ),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        css = posterCss(
                            "fontSize" to "30rpx",
                            "color" to "#000000",
                            "width" to "690rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "lineClamp" to 3,
                        ),
                        text = "我也懒得打广告，它只行驶了{{car.mileage}}，你只需出{{car.posterPriceBlank}}万元就可以拥有它了",
                    ),
                    posterNode(
                        type = "image",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                        ),
                        src = "{{imgList[3]}}",
                    ),
                    posterNode(
                        type = "text",
                        css = posterCss(
                            "fontSize" to "30rpx",
                            "color" to "#000000",
                            "width" to "690rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                            "lineClamp" to 3,
                        ),
                        text = "如果你手头没有这么多现金，也没关系，{{car.firstPay}}，然后每月分期付款{{car.monthPayVal}}元就行了。",
                    ),
                    posterNode(
                        type = "image",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                        ),
                        src = "{{imgList[4]}}",
                    ),
                    posterNode(
                        type = "text",
                        css = posterCss(
                            "fontSize" to "30rpx",
                            "color" to "#000000",
                            "width" to "690rpx",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                        ),
                        text = "车况精品，欢迎随时来试驾。",
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx", "display" to "inline-block"),
                        views = listOf(
                            posterNode(
                                type = "image",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                                src = "{{imgList[5]}}",
                            ),
                            posterNode(
                                type = "image",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "340rpx",
                                    "height" to "255rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "marginLeft" to "10rpx",
                                ),
                                src = "{{imgList[6]}}",
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx"),
                        views = listOf(
                            posterNode(
                                type = "text",
                                css = posterCss(
                                    "fontSize" to "30rpx",
                                    "color" to "#000000",
                                ),
                                text = "记住我的电话哦",
                            ),
                            posterNode(
                                type = "text",
                                css = posterCss(
                                    "fontSize" to "30rpx",
                                    "color" to "#f10515",
                                    "textDecoration" to "underline",
                                    "marginLeft" to "6rpx",
                                ),
                                text = "{{shop.uinfo.phone}}",
                            ),
                            posterNode(
                                type = "text",
                                css = posterCss(
                                    "fontSize" to "30rpx",
                                    "color" to "#000000",
                                ),
                                text = "你亲爱的朋友{{shop.uinfo.nickname}}",
                            ),
                        ),
                    ),
                    posterNode(
                        type = "image",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                        ),
                        src = "{{imgList[7]}}",
                    ),
                    posterNode(
                        type = "image",
                        css = posterCss(
                            "width" to "690rpx",
                            "height" to "518rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "marginLeft" to "30rpx",
                            "marginTop" to "30rpx",
                        ),
                        src = "{{imgList[8]}}",
                    ),
                    posterNode(
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "3990rpx",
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
                                            "width" to "160rpx",
                                            "height" to "160rpx",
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
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to "22rpx",
                            "textAlign" to "center",
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "4165rpx",
                        ),
                        text = "扫码查看车辆详情",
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
 * Shows a centred preview of the template on a white full-screen background. It has two lines: the
 * template name, and the design size formatted as "width x height" from CHANGTU_1. Nothing here
 * uses params, onBack or onNavigate.
 */
@Composable
fun ShopShareCarPostersChangtuChangtu1Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // fillMaxSize makes the box cover the whole screen. contentAlignment Center then centres the
    // column on both axes.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // The plain Modifier lets the column wrap its content, so the enclosing Box does the
        // centring. Arrangement.Center only matters if the column is given more height than its
        // two texts need.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The base size 16f goes through displayService.getFontSize, and whatever number comes
            // back is used as sp.
            Text(
                text = CHANGTU_1_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
            )
            // Reads the two size properties from the top-level CHANGTU_1 value, which is built
            // once at file initialisation. The title gets 16f and this line gets 12f, so the size
            // text is smaller and grey.
            Text(
                text = "${CHANGTU_1.designWidth} x ${CHANGTU_1.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Builds the root of the poster tree. It holds only "css" and "views", never a "type" key, unlike
 * the nodes made by posterNode.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> {
    // mapOf keeps "css" before "views", so the root's key order is fixed.
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

/**
 * Builds one node map and leaves out every key whose argument is null or empty. The outer wrapper
 * around the QR code is called with no type, so its map has no "type" entry at all. A node with no
 * arguments gives an empty map.
 */
private fun posterNode(
    type: String? = null,
    css: Map<String, Any> = emptyMap(),
    src: String? = null,
    text: String? = null,
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // buildMap keeps insertion order, so keys always come out as type, src, text, css, views,
    // whatever order the caller wrote the named arguments in. For example, the QR image passes src
    // before css and text-free, giving the keys type, src, css.
    return buildMap {
        // A null argument adds no key. An empty string is not null, so it would still be stored.
        type?.let { put("type", it) }
        src?.let { put("src", it) }
        text?.let { put("text", it) }
        // An empty style map is left out rather than stored as an empty "css" entry. Every styled
        // node in this template passes at least one pair, so this applies only to calls without
        // css.
        if (css.isNotEmpty()) put("css", css)
        // Children are stored only when the list is non-empty, so leaf images and texts carry no
        // "views" key. Child lists are the maps already built by nested posterNode calls, so the
        // tree is finished from the innermost node outward.
        if (views.isNotEmpty()) put("views", views)
    }
}

/**
 * Turns the style pairs into one map. If a key repeats, the later value wins but the key keeps its
 * first position, because re-inserting a key into a linked map does not move it.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> {
    // linkedMapOf keeps the pairs in the order written. So "position", "top", "left" and
    // "marginLeft" on the QR wrapper come out in the order listed. That wrapper uses left 50% with
    // marginLeft -86rpx, and 86 is half of the 172rpx white box, so the box is centred on the
    // 750rpx canvas. Inside it, 6 + 160 + 6 = 172 centres the QR image. The box spans top 3990 to
    // 4162, and the caption's fixed top of 4165 puts it 3rpx below.
    return linkedMapOf(*values)
}
