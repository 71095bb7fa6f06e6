/*
 * Builds a preset poster template for sharing a car, held in DUANTU_1, and a Compose page that
 * previews its name and design size. The template data is a tree of nested maps. posterDocument
 * holds the canvas css and the top-level nodes, each node comes from posterNode, and each style
 * map comes from posterCss. Nodes keep placeholder strings such as {{shop.uinfo.nickname}} and
 * {{imgList[0]}} as literal text, and nothing here fills them in. The page reads only designWidth
 * and designHeight from DUANTU_1 and never touches the map tree.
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
 * Preview page for the "短图" poster template: shows its name and design size.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu1Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Fills the whole screen with the white color resource and centers the column both ways, so
    // the two lines of text sit in the middle.
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "短图",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // Reads the size from the shared DUANTU_1 value, so the text shows whatever dimensions
            // that template was built with.
            val template = DUANTU_1
            Text(
                "${template.designWidth} x ${template.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}
/**
 * The canvas size 750 by 1639 appears three times: as positional arguments, in PosterTemplateSize
 * and in the root css width and height, so a size change must touch all three. Content uses 35rpx
 * side margins around 680rpx (35 + 680 + 35 = 750). Each thumbnail row is 330 + 15 + 330 = 675rpx,
 * inside 680. The QR frame is centered by left 50% with marginLeft -76rpx, half its 152rpx width,
 * and the QR image gets 6rpx margins (6 + 140 + 6 = 152). The caption at 1560rpx sits below the
 * frame's bottom edge at 1400 + 152 = 1552rpx.
 */
val DUANTU_1: PosterPresetTemplate = PosterPresetTemplate(
    DUANTU_1_NAME,
    0,
    750,
    1639,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1639),
        mapOf(
        "key" to DUANTU_1_KEY,
        "category" to DUANTU_1_CATEGORY,
        "id" to 0,
        "name" to DUANTU_1_NAME,
        "img" to "",
        "fuzzyIndex" to 0,
        "fuzzyQr" to "",
        "config" to false,
        "shoufu" to true,
        "poster" to posterDocument(
        css = posterCss("width" to "750rpx", "height" to "1639rpx", "background" to "#ffffff"),
        views = listOf(
            posterNode("view", css = posterCss("width" to "680rpx", "paddingBottom" to "20rpx", "marginLeft" to "35rpx", "borderBottom" to "2rpx dashed #C4C4C4", "verticalAlign" to "top", "marginTop" to "50rpx", "display" to "inline-block"), views = listOf(
                posterNode("image", src = "{{shop.uinfo.portraitUrl}}", css = posterCss("display" to "inline-block", "color" to "#ffffff", "width" to "90rpx", "height" to "90rpx", "borderRadius" to "50%", "border" to "4rpx solid #ffffff", "objectFit" to "cover", "objectPosition" to "50% 50%", "verticalAlign" to "top")),
                posterNode("view", css = posterCss("display" to "inline-block", "width" to "350rpx", "height" to "90rpx", "marginLeft" to "10rpx", "verticalAlign" to "top"), views = listOf(
                    posterNode("text", text = "{{shop.uinfo.nickname}}", css = posterCss("width" to "350rpx", "lineClamp" to 1, "color" to "#333333", "fontSize" to "30rpx", "verticalAlign" to "top")),
                    posterNode("text", text = "{{shop.uinfo.phone}}", css = posterCss("width" to "350rpx", "lineClamp" to 1, "color" to "#333333", "fontSize" to "30rpx", "verticalAlign" to "top"))
                ))
            )),
            posterNode("view", css = posterCss("position" to "fixed", "top" to "240rpx", "right" to "35rpx", "width" to "300rpx", "verticalAlign" to "bottom", "textAlign" to "right"), views = listOf(
                posterNode("view", css = posterCss("display" to "inline-block"), views = listOf(
                    posterNode("text", text = "{{car.posterPriceShort}}", css = posterCss("display" to "inline-block", "color" to "#C40000", "fontSize" to "50rpx", "lineHeight" to "50rpx", "fontWeight" to "bold", "verticalAlign" to "bottom"))
                ))
            )),
            posterNode("view", css = posterCss("width" to "680rpx", "paddingTop" to "0rpx", "paddingBottom" to "35rpx", "marginLeft" to "35rpx", "boxSizing" to "border-box"), views = listOf(
                posterNode("view", css = posterCss("width" to "100%", "marginBottom" to "10rpx"), views = listOf(
                    posterNode("text", text = "{{car.pinpai}}{{car.chexing}}", css = posterCss("lineClamp" to 1, "fontWeight" to "bold", "color" to "#333333", "fontSize" to "40rpx", "width" to "100%", "textAlign" to "left"))
                )),
                posterNode("view", css = posterCss("width" to "100%", "marginBottom" to "10rpx"), views = listOf(
                    posterNode("text", text = "{{car.licenceDate}} / {{car.mileage}}", css = posterCss("lineClamp" to 1, "color" to "#999", "fontSize" to "24rpx", "width" to "60%", "textAlign" to "left"))
                )),
                posterNode("image", src = "{{imgList[0]}}", css = posterCss("width" to "100%", "height" to "510rpx", "marginTop" to "30rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                posterNode("view", css = posterCss("width" to "100%"), views = listOf(
                    posterNode("image", src = "{{imgList[1]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginRight" to "15rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                    posterNode("image", src = "{{imgList[2]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"))
                )),
                posterNode("view", css = posterCss("width" to "100%"), views = listOf(
                    posterNode("image", src = "{{imgList[3]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginRight" to "15rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
                    posterNode("image", src = "{{imgList[4]}}", css = posterCss("width" to "330rpx", "height" to "250rpx", "marginTop" to "15rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"))
                ))
            )),
            posterNode("view", css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "1400rpx", "left" to "50%", "marginLeft" to "-76rpx"), views = listOf(
                posterNode("view", css = posterCss("width" to "152rpx", "height" to "152rpx", "background" to "#FFFFFF"), views = listOf(
                    posterNode("image", src = "{{qr.url}}", css = posterCss("width" to "140rpx", "height" to "140rpx", "marginTop" to "6rpx", "marginLeft" to "6rpx"))
                ))
            )),
            posterNode("text", text = "扫码查看车辆详情", css = posterCss("color" to "#000000", "fontSize" to "18rpx", "textAlign" to "center", "width" to "750rpx", "position" to "fixed", "top" to "1560rpx"))
        )
    ))
    ),
    true,
    false,
    true,
    false
)
/**
 * These are compile-time constants, so DUANTU_1 above can use them even though they are declared
 * after it. The key, category and name go into the template map.
 */
private const val DUANTU_1_CATEGORY = "poster"
private const val DUANTU_1_KEY = "duantu_1"
private const val DUANTU_1_NAME = "短图"
private const val DUANTU_1_QR_SIZE = 140
/**
 * Produces the root document from the canvas css plus the ordered top-level nodes. Unlike
 * posterNode, it keeps both entries even when they are empty.
 */
private fun posterDocument(css: Map<String, Any?>, views: List<Map<String, Any?>>): Map<String, Any?> = mapOf("css" to css, "views" to views)
// Empty css and views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> = buildMap {
    // A null type, src or text is skipped rather than stored as null, so a node holds only the
    // keys it was given. Entries go in the order type, src, text, css, views.
    type?.let { this["type"] = it }
    src?.let { this["src"] = it }
    text?.let { this["text"] = it }
    if (css.isNotEmpty()) this["css"] = css
    if (views.isNotEmpty()) this["views"] = views
}
/**
 * linkedMapOf keeps the pairs in the order written. If a key repeats, the later value replaces the
 * earlier one but keeps the first position. Values are Any?, so numbers such as lineClamp 1 stay
 * numbers rather than strings.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
