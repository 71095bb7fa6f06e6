/*
 * Describes one fixed poster preset as a nested map tree of CSS-like properties and child views on
 * a 750 by 1333 rpx canvas, plus a Compose page that only shows the preset's name and design size.
 * The three private helpers at the end build that tree: posterCss yields ordered property maps,
 * posterNode wraps them with optional type, src, text and child views, and posterDocument holds
 * the root css and views. The whole preset is built once, when YISHOU_7 is initialized, and the
 * page only reads from it.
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
 * Key and category appear only inside the data map below, while the name is written into the
 * preset, into the map and onto the page's first text line, so renaming it changes all three.
 */
private const val YISHOU_7_KEY = "yishou_7"
private const val YISHOU_7_CATEGORY = "poster"
private const val YISHOU_7_NAME = "已售图"

/**
 * Both framed elements are centered by left 50% plus a negative margin of half their width: the
 * photo frame starts at 375 - 330 = 45rpx and its 660rpx image ends at 705rpx, while the QR box
 * starts at 375 - 80 = 295rpx. The QR block's top of 1140rpx plus its 160rpx height reaches
 * 1300rpx, inside the 1333rpx canvas. The src values in double braces are kept in the map as
 * literal placeholder text. The full-canvas background node is listed after the photo node, so
 * list order decides their stacking for any renderer that paints in that order.
 */
val YISHOU_7 = PosterPresetTemplate(
    YISHOU_7_NAME,
    6,
    750,
    1333,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1333),
        mapOf(
            "key" to YISHOU_7_KEY,
            "category" to YISHOU_7_CATEGORY,
            "id" to 6,
            "name" to YISHOU_7_NAME,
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
                        "top" to "490rpx",
                        "left" to "50%",
                        "width" to "750rpx",
                        "marginLeft" to "-330rpx"
                    ),
                    views = listOf(
                        posterNode(
                            type = "image",
                            src = "{{imgList[0]}}",
                            css = posterCss(
                                "width" to "660rpx",
                                "height" to "495rpx",
                                "objectFit" to "cover",
                                "objectPosition" to "50% 50%"
                            )
                        )
                    )
                ),
                posterNode(
                    type = "image",
                    src = "https://download.posters.example/poster/puzzle/bg/bg043.png",
                    css = posterCss(
                        "width" to "750rpx",
                        "height" to "1333rpx",
                        "position" to "fixed",
                        "top" to "0",
                        "left" to "0"
                    )
                ),
                posterNode(
                    css = posterCss(
                        "width" to "750rpx",
                        "position" to "fixed",
                        "top" to "1140rpx",
                        "left" to "50%",
                        "marginLeft" to "-80rpx"
                    ),
                    views = listOf(
                        posterNode(
                            type = "view",
                            css = posterCss(
                                "width" to "160rpx",
                                "height" to "160rpx",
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
 * Renders a centered preview with the preset name above its design size; both font sizes pass
 * through getDisplayService().getFontSize before being turned into sp units.
 */
@Composable
fun ShopShareCarPostersYishouYishou7Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = YISHOU_7_NAME,
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // Reads designWidth and designHeight from the YISHOU_7 object, so this label follows
            // whatever size the preset was built with rather than repeating the numbers.
            Text(
                text = "${YISHOU_7.designWidth} x ${YISHOU_7.designHeight}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Unlike posterNode, this always writes both css and views, even when they are empty, so the root
 * map always has exactly those two keys.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> {
    return mapOf("css" to css, "views" to views)
}

// Only set fields are written; empty css and views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // LinkedHashMap keeps insertion order, so the keys that are present always appear as type,
    // src, text, css, views, whatever order the caller passed the arguments in.
    val map = LinkedHashMap<String, Any?>()
    if (type != null) map["type"] = type
    if (src != null) map["src"] = src
    if (text != null) map["text"] = text
    if (css.isNotEmpty()) map["css"] = css
    if (views.isNotEmpty()) map["views"] = views
    return map
}

/**
 * linkedMapOf keeps the pairs in argument order; if a property name repeats, the last value wins
 * but the entry stays at its first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
