/*
 * Defines a preset poster template, YISHOU_6, whose data carries a nested tree of maps describing
 * a 750 by 1333 poster layout, plus a composable page that shows the template's name and design
 * size. posterCss builds ordered style maps, posterNode combines type, src, text, style and child
 * views into one node, and posterDocument makes the root, which holds only css and views. The tree
 * is built once, when YISHOU_6 is initialised, and the page reads only its designWidth and
 * designHeight.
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

import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

private const val YISHOU_6_KEY = "yishou_6"
private const val YISHOU_6_CATEGORY = "poster"
private const val YISHOU_6_NAME = "已售图"

/**
 * The name and the number 5 are given both as constructor arguments and inside the data map.
 */
val YISHOU_6: PosterPresetTemplate =
    PosterPresetTemplate(
        YISHOU_6_NAME,
        5,
        750,
        1333,
        PosterPresetTemplateData(
            PosterTemplateSize(750, 1333),
            mapOf(
                "key" to YISHOU_6_KEY,
                "category" to YISHOU_6_CATEGORY,
                "id" to 5,
                "name" to YISHOU_6_NAME,
                "img" to "",
                "fuzzyIndex" to 0,
                "fuzzyQr" to "",
                "config" to false,
                "shoufu" to false,
                "poster" to posterDocument(
                    css = posterCss("width" to "750rpx", "height" to "1333rpx", "background" to "#FFFFFF"),
                    views = listOf(
                        posterNode(
                            css = posterCss("position" to "fixed", "top" to "580rpx", "left" to "50%", "width" to "750rpx", "marginLeft" to "-330rpx"),
                            views = listOf(
                                posterNode(
                                    type = "image", src = "{{imgList[0]}}",
                                    css = posterCss(
                                        "width" to "660rpx", "height" to "495rpx",
                                        "objectFit" to "cover", "objectPosition" to "50% 50%"
                                    )
                                )
                            )
                        ),
                        posterNode(
                            type = "image", src = "https://assets.example/poster/puzzle/bg/bg042.png",
                            css = posterCss(
                                "width" to "750rpx", "height" to "1333rpx",
                                "position" to "fixed", "top" to "0", "left" to "0"
                            )
                        ),
                        posterNode(
                            css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "1115rpx", "left" to "52%", "marginLeft" to "-80rpx"),
                            views = listOf(
                                posterNode(
                                    type = "view",
                                    css = posterCss("width" to "160rpx", "height" to "160rpx", "padding" to "10rpx", "background" to "#ffffff"),
                                    views = listOf(
                                        posterNode(
                                            type = "image", src = "{{qr.url}}",
                                            css = posterCss("width" to "140rpx", "height" to "140rpx")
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
 * Only the template name and its size text are shown; both font sizes pass through
 * displayService.getFontSize before conversion to sp.
 */
@Composable
fun ShopShareCarPostersYishouYishou6Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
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
            Text(
                text = YISHOU_6_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp
            )
            Text(
                text = "${YISHOU_6.designWidth} x ${YISHOU_6.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * The root gets no type key, unlike child nodes built by posterNode.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out null fields and empty css/views
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps insertion order, so keys come out as type, src, text, css, views. A
    // wrapper given only css, for example, yields a map with just the css key.
    val node = LinkedHashMap<String, Any>()
    if (type != null) {
        node["type"] = type
    }
    if (src != null) {
        node["src"] = src
    }
    if (text != null) {
        node["text"] = text
    }
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    return node
}

/**
 * linkedMapOf keeps the pairs in the given order. If a key is repeated, the later value wins.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
