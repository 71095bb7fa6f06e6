/*
 * Declares a preset long-poster template, 750 by 4260 rpx, together with a small Compose page that
 * previews its name and size. The poster itself is plain nested maps: posterDocument wraps the
 * page CSS and the top-level node list, posterNode builds each node, and posterCss builds each
 * style map. Placeholders such as {{imgList[0]}}, {{car.pinpai}} and {{qr.url}} stay as literal
 * strings here and are resolved elsewhere. The widths add up to the canvas: each image row uses
 * 340 + 10 + 340 = 690rpx, which equals 750 minus the two 30rpx side margins.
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
 * These constants are shared by the template map and the preview page, so the stored name and the
 * displayed title stay identical.
 */
private const val CHANGTU_3_CATEGORY = "poster"
private const val CHANGTU_3_KEY = "changtu_3"
private const val CHANGTU_3_NAME = "长图"

/**
 * changtu_3 长图 海报 预设模板.
 */
val CHANGTU_3: PosterPresetTemplate = PosterPresetTemplate(
    CHANGTU_3_NAME,
    2,
    750,
    4260,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 4260),
        mapOf(
            "key" to CHANGTU_3_KEY,
            "category" to CHANGTU_3_CATEGORY,
            "id" to 2,
            "name" to CHANGTU_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                posterCss("width" to "750rpx", "height" to "4260rpx", "background" to "#FFFFFF"),
                listOf(
                    posterNode("image", "{{imgList[0]}}", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx")),
                    posterNode("text", text = "昨晚的布加迪威龙每次过弯都得推头，秋名山那么多急弯，尤其是最后那五连发急弯，每次都找不准最好的位置，那么怎样才能过好这几个弯呢？阿杰说：除非是{{car.pinpai}} {{car.chexing}}", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "30rpx", "lineClamp" to 5)),
                    posterNode("view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx", "display" to "inline-block"), views = listOf(
                        posterNode("image", "{{imgList[1]}}", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                        posterNode("image", "{{imgList[2]}}", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "10rpx")),
                    )),
                    posterNode("text", text = "有人问阿杰，想要得到这款车需要多少money？阿杰淡定道：只要{{car.posterPriceWanYuanDotOrBlank}}", css = posterCss("fontSize" to "30rpx", "color" to "#000000", "width" to "690rpx", "marginLeft" to "30rpx", "marginTop" to "30rpx", "lineClamp" to 3)),
                    posterNode("view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx", "display" to "inline-block"), views = listOf(
                        posterNode("image", "{{imgList[3]}}", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                        posterNode("image", "{{imgList[4]}}", css = posterCss("display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "10rpx")),
                    )),
                    posterNode("view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx"), views = listOf(
                        posterNode("text", text = "那么要去哪里买呢？杰伦留下了一串数字：", css = posterCss("fontSize" to "30rpx", "color" to "#000000")),
                        posterNode("text", text = "{{shop.uinfo.phone}}", css = posterCss("fontSize" to "30rpx", "color" to "#f10515", "textDecoration" to "underline", "marginLeft" to "6rpx")),
                    )),
                    posterNode("image", "{{imgList[5]}}", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx")),
                    posterNode("image", "{{imgList[6]}}", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx")),
                    posterNode("image", "{{imgList[7]}}", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx")),
                    posterNode("image", "{{imgList[8]}}", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx")),
                    posterNode(css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "3980rpx", "left" to "50%", "marginLeft" to "-86rpx"), views = listOf(
                        posterNode("view", css = posterCss("width" to "172rpx", "height" to "172rpx", "background" to "#FFFFFF"), views = listOf(
                            posterNode("image", "{{qr.url}}", css = posterCss("width" to "160rpx", "height" to "160rpx", "marginTop" to "6rpx", "marginLeft" to "6rpx")),
                        )),
                    )),
                    posterNode("text", text = "扫码查看车辆详情", css = posterCss("color" to "#000000", "fontSize" to "22rpx", "textAlign" to "center", "width" to "750rpx", "position" to "fixed", "top" to "4160rpx")),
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
 * Always returns both "css" and "views" keys, even when they are empty. posterNode, by contrast,
 * drops empty fields.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any?>>): Map<String, Any?> {
    return mapOf("css" to css, "views" to views)
}

/**
 * Builds a node map that holds only the fields supplied, added in the order type, src, text, css,
 * views; mutableMapOf keeps insertion order. Null arguments and empty css or views are omitted, so
 * a call with only css and views gives a node with no "type" key. The QR wrapper near the end is
 * built that way. That wrapper is fixed at top 3980rpx and left 50% with marginLeft -86rpx, which
 * is half of its 172rpx child, so the box is centred. The 160rpx QR image plus 6rpx margins on
 * each side fills that 172rpx box. The caption at 4160rpx starts below the box's bottom edge at
 * 3980 + 172 = 4152rpx.
 */
private fun posterNode(type: String? = null, src: String? = null, text: String? = null, css: Map<String, Any?> = emptyMap(), views: List<Map<String, Any?>> = emptyList()): Map<String, Any?> {
    val node = mutableMapOf<String, Any?>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * Returns a LinkedHashMap, so style properties keep the order they were passed in. If a key is
 * repeated, the later pair overwrites the earlier value. Values are non-null Any, so numbers like
 * lineClamp 5 stay numeric rather than becoming strings.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> {
    return linkedMapOf(*values)
}
/**
 * Previews the template by showing its name and design size, with no rendering of the poster
 * layout itself.
 */
@Composable
fun ShopShareCarPostersChangtuChangtu3Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The Box fills the available space on a white colour resource and centres its single Column
    // child.
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The font size goes through getDisplayService().getFontSize before the sp conversion,
            // so the 16f base may be adjusted by that service rather than used as is.
            Text(text = CHANGTU_3_NAME, color = colorResource(id = R.color.color_000000), fontSize = getDisplayService().getFontSize(16f).sp)
            // Builds text from the template's designWidth and designHeight properties, formatted
            // as width x height in a smaller grey font below the title.
            Text(text = "${CHANGTU_3.designWidth} x ${CHANGTU_3.designHeight}", color = colorResource(id = R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12f).sp)
        }
    }
}
