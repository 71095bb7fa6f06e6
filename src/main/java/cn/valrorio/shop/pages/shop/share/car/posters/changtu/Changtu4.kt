/*
 * Builds a preset long-poster template as a nested map tree, and a composable preview screen that
 * shows the template's name and size. The layout is 750 by 4260 rpx, with captions, nine photo
 * slots and a QR code. Three private builders assemble the tree. posterCss keeps style entries in
 * order, posterNode adds only the keys it is given, and posterDocument pairs the root style with
 * its child list. CHANGTU_4 is built when the file initializes, and the preview page reads its
 * designWidth and designHeight. The {{...}} placeholders in text and image sources stay literal,
 * since nothing here fills them in.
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
 * Category value copied into the template map's "category" entry.
 */
private const val CHANGTU_4_CATEGORY: String = "poster"
/**
 * Identifier stored under the template map's "key" entry.
 */
private const val CHANGTU_4_KEY: String = "changtu_4"
/**
 * The same name goes to the constructor and to the map's "name" entry.
 */
private const val CHANGTU_4_NAME: String = "长图"

/**
 * The id 3 and the size 750 by 4260 are repeated across the constructor arguments,
 * PosterTemplateSize and the root css, so they must be changed together. Content nodes span 30 +
 * 690 + 30 = 750 rpx. Paired images fit the same width as 340 + 10 + 340 = 690. The QR box is 172
 * wide, and left 50% with marginLeft -86 puts its centre at mid-width. Inside it, 6 + 160 + 6 =
 * 172 frames the code. The box ends at 3980 + 172 = 4152, just above the caption at 4160, which
 * leaves room inside the 4260 height.
 */
val CHANGTU_4: PosterPresetTemplate = PosterPresetTemplate(
    CHANGTU_4_NAME,
    3,
    750,
    4260,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 4260),
        mapOf(
            "key" to CHANGTU_4_KEY,
            "category" to CHANGTU_4_CATEGORY,
            "id" to 3,
            "name" to CHANGTU_4_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "4260rpx", "background" to "#FFFFFF"),
                views = listOf(
                    posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "30rpx", "lineClamp" to 3), text = "萃取的工艺，高贵的血统、华贵典雅在此刻完美融合，光芒四射。他就是{{car.pinpai}} {{car.chexing}}"),
                    posterNode("image", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx"), src = "{{imgList[0]}}"),
                    posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "30rpx"), text = "它风度翩翩，驰骋{{car.mileage}}"),
                    posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "10rpx", "lineClamp" to 3), text = "它低调奢华，只需{{car.posterPriceWanYuanOrBlank}}"),
                    posterNode("image", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx"), src = "{{imgList[1]}}"),
                    posterNode("image", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx"), src = "{{imgList[2]}}"),
                    posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "30rpx"), text = "铂金气质，自然优雅，给自己一点空间"),
                    posterNode("view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx", "display" to "inline-block"), views = listOf(
                        posterNode("image", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"), src = "{{imgList[3]}}"),
                        posterNode("image", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "10rpx"), src = "{{imgList[4]}}")
                    )),
                    posterNode("image", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx"), src = "{{imgList[5]}}"),
                    posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "30rpx"), text = "品质保障: {{shop.storeName}}"),
                    posterNode("view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "10rpx"), views = listOf(
                        posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#000000"), text = "幸福热线: "),
                        posterNode("text", css = posterCss("fontSize" to "30rpx", "color" to "#f10515", "textDecoration" to "underline", "marginLeft" to "6rpx"), text = "{{shop.uinfo.phone}}")
                    )),
                    posterNode("view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx", "display" to "inline-block"), views = listOf(
                        posterNode("image", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"), src = "{{imgList[6]}}"),
                        posterNode("image", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "10rpx"), src = "{{imgList[7]}}")
                    )),
                    posterNode("image", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx"), src = "{{imgList[8]}}"),
                    posterNode(css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "3980rpx", "left" to "50%", "marginLeft" to "-86rpx"), views = listOf(
                        posterNode("view", css = posterCss("width" to "172rpx", "height" to "172rpx", "background" to "#FFFFFF"), views = listOf(
                            posterNode("image", css = posterCss("width" to "160rpx", "height" to "160rpx", "marginTop" to "6rpx", "marginLeft" to "6rpx"), src = "{{qr.url}}")
                        ))
                    )),
                    posterNode("text", css = posterCss("color" to "#000000", "fontSize" to "22rpx", "textAlign" to "center", "width" to "750rpx", "position" to "fixed", "top" to "4160rpx"), text = "扫码查看车辆详情")
                )
            )
        )
    ),
    false,
    false,
    true,
    false,
)

/**
 * Shows a white screen with two centred lines: the template name and its design size.
 */
@Composable
fun ShopShareCarPostersChangtuChangtu4Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The Box fills the screen and centres the Column, so both lines appear in the middle.
    return Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The base size 16 goes through displayService.getFontSize, and the result is used as
            // sp.
            Text(
                text = "长图",
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp
            )
            // Reads the dimensions from CHANGTU_4, so the preview follows any change to the
            // template's size arguments.
            Text(
                text = "${CHANGTU_4.designWidth} x ${CHANGTU_4.designHeight}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * Wraps a style map and a child list into the root node, and keeps both keys even when they are
 * empty.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> {
    return mapOf("css" to css, "views" to views)
}

/**
 * Builds one node map in which each argument becomes a key only when it is set. That is why the
 * wrapper around the QR code has no "type" key and leaf nodes have no "views".
 */
private fun posterNode(
    type: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
    src: String? = null,
    text: String? = null,
): Map<String, Any> {
    // buildMap keeps insertion order, so keys appear as type, src, text, css, views whenever they
    // are present.
    return buildMap {
        // Null type, src or text are skipped rather than stored as null, which lets the map's
        // value type stay Any.
        type?.let { put("type", it) }
        src?.let { put("src", it) }
        text?.let { put("text", it) }
        // An empty style or child list is left out entirely rather than written as an empty entry.
        if (css.isNotEmpty()) put("css", css)
        if (views.isNotEmpty()) put("views", views)
    }
}

/**
 * Turns style pairs into a map that keeps the given order. If a key repeats, its later value wins
 * but stays in the key's first position.
 */
private fun posterCss(vararg entries: Pair<String, Any>): Map<String, Any> {
    return linkedMapOf(*entries)
}
