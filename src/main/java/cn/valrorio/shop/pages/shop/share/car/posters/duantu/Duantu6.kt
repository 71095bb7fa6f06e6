/*
 * Builds one preset poster template as a nested map of nodes and CSS-like style maps, and a
 * Compose page that shows its title and design size. The top-level value builds the tree once
 * through three private helpers. posterCss keeps style pairs in the order given. posterNode wraps
 * one node and drops the fields that are absent. posterDocument pairs the root styles with the
 * top-level nodes. The finished map is wrapped, along with the size and the name, into a
 * PosterPresetTemplate, which the page reads for its size line. Text and image sources hold
 * {{...}} placeholders, which this code stores unchanged.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.duantu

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
 * Used both as the "name" entry in the values map and as the first constructor argument below, so
 * the two cannot drift apart. The page title further down repeats the same literal instead of
 * using this constant.
 */
private const val DUANTU_6_NAME = "短图"
/**
 * Stored only under the "category" key of the values map.
 */
private const val DUANTU_6_CATEGORY = "poster"
/**
 * Stored only under the "key" key of the values map. The template object itself is built without
 * it.
 */
private const val DUANTU_6_KEY = "duantu_6"
/**
 * Built once, when the file's class is initialised, not on every recomposition. The run block
 * returns its last expression, the PosterPresetTemplate, and the document map is a local inside
 * the block.
 */
val DUANTU_6: PosterPresetTemplate = run {

    // The canvas is 750 by 1639 rpx, and the same numbers appear in PosterTemplateSize and in the
    // root css, so a size change must touch both. Worked layout: the first block is 680 wide with
    // a left margin of 35, leaving 750 - 680 - 35 = 35 on the right. Inside it, the round 485
    // image with a left margin of 97 leaves 680 - 582 = 98 on its right, so it sits nearly
    // centred. The two side-by-side photos take 330 + 15 + 330 = 675, which fits in 680. The
    // values map is built with mapOf, which keeps insertion order.
    val document = PosterPresetTemplateData(
        size = PosterTemplateSize(
            width = 750,
            height = 1639
        ),
        values = mapOf(
            "key" to DUANTU_6_KEY,
            "category" to DUANTU_6_CATEGORY,
            "id" to 5,
            "name" to DUANTU_6_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1639rpx",
                    "background" to "#ffffff"
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "paddingTop" to "35rpx",
                            "paddingBottom" to "35rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "485rpx",
                                    "height" to "485rpx",
                                    "marginTop" to "30rpx",
                                    "marginLeft" to "97rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "borderRadius" to "50%"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "position" to "fixed",
                                    "top" to "520rpx",
                                    "verticalAlign" to "bottom",
                                    "textAlign" to "left"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "view",
                                        css = posterCss(
                                            "display" to "inline-block"
                                        ),
                                        views = listOf(
                                            posterNode(
                                                type = "text",
                                                text = "{{car.posterPriceShort}}",
                                                css = posterCss(
                                                    "display" to "inline-block",
                                                    "color" to "#C40000",
                                                    "fontSize" to "50rpx",
                                                    "lineHeight" to "50rpx",
                                                    "fontWeight" to "bold",
                                                    "verticalAlign" to "bottom"
                                                )
                                            )
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginBottom" to "20rpx",
                                    "marginTop" to "15rpx"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.pinpai}}{{car.chexing}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "fontWeight" to "bold",
                                            "color" to "#333333",
                                            "fontSize" to "40rpx",
                                            "width" to "680rpx",
                                            "textAlign" to "left",
                                            "marginTop" to "50rpx"
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginBottom" to "15rpx"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}} / {{car.mileage}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "color" to "#999",
                                            "fontSize" to "24rpx",
                                            "width" to "60%",
                                            "textAlign" to "left"
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[1]}}",
                                        css = posterCss(
                                            "width" to "330rpx",
                                            "height" to "250rpx",
                                            "marginRight" to "15rpx",
                                            "marginTop" to "15rpx",
                                            "objectFit" to "cover",
                                            "objectPosition" to "50% 50%"
                                        )
                                    ),
                                    posterNode(
                                        type = "image",
                                        src = "{{imgList[2]}}",
                                        css = posterCss(
                                            "width" to "330rpx",
                                            "height" to "250rpx",
                                            "marginTop" to "15rpx",
                                            "objectFit" to "cover",
                                            "objectPosition" to "50% 50%"
                                        )
                                    )
                                )
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[3]}}",
                                css = posterCss(
                                    "width" to "427rpx",
                                    "height" to "320rpx",
                                    "marginRight" to "15rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "154rpx",
                            "boxSizing" to "border-box",
                            "position" to "fixed",
                            "bottom" to "320rpx",
                            "right" to "35rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "154rpx",
                                    "height" to "154rpx",
                                    "padding" to "6rpx",
                                    "background" to "#ffffff"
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
                            posterNode(
                                type = "text",
                                text = "扫一扫查看车辆详情",
                                css = posterCss(
                                    "lineClamp" to 2,
                                    "textAlign" to "right",
                                    "fontSize" to "20rpx",
                                    "width" to "180rpx",
                                    "marginLeft" to "-15rpx",
                                    "color" to "#333333",
                                    "marginTop" to "10rpx"
                                )
                            )
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "510rpx",
                            "paddingBottom" to "35rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box",
                            "marginTop" to "80rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{shop.uinfo.portraitUrl}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "90rpx",
                                    "height" to "90rpx",
                                    "borderRadius" to "50%",
                                    "border" to "4rpx solid #ffffff",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "350rpx",
                                    "height" to "90rpx",
                                    "marginLeft" to "10rpx"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#333333",
                                            "fontSize" to "30rpx"
                                        )
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#333333",
                                            "fontSize" to "30rpx"
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
        )
    )

    // The arguments are positional. The 5 matches the "id" entry above, so change both together.
    // size was passed just above, so the !! calls cannot throw here. The four Boolean flags must
    // stay in the constructor's order, because nothing names them at this call.
    PosterPresetTemplate(
        DUANTU_6_NAME,
        5,
        document.size!!.width,
        document.size!!.height,
        document,
        true,
        false,
        true,
        false
    )
}
/**
 * Static preview page for this template. It draws only a title and the design dimensions, never
 * the poster tree itself.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu6Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Reads the shared top-level value, so the template is not rebuilt on recomposition.
    val template = DUANTU_6

    // The white background fills the whole screen, and the Box centres the column both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {

        // 主要布局：垂直排列

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // This literal equals DUANTU_6_NAME but is typed out again, so renaming the template
            // means editing both places. The size comes from the display service before the .sp
            // conversion.
            Text(
                text = "短图",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )

            // Shows the template's designWidth and designHeight as "W x H". For this template the
            // constructor received 750 and 1639.
            Text(
                text = "${template.designWidth} x ${template.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )

        }

    }

}

/**
 * Unlike posterNode, this always writes both keys, even when css or views is empty, so the root
 * map always has exactly "css" and "views".
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out unset fields and empty css / child lists
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // LinkedHashMap keeps keys in the order type, src, text, css, views, whichever of them end up
    // present.
    val node = LinkedHashMap<String, Any?>()
    // Null arguments are skipped rather than stored, so the map never holds a null under these
    // three keys. For example, posterNode(type = "view") with nothing else yields just {"type":
    // "view"}.
    if (type != null) {
        node["type"] = type
    }
    if (src != null) {
        node["src"] = src
    }
    if (text != null) {
        node["text"] = text
    }
    // Empty css or child lists are left out entirely. A leaf text node therefore has no "views"
    // key, rather than an empty list under it.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    return node
}

/**
 * Copies the pairs into an insertion-ordered map, and values may be any type, such as the Int used
 * for lineClamp. If a key repeats, the later pair's value wins, but the key keeps the position
 * where it first appeared.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
