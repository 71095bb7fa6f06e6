/*
 * Defines the custom video poster template: a full-screen Compose page showing its type label and
 * canvas size, and a builder that returns the template data. The data includes a nested map tree
 * of nodes, each with type, src, text, css and views, on a 750x1500 rpx canvas.
 * createVideoCustomTemplateData stacks five absolutely positioned layers, using zIndex 0 to 2.
 * Each layer is built from posterNode and posterCss. Placeholders such as {{car.pinpai}} are
 * stored as literal strings, and nothing in this code fills them in.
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
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

private const val VIDEO_CUSTOM_ID = 999

private const val VIDEO_CUSTOM_NAME = "video_custom"

private const val VIDEO_CUSTOM_TYPE = "视频"

/**
 * The width and height feed both PosterTemplateSize and the on-screen size label, but the
 * "750rpx"/"1500rpx" css strings are separate literals and must be changed together with these.
 */
private const val VIDEO_CUSTOM_WIDTH = 750

private const val VIDEO_CUSTOM_HEIGHT = 1500

/**
 * Shows the type text above a "750 x 1500" line, centered on white; both font sizes pass through
 * displayService.getFontSize before becoming sp.
 */
@Composable
fun ShopShareCarVideosVideoVideoCustomPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = VIDEO_CUSTOM_TYPE,
                fontSize = displayService.getFontSize(16f).sp,
                color = colorResource(R.color.color_000000),
            )
            Text(
                text = "$VIDEO_CUSTOM_WIDTH x $VIDEO_CUSTOM_HEIGHT",
                fontSize = displayService.getFontSize(12f).sp,
                color = colorResource(R.color.color_A9A9A9),
            )
        }
    }
}

/**
 * bgUrl is used twice, as the "bgUrl" value and as the src of the background layer. The views list
 * goes from lowest zIndex to highest, so list order and stacking agree.
 */
fun createVideoCustomTemplateData(bgUrl: String): PosterPresetTemplateData {
    return PosterPresetTemplateData(
        size = PosterTemplateSize(width = VIDEO_CUSTOM_WIDTH, height = VIDEO_CUSTOM_HEIGHT),
        values = mapOf(
            "id" to VIDEO_CUSTOM_ID,
            "name" to VIDEO_CUSTOM_NAME,
            "bgUrl" to bgUrl,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1500rpx",
                ),
                views = listOf(
                    videoCustomBackground(bgUrl),
                    videoCustomCarImage(),
                    videoCustomCarInfoBlock(),
                    videoCustomQrBlock(),
                    videoCustomQrTipBlock(),
                ),
            ),
        ),
    )
}

/**
 * Covers the whole canvas from top 0 at zIndex 0, so every other layer draws over it.
 */
private fun videoCustomBackground(bgUrl: String): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = bgUrl,
        css = posterCss(
            "width" to "750rpx",
            "height" to "1500rpx",
            "position" to "fixed",
            "top" to "0rpx",
            "zIndex" to 0,
        ),
    )
}

/**
 * Fills a band from 429rpx to 990rpx (429 + 561). It takes the first imgList entry, cropped with
 * cover and centered.
 */
private fun videoCustomCarImage(): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "{{imgList[0]}}",
        css = posterCss(
            "width" to "750rpx",
            "height" to "561rpx",
            "objectFit" to "cover",
            "objectPosition" to "50% 50%",
            "position" to "fixed",
            "top" to "429rpx",
            "zIndex" to 1,
        ),
    )
}

/**
 * The dark panel starts at 459rpx, 30rpx inside the car image band, and its zIndex 2 puts it above
 * that image. An inner column with a red left border holds three single-line texts: brand 20rpx,
 * then model and date/mileage at 16rpx.
 */
private fun videoCustomCarInfoBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "375rpx",
            "height" to "90rpx",
            "position" to "fixed",
            "left" to "35rpx",
            "top" to "459rpx",
            "background" to "rgba(0,0,0,0.70)",
            "zIndex" to 2,
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "320rpx",
                    "marginTop" to "10rpx",
                    "marginLeft" to "15rpx",
                    "paddingLeft" to "20rpx",
                    "borderLeft" to "6rpx solid #C40000",
                ),
                views = listOf(
                    videoCustomInfoText("{{car.pinpai}}", "20rpx"),
                    videoCustomInfoText("{{car.chexing}}", "16rpx"),
                    videoCustomInfoText("{{car.licenceDate}} | {{car.mileage}}", "16rpx"),
                ),
            ),
        ),
    )
}

/**
 * The 172rpx square is centered by left 50% plus marginLeft -86rpx, which is half its width. On
 * the 750rpx canvas its left edge lands at 375 - 86 = 289rpx. The 160rpx QR image with 6rpx top
 * and left margins leaves a 6rpx frame, since 6 + 160 + 6 = 172.
 */
private fun videoCustomQrBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "1110rpx",
            "left" to "50%",
            "marginLeft" to "-86rpx",
            "zIndex" to 2,
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "172rpx",
                    "height" to "172rpx",
                    "background" to "#F0F0F0",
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
    )
}

/**
 * Sits at 1300rpx, 18rpx below the QR square's bottom (1110 + 172 = 1282). It spans the full
 * width, so the centered text lines up with the QR.
 */
private fun videoCustomQrTipBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "top" to "1300rpx",
            "width" to "100%",
            "zIndex" to 2,
        ),
        views = listOf(
            videoCustomQrTipText("截图识别二维码"),
            videoCustomQrTipText("查看车辆详情"),
        ),
    )
}

/**
 * text is nullable; a null drops the "text" key through posterNode instead of storing null.
 */
private fun videoCustomInfoText(text: String?, fontSize: String): Map<String, Any?> {
    return posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "display" to "block",
            "fontSize" to fontSize,
            "color" to "#FFFFFF",
            "lineClamp" to 1,
        ),
    )
}

/**
 * Same single-line block style as the info text, but orange, 20rpx and centered.
 */
private fun videoCustomQrTipText(text: String): Map<String, Any?> {
    return posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "display" to "block",
            "fontSize" to "20rpx",
            "color" to "#FFA500",
            "lineClamp" to 1,
            "textAlign" to "center",
        ),
    )
}

/**
 * The root node carries only css and views, with no type.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // A LinkedHashMap keeps the keys in the order type, src, text, css, views, no matter which of
    // them are present.
    val map = LinkedHashMap<String, Any?>()
    if (type != null) map.put("type", type)
    if (src != null) map.put("src", src)
    if (text != null) map.put("text", text)
    if (css.isNotEmpty()) map.put("css", css)
    if (views.isNotEmpty()) map.put("views", views)
    return map
}

/**
 * linkedMapOf keeps the argument order; if a key repeats, the later value wins but the key keeps
 * its first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
