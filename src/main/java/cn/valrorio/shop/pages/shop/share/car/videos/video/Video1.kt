/*
 * Builds a preset poster template for a car video share image as nested maps of style entries and
 * child views, plus a Compose page that shows the template's type and design size. The private
 * helpers build the map tree bottom-up: posterCss makes ordered style maps, posterNode wraps them
 * into nodes, and posterDocument forms the root. VIDEO_1 assembles that tree once, at top-level
 * initialization, and the page reads only VIDEO_1's designWidth and designHeight. Double-brace
 * strings such as "{{car.pinpai}}" are stored verbatim as text.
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

private const val VIDEO_1_KEY = "video_1"

private const val VIDEO_1_NAME = "video_1"

/**
 * Serves both as the template's type argument and as the page's title text.
 */
private const val VIDEO_1_TYPE = "视频"

/**
 * The 750 by 1500 size appears three times: in the positional arguments, in PosterTemplateSize and
 * in the root css as rpx. Nothing derives one from another, so a resize must edit all three.
 */
val VIDEO_1: PosterPresetTemplate =
    PosterPresetTemplate(
        VIDEO_1_TYPE,
        1,
        750,
        1500,
        PosterPresetTemplateData(
            PosterTemplateSize(width = 750, height = 1500),
            mapOf(
                "key" to VIDEO_1_KEY,
                "id" to 1,
                "name" to VIDEO_1_NAME,
                "img" to "",
                "fuzzyIndex" to 0,
                "fuzzyQr" to "",
                "config" to false,
                "shoufu" to false,
                "poster" to posterDocument(
                    css = posterCss(
                        "width" to "750rpx",
                        "height" to "1500rpx",
                        "background" to "#000000"
                    ),
                    views = listOf(
                        video1CarImage(),
                        video1CarInfoBlock()
                    )
                )
            )
        )
    )

@Composable
fun ShopShareCarVideosVideoVideo1Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both font sizes go through getDisplayService().getFontSize before being turned into
            // sp.
            Text(
                text = VIDEO_1_TYPE,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16F).sp,
            )
            // Shows the template's design width and height, joined by " x ".
            Text(
                text = "${VIDEO_1.designWidth} x ${VIDEO_1.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12F).sp,
            )
        }
    }
}

/**
 * Full-width image from top 469rpx with height 561rpx, so it ends at 1030rpx, inside the 1500rpx
 * canvas. It is cropped to fill, around the center, and its zIndex of 1 keeps it under the info
 * block.
 */
private fun video1CarImage(): Map<String, Any> =
    posterNode(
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

/**
 * Overlay placed 30rpx below the image's top (499 minus 469) and spanning x 35 to 410rpx. Its
 * zIndex of 2 draws it over the image, and its 45% black backdrop keeps the white text readable.
 */
private fun video1CarInfoBlock(): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "width" to "375rpx",
            "height" to "90rpx",
            "position" to "fixed",
            "left" to "35rpx",
            "top" to "499rpx",
            "background" to "rgba(0,0,0,0.45)",
            "zIndex" to 2
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "320rpx",
                    "marginTop" to "10rpx",
                    "marginLeft" to "15rpx",
                    "paddingLeft" to "20rpx",
                    "borderLeft" to "6rpx solid #C40000"
                ),
                views = listOf(
                    video1InfoText("{{car.pinpai}}", "20rpx"),
                    video1InfoText("{{car.chexing}}", "16rpx"),
                    video1InfoText("{{car.licenceDate}} | {{car.mileage}}", "16rpx")
                )
            )
        )
    )

/**
 * A block display with a lineClamp of 1 gives each entry its own single line.
 */
private fun video1InfoText(text: String, fontSize: String): Map<String, Any> =
    posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "display" to "block",
            "fontSize" to fontSize,
            "color" to "#FFFFFF",
            "lineClamp" to 1
        )
    )

private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> =
    mapOf(
        "css" to css,
        "views" to views
    )

/**
 * Fields that are null and a css or views that is empty are left out, so leaf nodes carry no
 * "views" key. Keys are added in the order type, src, text, css, views.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> = buildMap {
    type?.let { put("type", it) }
    src?.let { put("src", it) }
    text?.let { put("text", it) }
    if (css.isNotEmpty()) put("css", css)
    if (views.isNotEmpty()) put("views", views)
}

/**
 * Keeps the pairs in the order given. If a key is repeated, the later value wins.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> =
    linkedMapOf(*values)
