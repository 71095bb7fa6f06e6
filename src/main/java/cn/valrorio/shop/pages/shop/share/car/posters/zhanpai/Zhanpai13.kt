/*
 * Defines a fixed-layout poster template as nested maps, plus a small Compose page that previews
 * its name and size. ZHANPAI_13 bundles metadata with a "poster" tree built by the private section
 * builders, each of which returns a subtree made from posterNode and posterCss maps. Strings in
 * the form {{...}} are left as they are, to be filled from shop, car or configs data by whatever
 * consumes the template. All geometry is in rpx on a 750 by 1060 canvas, and nothing is computed
 * at run time except the config cell indexes.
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize

/**
 * Stored under "key" in the template data map; it appears nowhere else in this code.
 */
private const val ZHANPAI_13_KEY = "zhanpai_13"

/**
 * Used as both the first constructor argument and the "name" entry, so the two cannot drift apart.
 */
private const val ZHANPAI_13_NAME = "价签展牌"

/**
 * Only placed under "category" in the data map.
 */
private const val ZHANPAI_13_CATEGORY = "pricetag"

private const val ZHANPAI_13_CHECK_ICON =
    "https://assets.example/poster/puzzle/bg/toggle.png"

/**
 * Several literals are repeated here with nothing tying them together: 12 is passed both as a
 * constructor argument and as "id", and 750 and 1060 appear as constructor arguments, in
 * PosterTemplateSize, and as the root and backdrop css sizes. A size change must touch every copy.
 * The order of the views list is the order of the nodes: the white full-canvas backdrop comes
 * first with zIndex 0, and the store header follows with zIndex 1.
 */
val ZHANPAI_13: PosterPresetTemplate = PosterPresetTemplate(
    ZHANPAI_13_NAME,
    12,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1060),
        mapOf(
            "key" to ZHANPAI_13_KEY,
            "category" to ZHANPAI_13_CATEGORY,
            "id" to 12,
            "name" to ZHANPAI_13_NAME,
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
                    zhanpai13StoreHeader(),
                    zhanpai13CarHeader(),
                    zhanpai13SummaryLine(),
                    zhanpai13ShoufuPriceBlock(),
                    posterNode(
                        type = "image",
                        src = "https://assets.example/poster/puzzle/bg/bg052.png",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "0",
                            "top" to "570rpx",
                            "width" to "750rpx",
                            "height" to "300rpx"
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
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "65rpx",
                            "top" to "920rpx"
                        ),
                        views = listOf(
                            zhanpai13ConfigRow(listOf(0, 1, 2)),
                            zhanpai13ConfigRow(listOf(3, 4, 5)),
                            zhanpai13ConfigRow(listOf(6, 7, 8)),
                            zhanpai13ConfigRow(listOf(9, 10, 11))
                        )
                    )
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
 * Preview only: shows the fixed title and the template's designWidth and designHeight, centred on
 * a white resource colour; params, onBack and onNavigate are not read in this body.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai13Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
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
                text = "价签展牌",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // Reads the dimensions from ZHANPAI_13 instead of repeating literals, so the label
            // follows whatever values the template holds.
            Text(
                text = "${ZHANPAI_13.designWidth} x ${ZHANPAI_13.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Top row: a 90rpx square store portrait followed by a 540rpx column holding the store name at
 * 35rpx bold and the nickname and phone line beneath it. The portrait's 90rpx plus the 20rpx gap
 * plus the 540rpx column gives 650rpx. An empty string, such as borderRadius "" or display "", is
 * still stored as an entry, because posterNode and posterCss drop only null values.
 */
private fun zhanpai13StoreHeader(): Map<String, Any?> = posterNode(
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
                                "fontSize" to "24rpx",
                                "display" to ""
                            )
                        )
                    )
                )
            )
        )
    )
)

/**
 * Red band 720rpx wide at left 30rpx, so it reaches the 750rpx right edge, spanning top 180rpx to
 * 370rpx. It holds a 60rpx one-line title and a 32rpx one-line subtitle, each 620rpx wide and
 * inset by 30rpx.
 */
private fun zhanpai13CarHeader(): Map<String, Any?> = posterNode(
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
 * Single 28rpx line at top 390rpx, just under the red band, joining three placeholders with
 * spaces. lineClamp 1 inside a 620rpx box keeps long values to one line.
 */
private fun zhanpai13SummaryLine(): Map<String, Any?> = posterNode(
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
            css = posterCss(
                "display" to "inline-block",
                "width" to "620rpx"
            ),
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
 * Price group at top 450rpx. A centred wrapper holds an inline-block child, so the icon, value and
 * unit are centred as one unit rather than one by one. All three use verticalAlign bottom, so the
 * 110rpx icon, the 152rpx value line and the 50rpx unit line share a bottom edge. The icon's
 * display is itself a placeholder, so the bound data decides whether it shows.
 */
private fun zhanpai13ShoufuPriceBlock(): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "width" to "100%",
        "position" to "fixed",
        "top" to "450rpx"
    ),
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
                            src = "https://assets.example/poster/puzzle/bg/bg037.png",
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
 * One grid row: an inline-block wrapper holding a cell for each index, in list order, inside a
 * 26rpx-high row. With three indexes per row and 210rpx per cell, a row is 630rpx wide, matching
 * the 630rpx section title above. The four rows placed at top 920rpx end at 920 + 4 × 26 =
 * 1024rpx, inside the 1060rpx canvas.
 */
private fun zhanpai13ConfigRow(indexes: List<Int>): Map<String, Any?> = posterNode(
    type = "view",
    css = posterCss(
        "height" to "26rpx",
        "boxSizing" to "border-box"
    ),
    views = listOf(
        posterNode(
            type = "view",
            css = posterCss("display" to "inline-block"),
            views = indexes.map { zhanpai13ConfigCell(it) }
        )
    )
)

/**
 * Builds one config cell whose placeholders embed the index, for example index 5 gives
 * "{{configs[5].iconDisplay}}" and "{{configs[5].name}}". An index with no matching entry in the
 * bound data is still emitted here; what happens then depends on the consumer. The 18rpx icon with
 * a 4rpx top margin and the 22rpx one-line name both align to the top of the 26rpx cell.
 */
private fun zhanpai13ConfigCell(index: Int): Map<String, Any?> = posterNode(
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
            src = "https://assets.example/poster/puzzle/bg/toggle.png",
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
                "height" to "22rpx"
            )
        )
    )
)

/**
 * Root map for the "poster" entry; unlike posterNode, it always writes both "css" and "views",
 * even when they are empty.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> = mapOf(
    "css" to css,
    "views" to views
)

/**
 * Builds a node map that has only the keys actually supplied. For example, posterNode(type =
 * "text", text = "x") yields just type and text, with no css or views keys.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> = buildMap {
    // Null means "absent": the key is left out entirely rather than stored with a null value.
    type?.let { put("type", it) }
    src?.let { put("src", it) }
    text?.let { put("text", it) }
    // Empty css maps and empty children lists are also left out, so leaf nodes carry no "views"
    // key.
    if (css.isNotEmpty()) put("css", css)
    if (views.isNotEmpty()) put("views", views)
}

/**
 * linkedMapOf keeps the pairs in the order they are written; if a key is repeated, the later value
 * replaces the earlier one. With no arguments it returns an empty map, which posterNode then
 * drops.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)
