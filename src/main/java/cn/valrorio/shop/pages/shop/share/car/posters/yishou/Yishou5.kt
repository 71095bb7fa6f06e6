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
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

private const val YISHOU_5_CATEGORY = "poster"
private const val YISHOU_5_KEY = "yishou_5"
private const val YISHOU_5_NAME = "\u5df2\u552e\u56fe"

val YISHOU_5 = PosterPresetTemplate(
    YISHOU_5_NAME,
    4,
    750,
    1333,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1333),
        mapOf(
            "key" to YISHOU_5_KEY,
            "category" to YISHOU_5_CATEGORY,
            "id" to 4,
            "name" to YISHOU_5_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1333rpx", "background" to "#FFFFFF"),
                views = listOf(
                    posterNode(
                        css = posterCss("position" to "fixed", "top" to "400rpx", "left" to "50%", "width" to "750rpx", "marginLeft" to "-335rpx"),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss("width" to "670rpx", "height" to "500rpx", "objectFit" to "cover", "objectPosition" to "50% 50%"),
                            ),
                        ),
                    ),
                    // The template's background art is not in the tree: a plain white page stands in.
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss("color" to "#000000", "fontSize" to "45rpx", "fontWeight" to "bold", "textAlign" to "center", "lineClamp" to 1, "position" to "fixed", "top" to "320rpx", "left" to "30rpx", "width" to "690rpx"),
                    ),
                    posterNode(
                        css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "935rpx", "left" to "50%", "marginLeft" to "-76rpx"),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss("width" to "140rpx", "height" to "140rpx", "padding" to "10rpx", "background" to "#ffffff"),
                                views = listOf(
                                    posterNode(type = "image", src = "{{qr.url}}", css = posterCss("width" to "140rpx", "height" to "140rpx")),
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

@Composable
fun ShopShareCarPostersYishouYishou5Page(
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
            Text(
                text = YISHOU_5_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
            )
            // Shows the design size from the template, so it stays in step with YISHOU_5.
            Text(
                text = "${YISHOU_5.designWidth} x ${YISHOU_5.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
    }
}

private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

// Builds a poster node; null fields and empty css/views are left out.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // Absent fields get no key at all rather than a null value. A node with no arguments becomes
    // an empty map.
    val node = mutableMapOf<String, Any?>()
    type?.let { node["type"] = it }
    src?.let { node["src"] = it }
    text?.let { node["text"] = it }
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * Uses linkedMapOf so the style keys keep the order they are passed in. A later duplicate key
 * replaces the earlier value but keeps the earlier position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
