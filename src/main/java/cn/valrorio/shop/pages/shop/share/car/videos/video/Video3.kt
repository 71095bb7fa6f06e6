/*
 * Builds one preset poster template as a nested tree of plain maps: a root document holds the
 * canvas css and a list of view nodes, and each node is a map of type, src, text, css and child
 * views made by posterNode and posterCss. Placeholders such as {{imgList[0]}} or {{car.pinpai}}
 * stay as literal strings, to be filled by whatever renders the template. Layers use fixed
 * positions in rpx on a 750 by 1500 canvas and stack by zIndex 0 to 2. The composable page reads
 * only the type label and design size from VIDEO_3.
 */
package cn.valrorio.shop.pages.shop.share.car.videos.video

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
 * Used both as the template's type argument and as the heading text on the preview page.
 */
private const val VIDEO_3_TYPE = "视频"
private const val VIDEO_3_KEY = "video_3"
private const val VIDEO_3_NAME = "video_3"

/**
 * The 750 by 1500 size is given three times (positional arguments, PosterTemplateSize and the root
 * css), so changing one without the others makes them disagree.
 */
val VIDEO_3 = PosterPresetTemplate(
    VIDEO_3_TYPE,
    3,
    750,
    1500,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1500),
        mapOf(
            "key" to VIDEO_3_KEY,
            "id" to 3,
            "name" to VIDEO_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1500rpx",
                    "background" to "#272727"
                ),
                views = listOf(
                    video3Background(),
                    video3CarImage(),
                    video3PriceBlock(),
                    video3CarInfoBlock(),
                    video3QrBlock()
                )
            )
        )
    )
)

/**
 * Shows only a centred heading and size line for this template; the poster tree itself is not
 * drawn here.
 */
@Composable
fun ShopShareCarVideosVideoVideo3Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = VIDEO_3_TYPE,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // Prints the template's designWidth and designHeight joined by " x ".
            Text(
                text = "${VIDEO_3.designWidth} x ${VIDEO_3.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Full-canvas background at zIndex 0, so every other layer draws above it.
 */
private fun video3Background(): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "https://assets.example/poster/puzzle/bg/bg048.jpg",
        css = posterCss(
            "width" to "750rpx",
            "height" to "1500rpx",
            "position" to "fixed",
            "top" to "0rpx",
            "zIndex" to 0
        )
    )
}

/**
 * The first listed image fills a band from top 469rpx to 469 + 561 = 1030rpx, cropped around its
 * centre by cover; the info block starts 40rpx below at 1070rpx.
 */
private fun video3CarImage(): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "{{imgList[0]}}",
        css = posterCss(
            "width" to "750rpx",
            "height" to "561rpx",
            "position" to "fixed",
            "top" to "469rpx",
            "objectFit" to "cover",
            "objectPosition" to "50% 50%",
            "zIndex" to 1
        )
    )
}

/**
 * Full-width block at top 220rpx, above the car image band, holding two centred lines; the price
 * line gets a 30rpx top margin.
 */
private fun video3PriceBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss(
            "width" to "100%",
            "position" to "fixed",
            "top" to "220rpx",
            "zIndex" to 2
        ),
        views = listOf(
            video3CenterText("今日特价", "60rpx"),
            video3CenterText("{{car.posterPriceWanOrBlank}}", "50rpx", "30rpx")
        )
    )
}

/**
 * Left column 450rpx wide at left 35rpx, top 1070rpx, below the car image; brand, model, date and
 * mileage each sit on their own line, then the shop line.
 */
private fun video3CarInfoBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss(
            "width" to "450rpx",
            "position" to "fixed",
            "left" to "35rpx",
            "top" to "1070rpx",
            "zIndex" to 2
        ),
        views = listOf(
            video3Text("{{car.pinpai}}", "45rpx"),
            video3Text("{{car.chexing}}", "24rpx"),
            video3Text("{{car.licenceDate}} | {{car.mileage}}", "24rpx"),
            video3ShopTextBlock()
        )
    )
}

/**
 * Nickname and phone share one line as inline text, with 10rpx between them.
 */
private fun video3ShopTextBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss(
            "width" to "100%",
            "marginTop" to "16rpx"
        ),
        views = listOf(
            video3InlineText("{{shop.uinfo.nickname}}"),
            video3InlineText("{{shop.uinfo.phone}}", "10rpx")
        )
    )
}

/**
 * Pinned to the bottom-right corner (right 35rpx, bottom 110rpx), so its vertical place depends on
 * its content height, not on a top value.
 */
private fun video3QrBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss(
            "width" to "174rpx",
            "position" to "fixed",
            "right" to "35rpx",
            "bottom" to "110rpx",
            "textAlign" to "right",
            "zIndex" to 2
        ),
        views = listOf(
            posterNode(
                css = posterCss(
                    "width" to "174rpx",
                    "height" to "174rpx",
                    "padding" to "10rpx",
                    "background" to "#FFFFFF"
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{qr.url}}",
                        css = posterCss(
                            "width" to "154rpx",
                            "height" to "154rpx"
                        )
                    )
                )
            ),
            video3QrText("截图识别二维码", "14rpx"),
            video3QrText("查看车辆详情")
        )
    )
}

/**
 * White, bold, centred block text; a top margin is added only when one is passed.
 */
private fun video3CenterText(text: String, fontSize: String, marginTop: String? = null): Map<String, Any?> {
    val css = linkedMapOf<String, Any?>(
        "display" to "block",
        "fontSize" to fontSize,
        "color" to "#FFFFFF",
        "fontWeight" to "bold",
        "textAlign" to "center"
    )
    // Adding the key only when set leaves the first price line without any marginTop entry at all,
    // instead of holding a null value.
    if (marginTop != null) css["marginTop"] = marginTop
    return posterNode(
        type = "text",
        text = text,
        css = css
    )
}

/**
 * Single-line white block text; lineClamp 1 holds long brand or model values to one line.
 */
private fun video3Text(text: String, fontSize: String): Map<String, Any?> {
    return posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "display" to "block",
            "fontSize" to fontSize,
            "color" to "#FFFFFF",
            "lineClamp" to 1
        )
    )
}

/**
 * Inline text at a fixed 24rpx, so several can share a line; marginLeft only when passed.
 */
private fun video3InlineText(text: String, marginLeft: String? = null): Map<String, Any?> {
    val css = linkedMapOf<String, Any?>(
        "display" to "inline-block",
        "color" to "#FFFFFF",
        "fontSize" to "24rpx"
    )
    if (marginLeft != null) css["marginLeft"] = marginLeft
    return posterNode(
        type = "text",
        text = text,
        css = css
    )
}

/**
 * Orange, right-aligned one-line captions 170rpx wide inside the 174rpx QR block.
 */
private fun video3QrText(text: String, marginTop: String? = null): Map<String, Any?> {
    val css = linkedMapOf<String, Any?>(
        "width" to "170rpx",
        "fontSize" to "20rpx",
        "color" to "#FFA500",
        "textAlign" to "right",
        "lineClamp" to 1
    )
    if (marginTop != null) css["marginTop"] = marginTop
    return posterNode(
        type = "text",
        text = text,
        css = css
    )
}

/**
 * Root of the template: canvas css plus the ordered top-level layers.
 */
private fun posterDocument(css: Map<String, Any?>, views: List<Map<String, Any?>>): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views
    )
}

// Only non-null / non-empty parts are written into the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // LinkedHashMap keeps insertion order, so keys come out as type, src, text, css, views.
    val map = LinkedHashMap<String, Any?>()
    if (type != null) map["type"] = type
    if (src != null) map["src"] = src
    if (text != null) map["text"] = text
    if (css.isNotEmpty()) map["css"] = css
    if (views.isNotEmpty()) map["views"] = views
    return map
}

/**
 * linkedMapOf keeps the pairs in argument order; when a key repeats, the later pair wins.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
