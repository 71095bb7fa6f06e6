/*
 * Builds one preset poster template as a tree of plain maps and shows a small Compose page that
 * displays the template's name and design size. The template's "poster" entry comes from
 * posterDocument, posterNode and posterCss, which turn named arguments into nested maps.
 * Placeholder strings such as {{imgList[0]}}, {{car.pinpai}} and {{qr.url}} are stored as literal
 * text and are not filled in here. The page reads only JIANTU_1 and the display service, so it has
 * no state of its own.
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * The key ends up only in the map's "key" entry, while the name is used three times: as the first
 * constructor argument, as the map's "name" entry and as the page heading.
 */
private const val JIANTU_1_KEY = "jiantu_1"
private const val JIANTU_1_NAME = "简图"
private const val JIANTU_1_CATEGORY = "poster"

/**
 * All rpx positions assume the 750 by 1500 canvas set in PosterTemplateSize and the root css. The
 * first image is centred: left 15 plus width 720 ends at 735, which leaves 15 on each side. The
 * title text starts at left 30 and is 690 wide, which leaves 30 on each side. The QR wrapper sits
 * at left 50% with marginLeft -90, half of its 180-wide box, so the box is centred on the canvas.
 * The unnamed numbers and booleans are matched by position, so they must follow the
 * PosterPresetTemplate constructor's parameter order.
 */
val JIANTU_1: PosterPresetTemplate = PosterPresetTemplate(
    JIANTU_1_NAME,
    0,
    750,
    1500,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1500),
        mapOf(
            "key" to JIANTU_1_KEY,
            "category" to JIANTU_1_CATEGORY,
            "id" to 0,
            "name" to JIANTU_1_NAME,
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
                        src = "https://download.poster-assets.example/poster/puzzle/bg/bg001.png",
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
 * Only the heading and the size line are drawn. The params, onBack and onNavigate parameters are
 * accepted but never read.
 */
@Composable
fun ShopShareCarPostersJiantuJiantu1Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Fills the screen with the white colour resource and centres its single child column.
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
            // Font sizes go through getDisplayService().getFontSize before becoming sp, 16 for the
            // name and 12 for the size line.
            Text(text = JIANTU_1_NAME, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(16.0f).sp)
            // Shows the template's designWidth and designHeight joined by " x ".
            Text(text = "${JIANTU_1.designWidth} x ${JIANTU_1.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12.0f).sp)
        }
    }
}

/**
 * Unlike posterNode, this always writes both "css" and "views", even when they are empty.
 */
private fun posterDocument(css: Map<String, Any?>, views: List<Map<String, Any?>>): Map<String, Any?> =
    mapOf("css" to css, "views" to views)

// Only set fields and non-empty css/views are written into the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> = buildMap {
    // A null argument is skipped, so the key is absent rather than mapped to null. buildMap keeps
    // insertion order: type, src, text, css, views.
    type?.let { put("type", it) }
    src?.let { put("src", it) }
    text?.let { put("text", it) }
    // For example, the innermost QR image has no children, so its map holds only type, src and
    // css.
    if (css.isNotEmpty()) put("css", css)
    if (views.isNotEmpty()) put("views", views)
}

/**
 * linkedMapOf keeps the pairs in the order they are passed. If a key is repeated, the later value
 * replaces the earlier one.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
