/*
 * Defines a price-tag display-board poster preset and a Compose page that previews it by name and
 * design size. The preset is a tree of plain maps: posterDocument holds a root css map and a list
 * of view nodes. Each view node comes from posterNode with styles from posterCss, and the private
 * block builders each return one absolutely positioned node layered over a full-size background
 * image. Text, src and display values carry {{...}} placeholders on car, shop, qr and configs,
 * which stay unresolved here and are filled in by whatever consumes the map. ZHANPAI_18 is a
 * top-level val, so the whole tree is built once, when the file's properties are first
 * initialised.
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
 * Shows a centred two-line placeholder on white: the template's name text, and below it the
 * preset's design width and height. It reads the same ZHANPAI_18 object that the rest of the file
 * builds.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai18Page(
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
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The base sizes 16 and 12 are passed through the display service's getFontSize before
            // becoming sp, so the final text size depends on that service and not on these
            // literals alone.
            Text(
                text = "价签展牌",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // This is the first read of ZHANPAI_18 from this page, so it may be what triggers
            // building the full poster map. The string is formed as designWidth, " x ",
            // designHeight.
            Text(
                text = "${ZHANPAI_18.designWidth} x ${ZHANPAI_18.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * The key and the category appear only inside the data map. The name constant below is used twice,
 * so the constructor argument and the map's "name" entry cannot drift apart.
 */
private const val ZHANPAI_18_KEY = "zhanpai_18"

private const val ZHANPAI_18_NAME = "价签展牌"

private const val ZHANPAI_18_CATEGORY = "pricetag"

/**
 * Every configuration cell uses this one image for its check mark, so changing it changes all
 * twelve cells.
 */
private const val ZHANPAI_18_CHECK_ICON = "https://download.assets.example/poster/puzzle/bg/toggle.png"

/**
 * The root css is 750rpx by 531rpx, the same numbers as the PosterTemplateSize. Views are listed
 * bottom to top: the background image has zIndex 0, and every later block sets zIndex 1 so it
 * draws over it. All positions below are absolute rpx offsets inside this 750x531 canvas.
 */
val ZHANPAI_18 = PosterPresetTemplate(
    ZHANPAI_18_NAME,
    17,
    750,
    531,
    PosterPresetTemplateData(
        PosterTemplateSize(
            width = 750,
            height = 531
        ),
        mapOf(
            "key" to ZHANPAI_18_KEY,
            "category" to ZHANPAI_18_CATEGORY,
            "id" to 17,
            "name" to ZHANPAI_18_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "531rpx"
                ),
                views = listOf(
                    posterNode(
                        tag = "image",
                        src = "https://download.assets.example/poster/puzzle/bg/bg035.png",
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
                    zhanpai18CarInfoBlock(),
                    zhanpai18PriceBlock(),
                    zhanpai18ConfigBlock(),
                    zhanpai18StoreBlock(),
                    zhanpai18QrBlock(),
                    zhanpai18QrTip()
                )
            )
        )
    ),
    true,
    true,
    false,
    false
)

/**
 * Car header placed 80rpx from the left and 40rpx from the top. It stacks three single-line texts:
 * brand in bold 40rpx, model in bold 30rpx capped at 550rpx wide, and a 22rpx line joining licence
 * date, gearbox and mileage with three spaces between each. lineClamp 1 on each text keeps long
 * values to one line, so the block's height stays near its 100rpx.
 */
private fun zhanpai18CarInfoBlock(): Map<String, Any?> {
    return posterNode(
        tag = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "100%",
            "height" to "100rpx",
            "left" to "80rpx",
            "top" to "40rpx",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                tag = "text",
                text = "{{car.pinpai}}",
                css = posterCss(
                    "width" to "100%",
                    "fontSize" to "40rpx",
                    "lineHeight" to "60rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 1
                )
            ),
            posterNode(
                tag = "text",
                text = "{{car.chexing}}",
                css = posterCss(
                    "width" to "550rpx",
                    "fontSize" to "30rpx",
                    "lineHeight" to "34rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 1
                )
            ),
            posterNode(
                tag = "view",
                css = posterCss(
                    "width" to "100%",
                    "display" to "inline-block",
                    "height" to "35rpx",
                    "verticalAlign" to "top"
                ),
                views = listOf(
                    posterNode(
                        tag = "text",
                        text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "width" to "620rpx",
                            "color" to "#000000",
                            "fontSize" to "22rpx",
                            "verticalAlign" to "top"
                        )
                    )
                )
            )
        )
    )
}

/**
 * Price line anchored at 25% of the canvas width, which is 187.5rpx from the left, and 165rpx
 * down. The currency sign, the down-payment label and the unit suffix each take their display
 * value from a car field, so the data decides which of them appear. The large red value between
 * them has a fixed inline-block display and is always laid out.
 */
private fun zhanpai18PriceBlock(): Map<String, Any?> {
    return posterNode(
        tag = "view",
        css = posterCss(
            "position" to "fixed",
            "top" to "165rpx",
            "left" to "25%",
            "display" to "inline-block",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                tag = "view",
                css = posterCss("display" to "inline-block"),
                views = listOf(
                    posterNode(
                        tag = "text",
                        text = "¥",
                        css = posterCss(
                            "fontSize" to "45rpx",
                            "lineHeight" to "48rpx",
                            "color" to "#000000",
                            "fontWeight" to "bold",
                            "marginRight" to "20rpx",
                            "verticalAlign" to "bottom",
                            "display" to "{{car.posterPriceYuanDisplay}}"
                        )
                    ),
                    posterNode(
                        tag = "text",
                        text = "首付",
                        css = posterCss(
                            "fontSize" to "45rpx",
                            "lineHeight" to "48rpx",
                            "color" to "#000000",
                            "fontWeight" to "bold",
                            "marginRight" to "20rpx",
                            "verticalAlign" to "bottom",
                            "display" to "{{car.posterPriceShoufuDisplay}}"
                        )
                    ),
                    posterNode(
                        tag = "text",
                        text = "{{car.posterPriceShoufuValue}}",
                        css = posterCss(
                            "display" to "inline-block",
                            "fontSize" to "110rpx",
                            "lineHeight" to "112rpx",
                            "color" to "#C40000",
                            "fontWeight" to "bold",
                            "verticalAlign" to "bottom"
                        )
                    ),
                    posterNode(
                        tag = "text",
                        text = "万",
                        css = posterCss(
                            "fontSize" to "36rpx",
                            "lineHeight" to "42rpx",
                            "color" to "#000000",
                            "fontWeight" to "bold",
                            "marginLeft" to "20rpx",
                            "verticalAlign" to "bottom",
                            "display" to "{{car.posterPriceWanDisplay}}"
                        )
                    )
                )
            )
        )
    )
}

/**
 * Configuration grid at 40rpx left and 315rpx down. It has four rows of three cells covering
 * indexes 0 to 11, so configs entries beyond index 11 never appear. Each row is 24rpx tall, so the
 * grid spans 96rpx, from 315 to 411rpx, which ends before the store block at 430rpx.
 */
private fun zhanpai18ConfigBlock(): Map<String, Any?> {
    return posterNode(
        tag = "view",
        css = posterCss(
            "position" to "fixed",
            "left" to "40rpx",
            "top" to "315rpx",
            "zIndex" to 1
        ),
        views = listOf(
            zhanpai18ConfigRow(listOf(0, 1, 2)),
            zhanpai18ConfigRow(listOf(3, 4, 5)),
            zhanpai18ConfigRow(listOf(6, 7, 8)),
            zhanpai18ConfigRow(listOf(9, 10, 11))
        )
    )
}

/**
 * Builds one 24rpx row whose cells follow the given indexes in order. If the list were empty, the
 * inner view would carry no "views" key at all, because posterNode drops empty lists.
 */
private fun zhanpai18ConfigRow(indexes: List<Int>): Map<String, Any?> {
    return posterNode(
        tag = "view",
        css = posterCss("height" to "24rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                tag = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map { zhanpai18ConfigCell(it) }
            )
        )
    )
}

/**
 * Each cell is 190rpx wide, so three cells take 570rpx of the row. Inside a cell, the 16rpx icon,
 * the 6rpx margin and the 130rpx text add up to 152rpx, which leaves room within the cell. The
 * index is written into the placeholder path; for example, index 4 yields "{{configs[4].name}}".
 * Per-entry iconDisplay decides whether that entry's check mark is shown.
 */
private fun zhanpai18ConfigCell(index: Int): Map<String, Any?> {
    return posterNode(
        tag = "view",
        css = posterCss(
            "width" to "190rpx",
            "height" to "24rpx",
            "boxSizing" to "border-box",
            "display" to "inline-block",
            "verticalAlign" to "top"
        ),
        views = listOf(
            posterNode(
                tag = "image",
                src = ZHANPAI_18_CHECK_ICON,
                css = posterCss(
                    "boxSizing" to "border-box",
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "16rpx",
                    "height" to "16rpx",
                    "marginTop" to "4rpx",
                    "verticalAlign" to "top"
                )
            ),
            posterNode(
                tag = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "boxSizing" to "border-box",
                    "fontSize" to "16rpx",
                    "color" to "#000000",
                    "marginLeft" to "6rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top",
                    "lineClamp" to 1,
                    "width" to "130rpx",
                    "height" to "20rpx"
                )
            )
        )
    )
}

/**
 * Store footer 430rpx down and 40rpx in. A 70rpx avatar is rounded to a circle by the 50% radius
 * and cropped centrally by objectFit cover. Next to it, 20rpx further right, a 350rpx column holds
 * the store name at 28rpx and the phone at 22rpx, each clamped to one line.
 */
private fun zhanpai18StoreBlock(): Map<String, Any?> {
    return posterNode(
        tag = "view",
        css = posterCss(
            "position" to "fixed",
            "top" to "430rpx",
            "left" to "40rpx",
            "display" to "inline-block",
            "width" to "100%",
            "verticalAlign" to "top",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                tag = "image",
                src = "{{shop.uinfo.portraitUrl}}",
                css = posterCss(
                    "width" to "70rpx",
                    "height" to "70rpx",
                    "borderRadius" to "50%",
                    "objectFit" to "cover",
                    "objectPosition" to "50% 50%",
                    "verticalAlign" to "top",
                    "display" to "inline-block"
                )
            ),
            posterNode(
                tag = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "350rpx",
                    "marginLeft" to "20rpx",
                    "verticalAlign" to "top"
                ),
                views = listOf(
                    posterNode(
                        tag = "view",
                        views = listOf(
                            posterNode(
                                tag = "text",
                                text = "{{shop.storeName}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "width" to "100%",
                                    "color" to "#000000",
                                    "fontSize" to "28rpx",
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                tag = "text",
                                text = "{{shop.uinfo.phone}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "width" to "100%",
                                    "color" to "#000000",
                                    "fontSize" to "22rpx",
                                    "lineHeight" to "26rpx",
                                    "verticalAlign" to "top"
                                )
                            )
                        )
                    )
                )
            )
        )
    )
}

/**
 * This node is built without a tag, so its map has no "type" key. The 80rpx QR image sits at left
 * 640rpx and top 390rpx, so it spans 640 to 720rpx across and 390 to 470rpx down. The tip text
 * below starts at 475rpx.
 */
private fun zhanpai18QrBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss(
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "390rpx",
            "left" to "640rpx",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                tag = "image",
                src = "{{qr.url}}",
                css = posterCss("width" to "80rpx", "height" to "80rpx")
            )
        )
    )
}

/**
 * A 750rpx-wide box anchored 30rpx from the right with right-aligned text. The caption therefore
 * ends at 720rpx, matching the QR image's right edge of 640 + 80 = 720rpx.
 */
private fun zhanpai18QrTip(): Map<String, Any?> {
    return posterNode(
        tag = "text",
        text = "扫一扫看车辆详情",
        css = posterCss(
            "color" to "#000000",
            "fontSize" to "15rpx",
            "textAlign" to "right",
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "475rpx",
            "right" to "30rpx",
            "zIndex" to 1
        )
    )
}

/**
 * The root has only "css" and "views" keys and no "type", unlike the nodes built by posterNode.
 */
private fun posterDocument(css: Map<String, Any?>, views: List<Map<String, Any?>>): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views
    )
}

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    tag: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // linkedMapOf keeps insertion order, so keys always come out as type, src, text, css, views,
    // skipping any that are absent. For example, a tag of "image" with a src and css gives the
    // keys type, src, css. The tag parameter is stored under the key "type".
    return linkedMapOf<String, Any?>().apply {
        if (tag != null) put("type", tag)
        if (src != null) put("src", src)
        if (text != null) put("text", text)
        if (css.isNotEmpty()) put("css", css)
        if (views.isNotEmpty()) put("views", views)
    }
}

/**
 * Properties keep the order they are listed in. If the same key is given twice, the later value
 * replaces the earlier one but keeps the first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
