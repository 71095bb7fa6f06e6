/*
 * Builds one poster preset, ZHONGTU_4, as a tree of nested maps, and shows a small Compose page
 * with the preset's name and design size. Each node is made by posterNode with a type, an optional
 * src or text, a css map and child views, and posterDocument wraps the top-level views in the
 * root. The private builder functions run while ZHONGTU_4 is initialized, so the tree is built
 * once and then reused by every reader, including the page. The text and src values in double
 * braces are stored as plain strings; nothing in this file fills them in.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.zhongtu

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
 * Written into the template map as "key"; the name constant is reused both as the template's first
 * argument and as the map's "name", so the two always match.
 */
private const val ZHONGTU_4_KEY = "zhongtu_4"
private const val ZHONGTU_4_NAME = "中图"
private const val ZHONGTU_4_CATEGORY = "poster"
/**
 * Shared by the four info rows built in zhongtu4InfoItem, so changing it restyles all of them at
 * once.
 */
private const val ZHONGTU_4_INFO_BG = "https://download.poster-assets.example/poster/puzzle/bg/bg024.png"

/**
 * Preview-style page: it reads nothing from params and calls neither callback, and only shows
 * ZHONGTU_4's name and design size centred on a white background.
 */
@Composable
fun ShopShareCarPostersZhongtuZhongtu4Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = ZHONGTU_4_NAME,
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp,
            )
            // Reads designWidth and designHeight from ZHONGTU_4, so opening this page forces the
            // template, and its whole node tree, to be built.
            Text(
                text = "${ZHONGTU_4.designWidth} x ${ZHONGTU_4.designHeight}",
                color = colorResource(id = R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp,
            )
        }
    }
}

/**
 * The map's "id" and the second constructor argument are both 3, and the size values 750 and 2426
 * also appear in PosterTemplateSize and the root css. Change them together so they stay in step.
 * The views are laid out in list order: background, hero, the row with images 1 and 2, info and
 * price, shop, then the rows with images 3 to 6, then the QR code.
 */
val ZHONGTU_4 = PosterPresetTemplate(
    ZHONGTU_4_NAME,
    3,
    750,
    2426,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 2426),
        mapOf(
            "key" to ZHONGTU_4_KEY,
            "category" to ZHONGTU_4_CATEGORY,
            "id" to 3,
            "name" to ZHONGTU_4_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "2426rpx",
                ),
                views = listOf(
                    zhongtu4Background(),
                    zhongtu4HeroBlock(),
                    zhongtu4ImageRow(leftIndex = 1, rightIndex = 2, width = "680rpx", marginLeft = "35rpx"),
                    zhongtu4InfoPriceBlock(),
                    zhongtu4ShopBlock(),
                    zhongtu4ImageRow(leftIndex = 3, rightIndex = 4, width = "100%", marginLeft = "35rpx", zIndex = 2),
                    zhongtu4ImageRow(leftIndex = 5, rightIndex = 6, width = "100%", marginLeft = "35rpx", zIndex = 2),
                    zhongtu4QrBlock(),
                ),
            ),
        ),
    ),
    true,
    false,
    true,
    false,
)

/**
 * Absolutely placed at 0,0 with the full 750x2426rpx size and zIndex -1, so it sits behind every
 * later node no matter where that node lands in the flow.
 */
private fun zhongtu4Background(): Map<String, Any> = posterNode(
    type = "image",
    src = "https://download.poster-assets.example/poster/puzzle/bg/bg023.png",
    css = posterCss(
        "position" to "absolute",
        "top" to "0",
        "left" to "0",
        "width" to "750rpx",
        "height" to "2426rpx",
        "zIndex" to -1,
    ),
)

/**
 * Uses imgList[0]. The three image rows use indices 1 to 6, so the poster expects seven images.
 * The 153rpx top margin pushes the first photo down past the top of the background. The brand and
 * model placeholders are joined with no separator and clipped to one line.
 */
private fun zhongtu4HeroBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "680rpx",
        "marginLeft" to "35rpx",
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = "{{imgList[0]}}",
            css = posterCss(
                "width" to "100%",
                "height" to "510rpx",
                "marginBottom" to "0rpx",
                "marginTop" to "153rpx",
                "border" to "2rpx solid #f7b52c",
                "objectFit" to "cover",
                "objectPosition" to "50% 50%",
            ),
        ),
        posterNode(
            type = "view",
            css = posterCss(
                "width" to "100%",
                "marginTop" to "15rpx",
                "marginBottom" to "20rpx",
            ),
            views = listOf(
                posterNode(
                    type = "text",
                    text = "{{car.pinpai}}{{car.chexing}}",
                    css = posterCss(
                        "lineClamp" to 1,
                        "fontWeight" to "bold",
                        "color" to "#ffffff",
                        "fontSize" to "40rpx",
                        "width" to "680rpx",
                        "textAlign" to "left",
                    ),
                ),
            ),
        ),
    ),
)

/**
 * Two 330rpx images plus the left one's 15rpx right margin come to 675rpx, which fits inside the
 * 680rpx width of the first row. The zIndex key is written only when a value is given, so the
 * first row's css has no zIndex at all, while the later rows get 2.
 */
private fun zhongtu4ImageRow(
    leftIndex: Int,
    rightIndex: Int,
    width: String,
    marginLeft: String,
    zIndex: Int? = null,
): Map<String, Any> = posterNode(
    type = "view",
    css = buildMap {
        put("width", width)
        put("marginLeft", marginLeft)
        put("display", "inline-block")
        zIndex?.let { put("zIndex", it) }
    },
    views = listOf(
        zhongtu4PairImage(index = leftIndex, marginRight = "15rpx"),
        zhongtu4PairImage(index = rightIndex),
    ),
)

/**
 * Builds the src as imgList[index] for the given index. marginRight is set only for the left image
 * of a pair, so the right image has no marginRight key at all.
 */
private fun zhongtu4PairImage(
    index: Int,
    marginRight: String? = null,
): Map<String, Any> = posterNode(
    type = "image",
    src = "{{imgList[$index]}}",
    css = buildMap {
        put("display", "inline-block")
        put("width", "330rpx")
        put("height", "250rpx")
        put("marginTop", "15rpx")
        put("objectFit", "cover")
        put("objectPosition", "50% 50%")
        // Optional key added last. Because buildMap keeps insertion order, it appears after
        // objectPosition when present.
        marginRight?.let { put("marginRight", it) }
    },
)

/**
 * The two 345rpx columns fill the 690rpx width exactly (345 + 345 = 690). Adding any width or
 * margin to either column may push the price column onto a new line. Top vertical alignment keeps
 * the two columns level even though their heights differ.
 */
private fun zhongtu4InfoPriceBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "690rpx",
        "marginLeft" to "30rpx",
        "display" to "inline-block",
        "verticalAlign" to "top",
    ),
    views = listOf(
        zhongtu4InfoColumn(),
        zhongtu4PriceColumn(),
    ),
)

/**
 * Stacks four identical rows for licence date, gearbox, mileage and location. Each row is 64rpx
 * tall plus a 15rpx bottom margin, so the column is about 4 × 79 = 316rpx tall, plus its 15rpx top
 * margin.
 */
private fun zhongtu4InfoColumn(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "345rpx",
        "display" to "inline-block",
        "marginTop" to "15rpx",
        "verticalAlign" to "top",
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("width" to "100%"),
            views = listOf(
                zhongtu4InfoItem("{{car.licenceDate}}"),
                zhongtu4InfoItem("{{car.gearbox}}"),
                zhongtu4InfoItem("{{car.mileage}}"),
                zhongtu4InfoItem("{{car.location}}"),
            ),
        ),
    ),
)

/**
 * The background image is absolutely placed inside a relatively placed 64rpx box, so it covers the
 * row without taking up space, and the text flows over it. The outer view is given no css, so
 * posterNode leaves that node without a css key.
 */
private fun zhongtu4InfoItem(text: String): Map<String, Any> = posterNode(
    type = "view",
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss(
                "width" to "100%",
                "height" to "64rpx",
                "display" to "inline-block",
                "verticalAlign" to "middle",
                "marginBottom" to "15rpx",
                "position" to "relative",
            ),
            views = listOf(
                posterNode(
                    type = "image",
                    src = ZHONGTU_4_INFO_BG,
                    css = posterCss(
                        "position" to "absolute",
                        "top" to "0",
                        "left" to "0",
                        "bottom" to "0",
                        "width" to "100%",
                        "height" to "64rpx",
                    ),
                ),
                posterNode(
                    type = "text",
                    text = text,
                    css = posterCss(
                        "display" to "inline-block",
                        "verticalAlign" to "middle",
                        "height" to "64rpx",
                        "marginLeft" to "34rpx",
                        "color" to "#fff5c5",
                        "fontSize" to "26rpx",
                    ),
                ),
            ),
        ),
    ),
)

/**
 * The price image is 268x143rpx with zIndex -1, and the price text is 268rpx wide with zIndex 2,
 * so the text is drawn over its badge. The label sits below, offset 130rpx from the column's left
 * edge.
 */
private fun zhongtu4PriceColumn(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "345rpx",
        "display" to "inline-block",
        "verticalAlign" to "top",
    ),
    views = listOf(
        posterNode(
            type = "view",
            views = listOf(
                posterNode(
                    type = "view",
                    css = posterCss(
                        "marginTop" to "35rpx",
                        "marginLeft" to "50rpx",
                        "width" to "100%",
                        "height" to "143rpx",
                        "display" to "inline-block",
                        "textAlign" to "center",
                        "position" to "relative",
                    ),
                    views = listOf(
                        posterNode(
                            type = "image",
                            src = "https://download.poster-assets.example/poster/puzzle/bg/bg025.png",
                            css = posterCss(
                                "position" to "absolute",
                                "top" to "0",
                                "left" to "0",
                                "bottom" to "0",
                                "width" to "268rpx",
                                "height" to "143rpx",
                                "zIndex" to -1,
                            ),
                        ),
                        posterNode(
                            type = "text",
                            text = "{{car.posterPriceValue}}",
                            css = posterCss(
                                "width" to "268rpx",
                                "display" to "inline-block",
                                "color" to "#fff5c5",
                                "fontSize" to "40rpx",
                                "fontWeight" to "bold",
                                "marginTop" to "30rpx",
                                "marginRight" to "55rpx",
                                "textAlign" to "center",
                                "zIndex" to 2,
                            ),
                        ),
                    ),
                ),
                posterNode(
                    type = "text",
                    text = "{{car.posterPriceLabel}}",
                    css = posterCss(
                        "display" to "inline-block",
                        "height" to "64rpx",
                        "color" to "#FFFFFF",
                        "fontSize" to "26rpx",
                        "marginLeft" to "130rpx",
                    ),
                ),
            ),
        ),
    ),
)

/**
 * The 90rpx round avatar, a 10rpx gap and the 350rpx name and phone box add up to 450rpx, which
 * fits in the 510rpx block. The name and phone are each clipped to one line.
 */
private fun zhongtu4ShopBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "510rpx",
        "paddingBottom" to "10rpx",
        "marginLeft" to "35rpx",
        "boxSizing" to "border-box",
        "marginTop" to "35rpx",
        "verticalAlign" to "top",
        "display" to "inline-block",
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = "{{shop.uinfo.portraitUrl}}",
            css = posterCss(
                "display" to "inline-block",
                "color" to "#ffffff",
                "width" to "90rpx",
                "height" to "90rpx",
                "borderRadius" to "50%",
                "border" to "4rpx solid #ffffff",
                "verticalAlign" to "top",
            ),
        ),
        posterNode(
            type = "view",
            css = posterCss(
                "display" to "inline-block",
                "width" to "350rpx",
                "height" to "90rpx",
                "marginLeft" to "10rpx",
                "verticalAlign" to "top",
            ),
            views = listOf(
                posterNode(
                    type = "view",
                    views = listOf(
                        posterNode(
                            type = "text",
                            text = "{{shop.uinfo.nickname}}",
                            css = posterCss(
                                "verticalAlign" to "top",
                                "color" to "#ffffff",
                                "fontSize" to "30rpx",
                                "lineClamp" to 1,
                            ),
                        ),
                        posterNode(
                            type = "text",
                            text = "{{shop.uinfo.phone}}",
                            css = posterCss(
                                "verticalAlign" to "top",
                                "color" to "#ffffff",
                                "fontSize" to "30rpx",
                                "lineClamp" to 1,
                            ),
                        ),
                    ),
                ),
            ),
        ),
    ),
)

/**
 * The image is 154rpx with 10rpx of padding on each side, which matches the 174rpx box (154 + 2 ×
 * 10). The outer 315rpx margin and the inner −25rpx margin put the box's left edge at 290rpx. The
 * caption's −29rpx margin lines it up near that same edge.
 */
private fun zhongtu4QrBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "100%",
        "boxSizing" to "border-box",
        "marginLeft" to "315rpx",
        "marginTop" to "50rpx",
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss(
                "width" to "174rpx",
                "height" to "174rpx",
                "padding" to "10rpx",
                "background" to "#ffffff",
                "marginLeft" to "-25rpx",
            ),
            views = listOf(
                posterNode(
                    type = "image",
                    src = "{{qr.url}}",
                    css = posterCss(
                        "width" to "154rpx",
                        "height" to "154rpx",
                        "objectFit" to "cover",
                        "objectPosition" to "50% 50%",
                    ),
                ),
            ),
        ),
        posterNode(
            type = "text",
            text = "扫一扫查看车辆详情",
            css = posterCss(
                "lineClamp" to 1,
                "fontSize" to "20rpx",
                "color" to "#ffffff",
                "marginLeft" to "-29rpx",
                "marginTop" to "10rpx",
            ),
        ),
    ),
)

/**
 * The root node has only css and views and no type key, unlike the nodes that posterNode builds.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> = mapOf(
    "css" to css,
    "views" to views,
)

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps the keys in the order type, src, text, css, views for any mix of
    // arguments. With no arguments at all, the result is an empty map.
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
 * The pairs are spread into a linked map, so the keys keep the order they are written in. If a key
 * is repeated, the later value replaces the earlier one but keeps the first key's position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
