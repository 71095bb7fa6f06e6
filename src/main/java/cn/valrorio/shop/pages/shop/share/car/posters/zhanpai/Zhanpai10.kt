/*
 * Defines a fixed 750 by 1060 poster template as a nested tree of string-keyed maps, plus a
 * Compose page that shows the template's name and design size. ZHANPAI_10 wraps a root document
 * whose child views come, in list order, from private helpers: a store header, a red car banner, a
 * summary line, a price block, a decorative image, a twelve-cell configuration grid, and a QR code
 * with its caption. Every node is built by posterNode and every style map by posterCss, and both
 * use insertion-ordered maps, so key order in the output follows the source order. Text and image
 * values carry {{...}} placeholders such as {{car.chexing}} and {{configs[3].name}}, which this
 * file never fills. The page reads ZHANPAI_10 only for designWidth and designHeight.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.zhanpai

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
 * Written into the template data map under "key".
 */
private const val ZHANPAI_10_KEY = "zhanpai_10"
/**
 * Stored as the "category" entry of the template data map.
 */
private const val ZHANPAI_10_CATEGORY = "pricetag"
/**
 * Shared by the constructor's first argument, the "name" data entry and the page heading, so
 * changing it here changes all three together.
 */
private const val ZHANPAI_10_NAME = "价签展牌"
/**
 * Check icon drawn in front of each of the twelve configuration cells; every cell uses this same
 * source, and only its display value varies by index.
 */
private const val ZHANPAI_10_CHECK_ICON = "https://download.carshop.example/poster/puzzle/bg/toggle.png"

/**
 * The size appears in four places that must be edited together: as 750 and 1060 in the
 * constructor, in PosterTemplateSize, and as "750rpx"/"1060rpx" in both the root css and the
 * backdrop css. Likewise, 9 appears both as a constructor argument and as the "id" entry. The
 * first child view is a full-size white backdrop at zIndex 0. The heading at top 890rpx introduces
 * the configuration grid. The grid's wrapper, at left 65rpx and top 920rpx, stacks four
 * zhanpai10ConfigRow calls that cover indices 0 through 11 with no gaps or repeats.
 */
val ZHANPAI_10 = PosterPresetTemplate(
    ZHANPAI_10_NAME,
    9,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(width = 750, height = 1060),
        mapOf(
            "key" to ZHANPAI_10_KEY,
            "category" to ZHANPAI_10_CATEGORY,
            "id" to 9,
            "name" to ZHANPAI_10_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1060rpx",
                    "background" to "#FFFFFF"
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to 0,
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "background" to "#FFFFFF"
                        )
                    ),
                    zhanpai10StoreHeader(),
                    zhanpai10CarHeader(),
                    zhanpai10SummaryLine(),
                    zhanpai10ShoufuPriceBlock(),
                    posterNode(
                        type = "image",
                        src = "https://download.carshop.example/poster/puzzle/bg/bg039.png",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "0",
                            "top" to "680rpx",
                            "width" to "528rpx",
                            "height" to "220rpx"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "※ 车辆配置简介",
                        css = posterCss(
                            "left" to "65rpx",
                            "top" to "890rpx",
                            "lineClamp" to 1,
                            "width" to "630rpx",
                            "color" to "#000000",
                            "fontWeight" to "bold",
                            "fontSize" to "20rpx",
                            "marginBottom" to "8rpx"
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss("position" to "fixed", "left" to "65rpx", "top" to "920rpx"),
                        views = listOf(
                            zhanpai10ConfigRow(listOf(0, 1, 2)),
                            zhanpai10ConfigRow(listOf(3, 4, 5)),
                            zhanpai10ConfigRow(listOf(6, 7, 8)),
                            zhanpai10ConfigRow(listOf(9, 10, 11))
                        )
                    ),
                    zhanpai10QrBlock(),
                    zhanpai10QrTip()
                )
            )
        )
    ),
    true,
    true,
    true,
    false
)

/**
 * Shows the template name and its design size as two centred lines of text on a white full-screen
 * box. Every parameter has a default, so the page can be called with no arguments.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai10Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // fillMaxSize together with contentAlignment Center places the column in the middle of the
    // screen whatever its size.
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
            // Font sizes go through displayService.getFontSize before the .sp conversion, so the
            // 16f here and the 12f below are inputs to that call rather than final sp values.
            Text(
                text = ZHANPAI_10_NAME,
                fontSize = displayService.getFontSize(16f).sp,
                color = colorResource(id = R.color.color_000000)
            )
            // Builds the size label from ZHANPAI_10's designWidth and designHeight, for example
            // "750 x 1060" if those hold the 750 and 1060 passed to the constructor.
            Text(
                text = "${ZHANPAI_10.designWidth} x ${ZHANPAI_10.designHeight}",
                fontSize = displayService.getFontSize(12f).sp,
                color = colorResource(id = R.color.color_A9A9A9)
            )
        }
    }
}

/**
 * Places the shop avatar beside a two-line block with the name and contact details, 30rpx from the
 * left and 45rpx from the top. zIndex 1 puts it above the backdrop's zIndex 0 in CSS terms. The
 * widths add up to 30 + 90 + 20 + 540 = 680rpx, leaving 70rpx of the 750rpx canvas on the right.
 */
private fun zhanpai10StoreHeader(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "position" to "fixed",
        "display" to "inline-block",
        "width" to "100%",
        "marginLeft" to "30rpx",
        "marginTop" to "45rpx",
        "verticalAlign" to "top",
        "zIndex" to 1
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = "{{shop.storePortrait}}",
            css = posterCss(
                "width" to "90rpx",
                "height" to "90rpx",
                "borderRadius" to "",
                "objectFit" to "cover",
                "objectPosition" to "50% 50%",
                "verticalAlign" to "top",
                "display" to "inline-block"
            )
        ),
        posterNode(
            type = "view",
            css = posterCss(
                "display" to "inline-block",
                "width" to "540rpx",
                "height" to "90rpx",
                "marginLeft" to "20rpx"
            ),
            views = listOf(
                posterNode(
                    type = "view",
                    css = posterCss("width" to "100%"),
                    views = listOf(
                        posterNode(
                            type = "view",
                            css = posterCss("height" to "40rpx"),
                            views = listOf(
                                posterNode(
                                    type = "text",
                                    text = "{{shop.storeName}}",
                                    css = posterCss(
                                        "width" to "540rpx",
                                        "color" to "#000000",
                                        "fontSize" to "35rpx",
                                        "fontWeight" to "bold"
                                    )
                                )
                            )
                        ),
                        posterNode(
                            type = "text",
                            text = "{{shop.uinfo.nickname}} {{shop.uinfo.phone}}",
                            css = posterCss(
                                "marginTop" to "10rpx",
                                "width" to "540rpx",
                                "color" to "#000000",
                                "fontSize" to "24rpx"
                            )
                        )
                    )
                )
            )
        )
    )
)

/**
 * Red banner that runs from left 30rpx to the right edge (30 + 720 = 750rpx) and from top 180rpx
 * to 370rpx, leaving a 20rpx gap before the summary line at 390rpx. Both text lines are clamped to
 * one line at 620rpx width, which with the 30rpx left margin leaves 70rpx free inside the banner.
 */
private fun zhanpai10CarHeader(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "position" to "fixed",
        "width" to "720rpx",
        "height" to "190rpx",
        "left" to "30rpx",
        "top" to "180rpx",
        "background" to "#C40000"
    ),
    views = listOf(
        posterNode(
            type = "text",
            text = "{{car.pinpai}}",
            css = posterCss(
                "width" to "620rpx",
                "lineClamp" to 1,
                "fontSize" to "60rpx",
                "lineHeight" to "80rpx",
                "color" to "#FFFFFF",
                "fontWeight" to "bold",
                "marginTop" to "20rpx",
                "marginLeft" to "30rpx"
            )
        ),
        posterNode(
            type = "text",
            text = "{{car.chexing}}",
            css = posterCss(
                "width" to "620rpx",
                "fontSize" to "32rpx",
                "color" to "#FFFFFF",
                "fontWeight" to "bold",
                "lineClamp" to 1,
                "marginTop" to "10rpx",
                "marginLeft" to "30rpx",
                "verticalAlign" to "top"
            )
        )
    )
)

/**
 * Joins three car fields into one line, separated by three spaces each. The line is clamped to one
 * line of 620rpx, so a long value is truncated instead of running into the price block that starts
 * at 450rpx.
 */
private fun zhanpai10SummaryLine(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "position" to "fixed",
        "width" to "100%",
        "left" to "60rpx",
        "top" to "390rpx"
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("display" to "inline-block", "width" to "620rpx"),
            views = listOf(
                posterNode(
                    type = "text",
                    text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}",
                    css = posterCss(
                        "lineClamp" to 1,
                        "width" to "620rpx",
                        "color" to "#000000",
                        "fontSize" to "28rpx"
                    )
                )
            )
        )
    )
)

/**
 * Centres one inline-block group holding an optional icon, the large price value and its unit;
 * textAlign center on the parent is what centres the group across the full width. The icon's
 * display comes from {{car.posterPriceShoufuDisplay}}, so the bound data decides whether it shows.
 * verticalAlign bottom on all three children lines up the 110rpx icon, the 152rpx value line and
 * the 50rpx unit line along their bottoms.
 */
private fun zhanpai10ShoufuPriceBlock(): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss("width" to "100%", "position" to "fixed", "top" to "450rpx"),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("textAlign" to "center"),
            views = listOf(
                posterNode(
                    type = "view",
                    css = posterCss("display" to "inline-block"),
                    views = listOf(
                        posterNode(
                            type = "image",
                            src = "https://download.carshop.example/poster/puzzle/bg/bg037.png",
                            css = posterCss(
                                "width" to "55rpx",
                                "height" to "110rpx",
                                "marginRight" to "10rpx",
                                "verticalAlign" to "bottom",
                                "display" to "{{car.posterPriceShoufuDisplay}}"
                            )
                        ),
                        posterNode(
                            type = "text",
                            text = "{{car.posterPriceShoufuValue}}",
                            css = posterCss(
                                "display" to "inline-block",
                                "fontSize" to "150rpx",
                                "lineHeight" to "152rpx",
                                "color" to "#C40000",
                                "fontWeight" to "bold",
                                "verticalAlign" to "bottom"
                            )
                        ),
                        posterNode(
                            type = "text",
                            text = "{{car.posterPriceShoufuUnit}}",
                            css = posterCss(
                                "display" to "inline-block",
                                "fontSize" to "45rpx",
                                "lineHeight" to "50rpx",
                                "color" to "#000000",
                                "fontWeight" to "bold",
                                "marginLeft" to "20rpx",
                                "verticalAlign" to "bottom"
                            )
                        )
                    )
                )
            )
        )
    )
)

/**
 * Wraps the cells for the given indices in a 26rpx-high row. Each call in ZHANPAI_10 passes three
 * indices, giving a row width of 3 × 210 = 630rpx; starting at left 65rpx, a row ends at 695rpx.
 * The four rows reach 920 + 4 × 26 = 1024rpx, inside the 1060rpx canvas. An empty list yields an
 * inner view with no children, and posterNode then drops its views key.
 */
private fun zhanpai10ConfigRow(indices: List<Int>): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss("height" to "26rpx", "boxSizing" to "border-box"),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("display" to "inline-block"),
            views = indices.map { index -> zhanpai10ConfigCell(index) }
        )
    )
)

/**
 * Binds one cell to configs[index] by inserting the index into both placeholders, so index 4
 * produces {{configs[4].iconDisplay}} and {{configs[4].name}}. Across the 210rpx cell, the 18rpx
 * icon, the 6rpx gap and the 180rpx text take 204rpx. Vertically, the icon needs 4 + 18 = 22rpx
 * and the text 22rpx, both within the 26rpx row height.
 */
private fun zhanpai10ConfigCell(index: Int): Map<String, Any> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "210rpx",
        "height" to "26rpx",
        "boxSizing" to "border-box",
        "display" to "inline-block",
        "verticalAlign" to "top"
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = ZHANPAI_10_CHECK_ICON,
            css = posterCss(
                "boxSizing" to "border-box",
                "display" to "{{configs[$index].iconDisplay}}",
                "width" to "18rpx",
                "height" to "18rpx",
                "marginTop" to "4rpx",
                "verticalAlign" to "top"
            )
        ),
        posterNode(
            type = "text",
            text = "{{configs[$index].name}}",
            css = posterCss(
                "boxSizing" to "border-box",
                "fontSize" to "18rpx",
                "color" to "#000000",
                "marginLeft" to "6rpx",
                "display" to "inline-block",
                "verticalAlign" to "top",
                "lineClamp" to 1,
                "width" to "180rpx",
                "height" to "22rpx"
            )
        )
    )
)

/**
 * Has no type argument, so this node map carries only css and views and has no "type" key. The
 * 150rpx QR image spans left 540rpx to 690rpx and top 700rpx to 850rpx, just above the caption at
 * 860rpx.
 */
private fun zhanpai10QrBlock(): Map<String, Any> = posterNode(
    css = posterCss(
        "width" to "750rpx",
        "position" to "fixed",
        "top" to "700rpx",
        "left" to "540rpx",
        "display" to "inline-block"
    ),
    views = listOf(
        posterNode(
            type = "image",
            src = "{{qr.url}}",
            css = posterCss("width" to "150rpx", "height" to "150rpx")
        )
    )
)

/**
 * The caption is right-aligned and anchored 64rpx from the right edge, so its text ends near
 * 686rpx, close to the QR image's right edge at 690rpx.
 */
private fun zhanpai10QrTip(): Map<String, Any> = posterNode(
    type = "text",
    text = "扫码查看车辆详情",
    css = posterCss(
        "color" to "#000000",
        "fontSize" to "18rpx",
        "textAlign" to "right",
        "width" to "750rpx",
        "position" to "fixed",
        "top" to "860rpx",
        "right" to "64rpx",
        "display" to "inline-block"
    )
)

/**
 * Root of the poster tree. Unlike posterNode, it always writes both keys, even when css or views
 * is empty, and it gives the root no type.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out absent fields and empty css or children.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps the keys in the order type, src, text, css, views, for whatever subset
    // is present.
    val map = LinkedHashMap<String, Any>()
    // Only null counts as absent: a null argument leaves its key out, while an empty string is
    // still written.
    if (type != null) {
        map["type"] = type
    }
    if (src != null) {
        map["src"] = src
    }
    if (text != null) {
        map["text"] = text
    }
    // Empty css or views are dropped, so a call with no arguments returns an empty map.
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    // Returned as Map, so callers get a read-only view of the mutable LinkedHashMap built here.
    return map
}

// Keeps the style entries in declaration order.
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
