/*
 * Builds a fixed poster template as a nested map tree and shows a simple preview page for it.
 * ZHONGTU_2 pairs a 750 by 2426 template size with a data map whose "poster" entry holds a root
 * css map and an ordered list of view nodes, each made by a private builder function. Every node
 * comes from posterNode and every style map from posterCss, so keys keep the order they are
 * written in. Strings in double braces, such as the image slots imgList[0] through imgList[5], are
 * stored as literal text, and nothing in this file fills them in.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.zhongtu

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
 * The key, category and name constants are placed inside the data map, and the name is also passed
 * as the template's first argument and shown on the preview. Changing one value changes every
 * place it appears.
 */
private const val ZHONGTU_2_KEY = "zhongtu_2"
private const val ZHONGTU_2_CATEGORY = "poster"
private const val ZHONGTU_2_NAME = "中图"

@Composable
fun ShopShareCarPostersZhongtuZhongtu2Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // The preview reads the name and design size from the same values as the template, so the text
    // always matches it. Both font sizes go through displayService.getFontSize before conversion
    // to sp.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = ZHONGTU_2_NAME, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp)
            // With the current values this line reads "750 x 2426".
            Text(text = "${ZHONGTU_2.designWidth} x ${ZHONGTU_2.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(12f).sp)
        }
    }
}

/**
 * The numbers 750 and 2426 appear three times: as arguments, in PosterTemplateSize, and in the
 * root css as rpx values. A height change needs all three kept in step. The views list runs top to
 * bottom: header, title, spec card, main image, two image pairs and round image. The QR code and
 * its tip come last and set position fixed with their own top values.
 */
val ZHONGTU_2 = PosterPresetTemplate(
    ZHONGTU_2_NAME,
    1,
    750,
    2426,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 2426),
        mapOf(
            "key" to ZHONGTU_2_KEY,
            "category" to ZHONGTU_2_CATEGORY,
            "id" to 1,
            "name" to ZHONGTU_2_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "2426rpx", "background" to "#FFFFFF"),
                views = listOf(
                    zhongtu2ShopHeader(),
                    zhongtu2Title(),
                    zhongtu2InfoCard(),
                    zhongtu2MainImage(),
                    zhongtu2ImageRow(1, 2),
                    zhongtu2ImageRow(3, 4),
                    zhongtu2CircleImage(5),
                    zhongtu2QrBlock(),
                    zhongtu2QrTip()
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
 * The header is a grey full-width strip. It holds a 90 by 90 round avatar and the name and phone
 * block, both inline-block and top aligned so they sit side by side.
 */
private fun zhongtu2ShopHeader() = posterNode(type = "view", css = posterCss(
    "marginTop" to "30rpx", "paddingTop" to "20rpx", "paddingBottom" to "20rpx", "display" to "inline-block", "width" to "100%", "background" to "#F0F0F0", "verticalAlign" to "top"
), views = listOf(
    posterNode(type = "image", src = "{{shop.uinfo.portraitUrl}}", css = posterCss("verticalAlign" to "top", "marginLeft" to "30rpx", "width" to "90rpx", "height" to "90rpx", "borderRadius" to "50%", "objectFit" to "cover", "objectPosition" to "50% 50%")),
    zhongtu2ShopUserTextBlock()
))

/**
 * Name and phone are each clamped to one line inside the 350rpx block beside the avatar.
 */
private fun zhongtu2ShopUserTextBlock() = posterNode(type = "view", css = posterCss("display" to "inline-block", "width" to "350rpx", "marginLeft" to "20rpx", "verticalAlign" to "top"), views = listOf(
    posterNode(type = "view", views = listOf(
        posterNode(type = "text", text = "{{shop.uinfo.nickname}}", css = posterCss("width" to "100%", "color" to "#000000", "fontSize" to "34rpx", "fontWeight" to "bold", "verticalAlign" to "top", "lineClamp" to 1)),
        posterNode(type = "text", text = "{{shop.uinfo.phone}}", css = posterCss("width" to "100%", "color" to "#000000", "fontSize" to "26rpx", "verticalAlign" to "top", "lineClamp" to 1))
    ))
))

private fun zhongtu2Title() = posterNode(type = "text", text = "{{car.pinpai}} {{car.chexing}}", css = posterCss("width" to "660rpx", "fontSize" to "32rpx", "color" to "#000000", "fontWeight" to "bold", "marginTop" to "20rpx", "marginLeft" to "30rpx", "lineClamp" to 1))

/**
 * A 690 by 341 background image sits at zIndex 0, with absolutely placed rows at zIndex 1 above
 * it. White label rows at top 30 and 208 each sit above a value row at 108 and 280. Three-column
 * rows use 205rpx per cell, 615 of 690. Two-column rows use 180rpx, filling their 360.
 */
private fun zhongtu2InfoCard() = posterNode(type = "view", css = posterCss("marginTop" to "30rpx", "marginLeft" to "30rpx", "width" to "690rpx", "height" to "341rpx", "position" to "relative"), views = listOf(
    posterNode(type = "image", src = "https://download.poster-assets.example/poster/puzzle/bg/bg016.png", css = posterCss("position" to "absolute", "top" to "0", "left" to "0", "width" to "690rpx", "height" to "341rpx", "zIndex" to 0)),
    zhongtu2SpecRow("30rpx", "30rpx", "690rpx", "205rpx", listOf("上牌日期", "排量变速", "表显里程"), "#FFFFFF"),
    zhongtu2SpecRow("108rpx", "30rpx", "690rpx", "205rpx", listOf("{{car.licenceDateNoSuffix}}", "{{car.gearbox}}", "{{car.mileage}}"), "#333333"),
    zhongtu2SpecRow("208rpx", "30rpx", "360rpx", "180rpx", listOf("车牌属地", "排放标准"), "#FFFFFF"),
    zhongtu2SpecRow("280rpx", "30rpx", "360rpx", "180rpx", listOf("{{car.location}}", "{{car.huanbaobiaozhun}}"), "#98690f"),
    zhongtu2InfoPriceBlock()
))

/**
 * An outer box is placed by top and left, and an inner inline-block box of the same width holds
 * one centered text per entry in texts. The cell count follows texts.size. An empty list leaves
 * the inner node without a views key.
 */
private fun zhongtu2SpecRow(top: String, left: String, width: String, textWidth: String, texts: List<String>, color: String) = posterNode(type = "view", css = posterCss("position" to "absolute", "top" to top, "left" to left, "width" to width, "zIndex" to 1), views = listOf(
    posterNode(type = "view", css = posterCss("width" to width, "display" to "inline-block"), views = texts.map {
        posterNode(type = "text", text = it, css = posterCss("width" to textWidth, "fontSize" to "26rpx", "color" to color, "textAlign" to "center", "display" to "inline-block"))
    })
))

/**
 * The price is placed at top 198 and left 460 inside the card and underlined by its wrapper's 2rpx
 * white bottom border.
 */
private fun zhongtu2InfoPriceBlock() = posterNode(type = "view", css = posterCss("position" to "absolute", "width" to "270rpx", "top" to "198rpx", "left" to "460rpx", "display" to "inline-block", "zIndex" to 1), views = listOf(
    posterNode(type = "view", css = posterCss("display" to "inline-block", "paddingBottom" to "2rpx", "borderBottom" to "2rpx solid #ffffff"), views = listOf(
        posterNode(type = "text", text = "{{car.posterPriceShort}}", css = posterCss("fontSize" to "40rpx", "color" to "#FFFFFF", "fontWeight" to "bold", "textAlign" to "center", "display" to "inline-block"))
    ))
))

/**
 * The main image uses slot 0 and is 690 wide like the card, so their edges line up 30rpx from the
 * left.
 */
private fun zhongtu2MainImage() = posterNode(type = "image", src = "{{imgList[0]}}", css = posterCss("width" to "690rpx", "height" to "518rpx", "objectFit" to "cover", "objectPosition" to "50% 50%", "marginLeft" to "30rpx", "marginTop" to "30rpx"))

/**
 * A 30 margin, a 340 image, a 10 gap and a 340 image add up to 720, leaving 30rpx on the right of
 * the 750 poster. For zhongtu2ImageRow(1, 2), imgList[1] has no marginLeft and imgList[2] gets
 * "10rpx".
 */
private fun zhongtu2ImageRow(left: Int, right: Int) = posterNode(type = "view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "10rpx", "display" to "inline-block"), views = listOf(
    zhongtu2PairImage(left),
    zhongtu2PairImage(right, marginLeft = "10rpx")
))

private fun zhongtu2PairImage(index: Int, marginLeft: String? = null) = posterNode(type = "image", src = "{{imgList[$index]}}", css = posterCss(
    "display" to "inline-block", "width" to "340rpx", "height" to "255rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"
).let { css -> if (marginLeft == null) css else linkedMapOf<String, Any>().apply { putAll(css); put("marginLeft", marginLeft) } })

/**
 * Slot 5 is drawn as a 450 by 450 image with a 50% radius, wrapped in a box carrying the margins.
 */
private fun zhongtu2CircleImage(index: Int) = posterNode(type = "view", css = posterCss("marginLeft" to "30rpx", "marginTop" to "30rpx"), views = listOf(
    posterNode(type = "image", src = "{{imgList[$index]}}", css = posterCss("width" to "450rpx", "height" to "450rpx", "borderRadius" to "50%", "objectFit" to "cover", "objectPosition" to "50% 50%"))
))

/**
 * This wrapper has no type, so its node holds only css and views. The 160rpx code at top 2170 ends
 * at 2330, just above the tip at 2340. With left 560, its right edge is at 720.
 */
private fun zhongtu2QrBlock() = posterNode(css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "2170rpx", "left" to "560rpx"), views = listOf(
    posterNode(type = "image", src = "{{qr.url}}", css = posterCss("width" to "160rpx", "height" to "160rpx"))
))

/**
 * The tip is right aligned across the full 750rpx width, with right set to 25rpx.
 */
private fun zhongtu2QrTip() = posterNode(type = "text", text = "长按二维码 查看车辆详情", css = posterCss("color" to "#000000", "fontSize" to "20rpx", "textAlign" to "right", "width" to "750rpx", "position" to "fixed", "top" to "2340rpx", "right" to "25rpx"))

/**
 * The root has no type key. Unlike posterNode, it keeps css and views even when they are empty.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> =
    mapOf("css" to css, "views" to views)

// Null fields and empty css/views are left out of the node
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps keys in the order type, src, text, css, views, for whichever of them are
    // present.
    val node = LinkedHashMap<String, Any>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * linkedMapOf keeps the pairs in call order. If a key repeats, the later value wins, but the key
 * keeps its first position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
