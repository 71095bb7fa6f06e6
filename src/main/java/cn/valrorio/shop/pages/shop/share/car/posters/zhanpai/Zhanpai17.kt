/*
 * Builds one fixed poster preset as a tree of nested maps, plus a Compose preview page for it.
 * ZHANPAI_17 wraps a metadata map whose "poster" entry is a document of css and an ordered list of
 * view nodes: a full-size background image first, then the store, car, price, configuration and QR
 * blocks, each made by a private builder below. Every node comes from posterNode and every style
 * map from posterCss, so all nodes share one shape with optional type, src, text, css and views
 * keys. Placeholder strings in {{...}} form are stored as they are, and nothing here fills them
 * in.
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
 * The name serves three roles: the first constructor argument, the "name" entry in the metadata
 * map, and the preview page title.
 */
private const val ZHANPAI_17_KEY = "zhanpai_17"
private const val ZHANPAI_17_NAME = "价签展牌"
private const val ZHANPAI_17_CATEGORY = "pricetag"
private const val ZHANPAI_17_CHECK_ICON = "https://download.poster-assets.example/poster/puzzle/bg/toggle.png"

/**
 * The canvas size appears three times: 750 by 531 in the constructor, again in PosterTemplateSize,
 * and as 750rpx by 531rpx in the document css, so a resize must change all three. The map's id 16
 * matches the second constructor argument. The background image has zIndex 0, and all six blocks
 * after it use zIndex 1.
 */
val ZHANPAI_17 = PosterPresetTemplate(
    ZHANPAI_17_NAME,
    16,
    750,
    531,
    PosterPresetTemplateData(
        PosterTemplateSize(
            width = 750,
            height = 531
        ),
        mapOf(
            "key" to ZHANPAI_17_KEY,
            "category" to ZHANPAI_17_CATEGORY,
            "id" to 16,
            "name" to ZHANPAI_17_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "531rpx"),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://download.poster-assets.example/poster/puzzle/bg/bg034.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "531rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to 0,
                            "background" to "#FFFFFF"
                        )
                    ),
                    zhanpai17StoreBlock(),
                    zhanpai17CarInfoBlock(),
                    zhanpai17ShoufuPriceBlock(),
                    zhanpai17ConfigBlock(),
                    zhanpai17QrBlock(),
                    zhanpai17QrTip()
                )
            )
        )
    ),
    true,
    true,
    false,
    false
)

@Composable
fun ShopShareCarPostersZhanpaiZhanpai17Page(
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
        // The column centres two lines: the preset name, and a "width x height" line built from
        // ZHANPAI_17.designWidth and designHeight.
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = ZHANPAI_17_NAME, color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(16f).sp)
            Text(text = "${ZHANPAI_17.designWidth} x ${ZHANPAI_17.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = getDisplayService().getFontSize(12f).sp)
        }
    }
}

/**
 * The store block holds a 70rpx portrait image, then a 350rpx inline column set 20rpx to its
 * right. That column holds the store name and a second text node whose text is empty. posterNode
 * keeps "" because it drops only null, so that node still carries a "text" key.
 */
private fun zhanpai17StoreBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "display" to "inline-block",
            "width" to "100%",
            "marginLeft" to "40rpx",
            "marginTop" to "36rpx",
            "verticalAlign" to "top",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = "{{shop.storePortrait}}",
                css = posterCss(
                    "width" to "70rpx",
                    "height" to "70rpx",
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
                    "marginLeft" to "20rpx",
                    "verticalAlign" to "top"
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        views = listOf(
                            posterNode("text", css = posterCss("lineClamp" to 1, "width" to "100%", "color" to "#000000", "fontSize" to "28rpx", "verticalAlign" to "top"), text = "{{shop.storeName}}"),
                            posterNode("text", css = posterCss("lineClamp" to 1, "width" to "100%", "color" to "#000000", "fontSize" to "22rpx", "lineHeight" to "26rpx", "verticalAlign" to "top"), text = "")
                        )
                    )
                )
            )
        )
    )
}

/**
 * The car info block starts 130rpx from the top. It shows the brand at 40rpx, then the model
 * clamped to one line, then a row 20rpx lower. That row joins the licence date, gearbox and
 * mileage placeholders into one string with literal text and spaces between them.
 */
private fun zhanpai17CarInfoBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "100%",
            "height" to "100rpx",
            "left" to "40rpx",
            "top" to "130rpx",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode("text", css = posterCss("width" to "100%", "fontSize" to "40rpx", "lineHeight" to "60rpx", "color" to "#FFFFFF", "fontWeight" to "bold"), text = "{{car.pinpai}}"),
            posterNode("text", css = posterCss("width" to "100%", "fontSize" to "30rpx", "lineHeight" to "34rpx", "color" to "#FFFFFF", "fontWeight" to "bold", "lineClamp" to 1), text = "{{car.chexing}}"),
            posterNode(
                type = "view",
                css = posterCss("width" to "100%", "marginTop" to "20rpx", "verticalAlign" to "top"),
                views = listOf(
                    posterNode("text", css = posterCss("lineClamp" to 1, "width" to "650rpx", "color" to "#000000", "fontSize" to "22rpx", "verticalAlign" to "top"), text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}")
                )
            )
        )
    )
}

/**
 * The price row has three inline texts: a label, the 80rpx red value, and a unit. The css
 * "display" of the label and the unit comes from the placeholders car.posterPriceShoufuDisplay and
 * car.posterPriceWanDisplay, so the data decides their display value. The value text always has
 * display inline-block.
 */
private fun zhanpai17ShoufuPriceBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss("position" to "fixed", "width" to "100%", "left" to "40rpx", "top" to "290rpx", "zIndex" to 1),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block", "width" to "520rpx", "height" to "82rpx", "verticalAlign" to "top"),
                views = listOf(
                    posterNode("text", css = posterCss("verticalAlign" to "middle", "fontSize" to "40rpx", "lineHeight" to "48rpx", "color" to "#000000", "fontWeight" to "bold", "marginRight" to "20rpx", "display" to "{{car.posterPriceShoufuDisplay}}"), text = "首付"),
                    posterNode("text", css = posterCss("fontSize" to "80rpx", "lineHeight" to "82rpx", "color" to "#C40000", "fontWeight" to "bold", "display" to "inline-block", "verticalAlign" to "middle"), text = "{{car.posterPriceShoufuValue}}"),
                    posterNode("text", css = posterCss("verticalAlign" to "middle", "fontSize" to "40rpx", "lineHeight" to "42rpx", "color" to "#000000", "fontWeight" to "bold", "marginLeft" to "20rpx", "display" to "{{car.posterPriceWanDisplay}}"), text = "万")
                )
            )
        )
    )
}

/**
 * The config block sits 375rpx from the top and holds a heading, then four rows of three cells
 * each. The rows use indexes 0 to 11, which makes twelve config entries. Each row is 24rpx tall,
 * so the grid takes 96rpx below the heading. A fifth row would continue the list at 12.
 */
private fun zhanpai17ConfigBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss("position" to "fixed", "left" to "40rpx", "top" to "375rpx", "zIndex" to 1),
        views = listOf(
            posterNode("text", css = posterCss("lineClamp" to 1, "width" to "600rpx", "fontSize" to "18rpx", "fontWeight" to "bold", "color" to "#000000", "marginBottom" to "8rpx"), text = "车型配置简介"),
            zhanpai17ConfigRow(listOf(0, 1, 2)),
            zhanpai17ConfigRow(listOf(3, 4, 5)),
            zhanpai17ConfigRow(listOf(6, 7, 8)),
            zhanpai17ConfigRow(listOf(9, 10, 11))
        )
    )
}

/**
 * The given indexes go into one inline-block view inside a 24rpx row. Cells are 190rpx wide, so
 * three cells take 570rpx, which fits within the 600rpx heading width. An empty list gives an
 * inner view with no "views" key, because posterNode skips empty lists.
 */
private fun zhanpai17ConfigRow(indexes: List<Int>): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss("height" to "24rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map { index -> zhanpai17ConfigCell(index) }
            )
        )
    )
}

/**
 * The index is interpolated into the placeholders, so index 4 yields "{{configs[4].iconDisplay}}"
 * and "{{configs[4].name}}". The icon's css display is driven by data. Across the cell, the 16rpx
 * icon, 6rpx margin and 130rpx one-line text add up to 152rpx inside the 190rpx cell.
 */
private fun zhanpai17ConfigCell(index: Int): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss("width" to "190rpx", "height" to "24rpx", "boxSizing" to "border-box", "display" to "inline-block", "verticalAlign" to "top"),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_17_CHECK_ICON,
                css = posterCss("boxSizing" to "border-box", "display" to "{{configs[$index].iconDisplay}}", "width" to "16rpx", "height" to "16rpx", "marginTop" to "4rpx", "verticalAlign" to "top")
            ),
            posterNode("text", css = posterCss("boxSizing" to "border-box", "fontSize" to "16rpx", "color" to "#000000", "marginLeft" to "6rpx", "display" to "inline-block", "verticalAlign" to "top", "lineClamp" to 1, "width" to "130rpx", "height" to "20rpx"), text = "{{configs[$index].name}}")
        )
    )
}

/**
 * No type argument is passed here, so the resulting map has only "css" and "views" keys. With left
 * 640rpx and an 80rpx image, the right edge lands at 720rpx on the 750rpx canvas. With top 390rpx,
 * the bottom lands at 470rpx, just above the tip at 475rpx.
 */
private fun zhanpai17QrBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss("width" to "750rpx", "position" to "fixed", "top" to "390rpx", "left" to "640rpx", "zIndex" to 1),
        views = listOf(posterNode("image", src = "{{qr.url}}", css = posterCss("width" to "80rpx", "height" to "80rpx")))
    )
}

private fun zhanpai17QrTip(): Map<String, Any?> {
    // The tip combines a 750rpx width with right 30rpx and right-aligned text, placing it at the
    // lower right under the QR image.
    return posterNode(
        type = "text",
        css = posterCss(
            "color" to "#000000",
            "fontSize" to "15rpx",
            "textAlign" to "right",
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "475rpx",
            "right" to "30rpx",
            "zIndex" to 1
        ),
        text = "扫一扫看车辆详情"
    )
}

/**
 * Unlike posterNode, this top-level document always has both keys, even when css or views is
 * empty.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views
    )
}

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // Keys are added in a fixed order: type, src, text, css, views. A key is present only when it
    // has a value, so readers of these maps must treat a missing key as "not set".
    return buildMap {
        type?.let { put("type", it) }
        src?.let { put("src", it) }
        text?.let { put("text", it) }
        if (css.isNotEmpty()) put("css", css)
        if (views.isNotEmpty()) put("views", views)
    }
}

private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    // linkedMapOf keeps argument order. A repeated key keeps its first position but takes the last
    // value. Values are Any? because styles mix strings with numbers such as zIndex 0 and
    // lineClamp 1.
    return linkedMapOf(*values)
}
