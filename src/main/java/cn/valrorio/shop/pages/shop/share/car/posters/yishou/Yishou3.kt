/*
 * Describes one poster preset as a tree of maps and exposes it as YISHOU_3, along with a screen
 * that previews the preset's name and design size. posterCss, posterNode and posterDocument build
 * the tree from the leaves up when YISHOU_3 is initialized. The finished tree sits under the
 * "poster" entry of the metadata map passed to PosterPresetTemplateData. Placeholder strings such
 * as {{imgList[0]}}, {{car.pinpai}} and {{qr.url}} are stored unchanged, for whatever consumes the
 * template to fill in.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.yishou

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
 * The spread copies the pairs into a LinkedHashMap, so the properties iterate in the order
 * written. A repeated key keeps its first position but takes the last value.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)

/**
 * The key, category and name are reused in the metadata map, and the name is also the title shown
 * by the preview page.
 */
private const val YISHOU_3_KEY = "yishou_3"
private const val YISHOU_3_CATEGORY = "poster"
private const val YISHOU_3_NAME = "已售图"

/**
 * The root node has only css and views; the root css gives the whole canvas size and background.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> = mapOf(
    "css" to css,
    "views" to views,
)

// Builds a poster node, leaving out unset fields and empty css/children.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> = buildMap {
    // Only null is skipped, so an empty string is still stored. buildMap keeps insertion order, so
    // keys always come out as type, src, text, css, views. A node with neither type nor src, like
    // the two positioning wrappers below, holds only css and views.
    if (type != null) put("type", type)
    if (src != null) put("src", src)
    if (text != null) put("text", text)
    if (css.isNotEmpty()) put("css", css)
    if (views.isNotEmpty()) put("views", views)
}

/**
 * The 750 by 1333 size appears in PosterTemplateSize and again as the root css width and height in
 * rpx, and the id 2 repeats in the "id" entry, so changing one of these means changing its copies.
 * The views list keeps the order written: photo container, full-canvas background image, brand
 * text, QR block.
 */
val YISHOU_3 = PosterPresetTemplate(
    YISHOU_3_NAME,
    2,
    750,
    1333,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1333),
        mapOf(
            "key" to YISHOU_3_KEY,
            "category" to YISHOU_3_CATEGORY,
            "id" to 2,
            "name" to YISHOU_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1333rpx",
                    "background" to "#FFFFFF",
                ),
                views = listOf(
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "440rpx",
                            "left" to "50%",
                            "width" to "750rpx",
                            "marginLeft" to "-340rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "680rpx",
                                    "height" to "508rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg63.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1333rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss(
                            "color" to "#FFFFFF",
                            "fontSize" to "45rpx",
                            "fontWeight" to "bold",
                            "textAlign" to "center",
                            "lineClamp" to 1,
                            "position" to "fixed",
                            "top" to "975rpx",
                            "left" to "30rpx",
                            "width" to "690rpx",
                        ),
                    ),
                    posterNode(
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1060rpx",
                            "left" to "50%",
                            "marginLeft" to "-80rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "160rpx",
                                    "height" to "160rpx",
                                    "padding" to "10rpx",
                                    "background" to "#ffffff",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "140rpx",
                                            "height" to "140rpx",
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
 * Shows a static summary of the preset: its name and its design width and height from YISHOU_3.
 */
@Composable
fun ShopShareCarPostersYishouYishou3Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // The box fills the screen with a white background from the resource and centers its content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // The column stacks the title above the size line, both centered.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The font size passes through getDisplayService().getFontSize before conversion to
            // sp, so both lines scale the same way.
            Text(
                text = YISHOU_3_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reads the dimensions from the template object rather than repeating the numbers, so
            // this line follows any change to YISHOU_3.
            Text(
                text = "${YISHOU_3.designWidth} x ${YISHOU_3.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}
