/*
 * Defines one poster preset as a tree of plain maps for a 750 by 1333 canvas, plus a Compose
 * screen that shows the preset's name and design size. The helpers posterDocument, posterNode and
 * posterCss build that tree, and the data map stores it under "poster". Placeholders such as
 * "{{imgList[0]}}", "{{car.pinpai}}" and "{{qr.url}}" are kept as literal strings and are not
 * filled in here. The screen reads only YISHOU_2 and the name constant.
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
 * Used three times: as the template's name argument, as the "name" entry in its data map, and as
 * the screen title. A change here changes all three.
 */
private const val YISHOU_2_NAME = "已售图"
/**
 * Appears only as the "key" entry of the data map. CATEGORY below is used the same way.
 */
private const val YISHOU_2_KEY = "yishou_2"
private const val YISHOU_2_CATEGORY = "poster"

/**
 * Offsets use CSS-style centering, assuming 50% resolves against the 750rpx canvas. The photo
 * group starts at 375 - 340 = 35rpx, so its 680rpx image ends at 715rpx. The brand text spans 30
 * to 720rpx. The QR box is 140rpx plus 10rpx padding on each side, so 160rpx wide, and 375 - 80 =
 * 295 places it from 295 to 455rpx, centered on 375. The full-size background image comes after
 * the photo in the views list.
 */
val YISHOU_2 = PosterPresetTemplate(
    YISHOU_2_NAME,
    1,
    750,
    1333,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1333),
        mapOf(
            "key" to YISHOU_2_KEY,
            "category" to YISHOU_2_CATEGORY,
            "id" to 1,
            "name" to YISHOU_2_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1333rpx",
                    "background" to "#FFFFFF"
                ),
                views = listOf(
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "340rpx",
                            "left" to "50%",
                            "width" to "750rpx",
                            "marginLeft" to "-340rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "680rpx",
                                    "height" to "508rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "https://download.poster-assets.example/poster/puzzle/bg/bg62.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1333rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to "45rpx",
                            "fontWeight" to "bold",
                            "textAlign" to "center",
                            "lineClamp" to 1,
                            "position" to "fixed",
                            "top" to "285rpx",
                            "left" to "30rpx",
                            "width" to "690rpx"
                        )
                    ),
                    posterNode(
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "890rpx",
                            "left" to "50%",
                            "marginLeft" to "-80rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "140rpx",
                                    "height" to "140rpx",
                                    "padding" to "10rpx",
                                    "background" to "#ffffff"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to "140rpx",
                                            "height" to "140rpx"
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        )
    ),
    false,
    false,
    true,
    false
)

/**
 * The output is fixed: a white full-screen box with two centered lines of text. The body does not
 * read the params, onBack or onNavigate arguments.
 */
@Composable
fun ShopShareCarPostersYishouYishou2Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Fills all available space and paints it with the color_FFFFFF resource. contentAlignment
    // centers the Column on both axes.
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
            // The 16 passes through the display service's getFontSize before it becomes sp, so the
            // drawn size depends on that service.
            Text(
                YISHOU_2_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Shows the template's designWidth and designHeight joined by " x ". These values come
            // from the YISHOU_2 object, not from the CSS strings.
            Text(
                "${YISHOU_2.designWidth} x ${YISHOU_2.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Returns a two-key map, "css" and "views", which forms the root of the poster tree.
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

/**
 * Builds one node map. Wrapper nodes call it with only css and views, so they have no "type" key.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // buildMap returns a read-only map that holds only the keys set below.
    return buildMap {
        // A null argument leaves its key out entirely rather than storing null. The same holds for
        // src and text.
        type?.let { put("type", it) }
        src?.let { put("src", it) }
        text?.let { put("text", it) }
        // An empty css map or views list is also left out, so a leaf image has no "views" key.
        if (css.isNotEmpty()) put("css", css)
        // Child nodes are placed under "views" as given, which keeps their list order.
        if (views.isNotEmpty()) put("views", views)
    }
}

/**
 * linkedMapOf keeps the properties in the order they are passed. If a key is repeated, the later
 * pair replaces the earlier value.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
