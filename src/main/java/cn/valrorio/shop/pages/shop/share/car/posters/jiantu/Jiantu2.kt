/*
 * Builds one poster preset as plain nested maps and exposes it as JIANTU_2, together with a small
 * page that shows the preset's name and size. posterDocument, posterNode and posterCss assemble
 * the layout tree: one root with css, then a list of nodes that may hold their own child views.
 * Strings in double braces, such as the first entry of imgList, the car's pinpai and qr.url, stay
 * as literal placeholders in the maps. All layout values are rpx on a 750 by 1500 canvas.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.jiantu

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
 * These constants feed both the constructor arguments and the data map, so the template's name,
 * key and category cannot drift apart.
 */
private const val JIANTU_2_KEY = "jiantu_2"
private const val JIANTU_2_NAME = "简图"
private const val JIANTU_2_CATEGORY = "poster"

/**
 * Keep 750 and 1500 the same in the constructor, in PosterTemplateSize and in the root css. Worked
 * layout: the photo is 720rpx wide at left 15rpx, leaving 15rpx on each side (15+720+15=750), and
 * spans top 480 to 1042. The text line is 690rpx wide at left 30rpx, centred the same way,
 * starting at 1060. In the QR block, a 160rpx image plus 10rpx padding on each side fills the
 * 180rpx box. marginLeft -90rpx is half of 180, so with left 50% the box starts at 375-90=285rpx.
 */
val JIANTU_2 = PosterPresetTemplate(
    JIANTU_2_NAME,
    1,
    750,
    1500,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1500),
        mapOf(
            "key" to JIANTU_2_KEY,
            "category" to JIANTU_2_CATEGORY,
            "id" to 1,
            "name" to JIANTU_2_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1500rpx",
                    "background" to "#ffffff",
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "720rpx",
                            "height" to "562rpx",
                            "position" to "fixed",
                            "top" to "480rpx",
                            "left" to "15rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "https://download.poster-assets.example/poster/puzzle/bg/bg002.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1500rpx",
                            "position" to "fixed",
                            "top" to "0rpx",
                            "left" to "0rpx",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss(
                            "width" to "690rpx",
                            "lineClamp" to 1,
                            "fontSize" to "50rpx",
                            "fontWeight" to "bold",
                            "color" to "#ffffff",
                            "textAlign" to "center",
                            "position" to "fixed",
                            "top" to "1060rpx",
                            "left" to "30rpx",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1180rpx",
                            "left" to "50%",
                            "marginLeft" to "-90rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "180rpx",
                                    "height" to "180rpx",
                                    "padding" to "10rpx",
                                    "background" to "#ffffff",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "160rpx",
                                            "height" to "160rpx",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    ),
    false,
    false,
    true,
    false,
)

/**
 * Draws a centred label for this preset rather than the poster itself. Only the label's colours
 * and sizes come from resources and displayService.
 */
@Composable
fun ShopShareCarPostersJiantuJiantu2Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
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
            // The font size passes through displayService.getFontSize before it is converted to
            // sp, so the label follows that service's scaling and not a fixed 16sp.
            Text(
                text = "简图",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
            )
            // The numbers are read from JIANTU_2, so this label changes along with the template's
            // design size.
            Text(
                text = "${JIANTU_2.designWidth} x ${JIANTU_2.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Wraps the root css and top-level nodes in the same css/views shape that posterNode uses for
 * children.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> = mapOf(
    "css" to css,
    "views" to views,
)

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> = buildMap {
    // buildMap keeps insertion order, so the keys always appear as type, src, text, css, views
    // whenever each one is present.
    type?.let { put("type", it) }
    src?.let { put("src", it) }
    text?.let { put("text", it) }
    if (css.isNotEmpty()) put("css", css)
    // Child nodes nest here, one level per posterNode call. The QR block, for example, is view >
    // view > image.
    if (views.isNotEmpty()) put("views", views)
}

/**
 * linkedMapOf keeps the style pairs in the order they are written. If a key is repeated, the later
 * value replaces the earlier one, but the key stays at its first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> =
    linkedMapOf(*values)
