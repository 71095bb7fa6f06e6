/*
 * Builds a fixed poster layout as a tree of plain maps and publishes it as the ZHONGTU_5 preset,
 * plus a small page that shows the preset's name and design size. Each helper returns one node
 * made by posterNode, which drops unset fields and empty css or views, and the content, shop and
 * QR builders nest their children through the views list. Placeholders such as {{imgList[n]}} and
 * {{car.…}} stay as literal text in the tree for whatever renders it to fill in. Everything is
 * built once, when the top-level ZHONGTU_5 value is initialized.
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

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * Used both as the preset's name and the "name" entry, and as the heading on the preview page.
 */
private const val ZHONGTU_5_NAME = "中图"
private const val ZHONGTU_5_KEY = "zhongtu_5"
private const val ZHONGTU_5_CATEGORY = "poster"

/**
 * The literal 4 is passed both as a constructor argument and as the "id" entry, and 750 by 2426
 * appears in the constructor, in PosterTemplateSize and in the root css, so a size or id change
 * has to touch every copy.
 */
val ZHONGTU_5: PosterPresetTemplate = PosterPresetTemplate(
    ZHONGTU_5_NAME,
    4,
    750,
    2426,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 2426),
        mapOf(
            "key" to ZHONGTU_5_KEY,
            "category" to ZHONGTU_5_CATEGORY,
            "id" to 4,
            "name" to ZHONGTU_5_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "2426rpx"),
                views = listOf(
                    zhongtu5Background(),
                    zhongtu5CornerDecoration(),
                    zhongtu5ContentBlock(),
                    zhongtu5ShopBlock(),
                    zhongtu5QrBlock(),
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
 * Only ZHONGTU_5_NAME and the preset's design size are shown; the poster tree itself is not drawn
 * here.
 */
@Composable
fun ShopShareCarPostersZhongtuZhongtu5Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // A full-size white Box centres the two text lines both ways.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Font sizes go through the display service before being turned into sp, so the 16 and
            // 12 here are inputs to that call, not final sizes.
            Text(text = ZHONGTU_5_NAME, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(16f).sp)
            Text(
                text = "${ZHONGTU_5.designWidth} x ${ZHONGTU_5.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * The background sits at zIndex -1 and spans the whole 750 by 2426 poster.
 */
private fun zhongtu5Background(): Map<String, Any> = posterNode(
    type = "image",
    src = "https://assets.example/poster/puzzle/bg/bg026.png",
    css = posterCss(
        "position" to "absolute",
        "width" to "750rpx",
        "height" to "2426rpx",
        "zIndex" to -1,
    ),
)

/**
 * Pinned to the top-left corner at zIndex -1, like the background.
 */
private fun zhongtu5CornerDecoration(): Map<String, Any> = posterNode(
    type = "image",
    src = "https://assets.example/poster/puzzle/bg/bg028.png",
    css = posterCss(
        "position" to "absolute",
        "width" to "266rpx",
        "height" to "408rpx",
        "top" to "0",
        "left" to "0",
        "zIndex" to -1,
    ),
)

/**
 * A 65rpx left margin plus the 620rpx width ends at 685rpx, leaving 65rpx on the right of the
 * 750rpx poster, so the column is centred. Children stack in list order: the main image, four
 * image rows, the title, then the info card.
 */
private fun zhongtu5ContentBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss("width" to "620rpx", "marginLeft" to "65rpx"),
    views = listOf(
        zhongtu5MainImage(),
        zhongtu5ImageRow(1, 2),
        zhongtu5ImageRow(3, 4),
        zhongtu5ImageRow(5, 6),
        zhongtu5ImageRow(7, 8),
        zhongtu5Title(),
        zhongtu5InfoCard(),
    ),
)

/**
 * Index 0 is the main image; the rows below use indices 1 to 8, so the layout places nine images.
 */
private fun zhongtu5MainImage(): Map<String, Any> = posterNode(
    type = "image",
    src = "{{imgList[0]}}",
    css = posterCss(
        "width" to "620rpx",
        "height" to "464rpx",
        "marginTop" to "80rpx",
        "objectFit" to "cover",
        "objectPosition" to "50% 50%",
    ),
)

/**
 * Each row wraps one full-width inline-block view holding two images. With a 15rpx gap between
 * them, the row is 300 + 15 + 300 = 615rpx, which fits the 620rpx content width.
 */
private fun zhongtu5ImageRow(left: Int, right: Int): Map<String, Any> = posterNode(
    type = "view",
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("width" to "100%", "display" to "inline-block"),
            views = listOf(
                zhongtu5PairImage(left, "15rpx"),
                zhongtu5PairImage(right),
            ),
        ),
    ),
)

/**
 * Only the left image of a pair is given a marginRight, so the gap falls between the two images
 * and not after the right one.
 */
private fun zhongtu5PairImage(index: Int, marginRight: String? = null): Map<String, Any> {
    // A mutable linkedMapOf is used so the optional marginRight can be appended after the fixed
    // keys, keeping insertion order.
    val css = linkedMapOf<String, Any>(
        "display" to "inline-block",
        "width" to "300rpx",
        "height" to "227rpx",
        "marginTop" to "15rpx",
        "objectFit" to "cover",
        "objectPosition" to "50% 50%",
    )
    if (marginRight != null) {
        css["marginRight"] = marginRight
    }
    return posterNode(type = "image", src = "{{imgList[$index]}}", css = css)
}

/**
 * The text is clamped to two lines inside a 600rpx by 110rpx box. The brand and model placeholders
 * are joined with no separator.
 */
private fun zhongtu5Title(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "600rpx",
        "height" to "110rpx",
        "marginTop" to "15rpx",
        "marginBottom" to "20rpx",
    ),
    views = listOf(
        posterNode(
            type = "text",
            text = "{{car.pinpai}}{{car.chexing}}",
            css = posterCss(
                "lineClamp" to 2,
                "fontWeight" to "bold",
                "color" to "#10386b",
                "fontSize" to "45rpx",
                "width" to "100%",
                "textAlign" to "left",
            ),
        ),
    ),
)

/**
 * The card is position relative, so the absolutely placed background image and texts inside it are
 * offset from the card's own top-left corner.
 */
private fun zhongtu5InfoCard(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "560rpx",
        "height" to "426rpx",
        "position" to "relative",
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = "https://assets.example/poster/puzzle/bg/bg027.png",
            css = posterCss(
                "width" to "560rpx",
                "height" to "426rpx",
                "position" to "absolute",
                "top" to "0",
                "left" to "0",
            ),
        ),
        zhongtu5AbsoluteText("{{car.posterPricePlain}}", "20rpx", "80rpx", "40rpx"),
        zhongtu5AbsoluteText("{{car.firstPayVal}}万", "20rpx", "380rpx", "40rpx"),
        zhongtu5AbsoluteText("{{car.location}}", "120rpx", "140rpx", "30rpx", width = "196rpx", textAlign = "center"),
        zhongtu5AbsoluteText("{{car.licenceDateNoSuffix}}", "243rpx", "0rpx", "30rpx", width = "230rpx", height = "65rpx", lineHeight = "32rpx", textAlign = "center", verticalAlign = "middle"),
        zhongtu5AbsoluteText("{{car.gearbox}}", "243rpx", "261rpx", "30rpx", width = "230rpx", height = "65rpx", textAlign = "center", verticalAlign = "middle"),
        zhongtu5AbsoluteText("{{car.mileage}}", "368rpx", "0", "30rpx", width = "230rpx", height = "65rpx", textAlign = "center", verticalAlign = "middle"),
        zhongtu5AbsoluteText("{{car.huanbaobiaozhun}}", "368rpx", "261rpx", "30rpx", width = "230rpx", height = "65rpx", textAlign = "center", verticalAlign = "middle"),
    ),
)

/**
 * The lower four texts form a two-column grid: left offsets 0 and 261 with width 230 give spans
 * 0–230 and 261–491 inside the 560rpx card, and tops 243 and 368 give two rows.
 */
private fun zhongtu5AbsoluteText(
    text: String,
    top: String,
    left: String,
    fontSize: String,
    width: String? = null,
    height: String? = null,
    lineHeight: String? = null,
    textAlign: String = "left",
    verticalAlign: String? = null,
): Map<String, Any> {
    // zIndex 2 keeps each text above the card's background image, which sets no zIndex. textAlign
    // is always written, with "left" as the default.
    val css = linkedMapOf<String, Any>(
        "lineClamp" to 1,
        "fontWeight" to "bold",
        "color" to "#ffffff",
        "fontSize" to fontSize,
        "textAlign" to textAlign,
        "position" to "absolute",
        "top" to top,
        "left" to left,
        "zIndex" to 2,
    )
    // Optional keys are added only when given, so an omitted width or height leaves that property
    // out of the node entirely.
    if (width != null) css["width"] = width
    if (height != null) css["height"] = height
    if (lineHeight != null) css["lineHeight"] = lineHeight
    if (verticalAlign != null) css["verticalAlign"] = verticalAlign
    return posterNode(type = "text", text = text, css = css)
}

/**
 * The portrait (90rpx), the 10rpx margin and the 350rpx name box add up to 450rpx, within the
 * 510rpx block. The top alignment keeps the avatar and text aligned at their tops.
 */
private fun zhongtu5ShopBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "510rpx",
        "paddingBottom" to "10rpx",
        "marginLeft" to "65rpx",
        "boxSizing" to "border-box",
        "marginTop" to "70rpx",
        "verticalAlign" to "top",
        "display" to "inline-block",
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = "{{shop.uinfo.portraitUrl}}",
            css = posterCss(
                "display" to "inline-block",
                "color" to "#333333",
                "width" to "90rpx",
                "height" to "90rpx",
                "borderRadius" to "50%",
                "border" to "4rpx solid #dddddd",
                "verticalAlign" to "top",
            ),
        ),
        posterNode(
            type = "view",
            css = posterCss(
                "display" to "inline-block",
                "width" to "350rpx",
                "height" to "90rpx",
                "marginLeft" to "10rpx",
                "verticalAlign" to "top",
            ),
            views = listOf(
                posterNode(
                    type = "view",
                    views = listOf(
                        posterNode(type = "text", text = "{{shop.uinfo.nickname}}", css = posterCss("width" to "100%", "lineClamp" to 1, "color" to "#333333", "fontSize" to "30rpx", "verticalAlign" to "top")),
                        posterNode(type = "text", text = "{{shop.uinfo.phone}}", css = posterCss("lineClamp" to 1, "color" to "#333333", "fontSize" to "30rpx", "verticalAlign" to "top")),
                    ),
                ),
            ),
        ),
    ),
)

/**
 * Positioned absolutely 65rpx from the right and 120rpx from the bottom. The block is 174rpx wide,
 * while the text below is 180rpx wide, and the two use different negative left margins (-25rpx and
 * -29rpx).
 */
private fun zhongtu5QrBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "174rpx",
        "boxSizing" to "border-box",
        "marginTop" to "50rpx",
        "position" to "absolute",
        "right" to "65rpx",
        "bottom" to "120rpx",
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("width" to "174rpx", "height" to "174rpx", "background" to "#ffffff", "marginLeft" to "-25rpx"),
            views = listOf(
                posterNode(type = "image", src = "{{qr.url}}", css = posterCss("width" to "174rpx", "height" to "174rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")),
            ),
        ),
        posterNode(
            type = "text",
            text = "扫一扫查看车辆详情",
            css = posterCss(
                "width" to "180rpx",
                "lineClamp" to 1,
                "fontSize" to "20rpx",
                "color" to "#333333",
                "marginLeft" to "-29rpx",
                "marginTop" to "10rpx",
            ),
        ),
    ),
)

/**
 * Unlike posterNode, this always writes both "css" and "views", even when they are empty.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out unset fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps the key order type, src, text, css, views in the produced node.
    val node = LinkedHashMap<String, Any>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * Keys keep argument order; if a key is repeated, the later pair overwrites the earlier value.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
