/*
 * Builds one fixed poster preset as a tree of nested string-keyed maps, plus a Compose page that
 * shows only the preset's name and size. The preset's "poster" entry comes from private helpers.
 * posterCss and posterNode build insertion-ordered maps, posterDocument wraps the root css and
 * view list, and each zhanpai11* function returns one subtree placed on a 750 by 1060 rpx canvas.
 * Text, image sources and some display values are stored as literal "{{...}}" placeholders over
 * shop, car, qr and configs fields, and nothing in this file substitutes them. The whole tree is
 * built once, when the top-level ZHANPAI_11 value is initialized.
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
 * The key and category are written only into the preset's data map as "key" and "category".
 */
private const val ZHANPAI_11_KEY = "zhanpai_11"
/**
 * The same name is used three times: as the preset's first argument, as the "name" entry, and as
 * the page title, so changing it here changes all three.
 */
private const val ZHANPAI_11_NAME = "价签展牌"
private const val ZHANPAI_11_CATEGORY = "pricetag"
/**
 * This icon is shared by all twelve config cells that zhanpai11ConfigCell builds.
 */
private const val ZHANPAI_11_CHECK_ICON =
    "https://assets.poster-cdn.example/poster/puzzle/bg/toggle.png"

/**
 * Positional arguments: the id 10 and the 750/1060 canvas size are repeated in PosterTemplateSize,
 * in the "id" entry, and in the root and background css ("750rpx"/"1060rpx"), so a resize or
 * renumbering has to touch every copy. The views list starts with a full-canvas white view at
 * zIndex 0. Most later blocks are then placed by fixed top offsets: car header 180, summary 390,
 * price 450, image 680, QR 700, QR tip 860, config title 890 and config grid 920. The grid is four
 * zhanpai11ConfigRow calls covering configs[0] through configs[11].
 */
val ZHANPAI_11 = PosterPresetTemplate(
    ZHANPAI_11_NAME,
    10,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(
            width = 750,
            height = 1060,
        ),
        mapOf(
            "key" to ZHANPAI_11_KEY,
            "category" to ZHANPAI_11_CATEGORY,
            "id" to 10,
            "name" to ZHANPAI_11_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1060rpx",
                    "background" to "#FFFFFF",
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
                            "background" to "#FFFFFF",
                        ),
                    ),
                    zhanpai11StoreHeader(),
                    zhanpai11CarHeader(),
                    zhanpai11SummaryLine(),
                    zhanpai11ShoufuPriceBlock(),
                    posterNode(
                        type = "image",
                        src = "https://assets.poster-cdn.example/poster/puzzle/bg/bg039.png",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "0",
                            "top" to "680rpx",
                            "width" to "528rpx",
                            "height" to "220rpx",
                        ),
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
                            "marginBottom" to "8rpx",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "65rpx",
                            "top" to "920rpx",
                        ),
                        views = listOf(
                            zhanpai11ConfigRow(listOf(0, 1, 2)),
                            zhanpai11ConfigRow(listOf(3, 4, 5)),
                            zhanpai11ConfigRow(listOf(6, 7, 8)),
                            zhanpai11ConfigRow(listOf(9, 10, 11)),
                        ),
                    ),
                    zhanpai11QrBlock(),
                    zhanpai11QrTip(),
                ),
            ),
        ),
    ),
    true,
    true,
    true,
    false,
)

/**
 * The header puts the shop.storePortrait image, at 90 by 90 rpx, next to a 540rpx-wide inline
 * block holding shop.storeName at 35rpx bold. The 20rpx gap keeps the two on one 90rpx-tall line,
 * since 30 + 90 + 20 + 540 = 680rpx fits in 750. zIndex 1 lifts it above the zIndex 0 background
 * view. The nested wrapper views only carry width and height and add no content.
 */
private fun zhanpai11StoreHeader(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "display" to "inline-block",
            "width" to "100%",
            "marginLeft" to "30rpx",
            "marginTop" to "45rpx",
            "verticalAlign" to "top",
            "zIndex" to 1,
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
                    "display" to "inline-block",
                ),
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "540rpx",
                    "height" to "90rpx",
                    "marginLeft" to "20rpx",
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
                                            "fontWeight" to "bold",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )
}

/**
 * Draws a 720 by 190 rpx red band at left 30, top 180, holding two white bold lines. car.pinpai is
 * at 60rpx with an 80rpx line height, and car.chexing is at 32rpx. Both are clamped to one
 * 620rpx-wide line, so long values cannot push the band taller than its fixed height.
 */
private fun zhanpai11CarHeader(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "720rpx",
            "height" to "190rpx",
            "left" to "30rpx",
            "top" to "180rpx",
            "background" to "#C40000",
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
                    "marginLeft" to "30rpx",
                ),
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
                    "verticalAlign" to "top",
                ),
            ),
        ),
    )
}

/**
 * Renders three car fields on a single line at top 390, joined by three spaces each. The licence
 * date is followed by literal text. lineClamp 1 and the 620rpx width keep the combined string to
 * one line.
 */
private fun zhanpai11SummaryLine(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "100%",
            "left" to "60rpx",
            "top" to "390rpx",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "620rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "width" to "620rpx",
                            "color" to "#000000",
                            "fontSize" to "28rpx",
                        ),
                    ),
                ),
            ),
        ),
    )
}

/**
 * Centres a price group at top 450. The full-width outer view sets textAlign center, and the
 * inline-block wrapper makes the image, value and unit centre as one unit. The leading image's
 * display comes from car.posterPriceShoufuDisplay, so the data decides whether it is shown. Value
 * and unit are both taken from placeholders. All three items use verticalAlign bottom, so the
 * 150rpx value, the 45rpx unit and the 110rpx-tall image line up along their lower edges.
 */
private fun zhanpai11ShoufuPriceBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "100%",
            "position" to "fixed",
            "top" to "450rpx",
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
                                src = "https://assets.poster-cdn.example/poster/puzzle/bg/bg037.png",
                                css = posterCss(
                                    "width" to "55rpx",
                                    "height" to "110rpx",
                                    "marginRight" to "10rpx",
                                    "verticalAlign" to "bottom",
                                    "display" to "{{car.posterPriceShoufuDisplay}}",
                                ),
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
                                    "verticalAlign" to "bottom",
                                ),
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
                                    "verticalAlign" to "bottom",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )
}

/**
 * Builds one 26rpx-tall row from the given config indexes, with one zhanpai11ConfigCell per index,
 * in list order. For example, listOf(3, 4, 5) yields the second row of the grid. With three cells
 * of 210rpx, a row is 630rpx wide, which matches the 630rpx config title above the grid at left
 * 65.
 */
private fun zhanpai11ConfigRow(indexes: List<Int>): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "height" to "26rpx",
            "boxSizing" to "border-box",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map(::zhanpai11ConfigCell),
            ),
        ),
    )
}

/**
 * The index is spliced into the placeholder paths by a string template, so index 7 produces
 * "{{configs[7].iconDisplay}}" and "{{configs[7].name}}". The icon's display value comes from the
 * data, so each cell's check mark can be shown or hidden per entry. The 18rpx icon, 6rpx margin
 * and 180rpx name come to 204rpx, which fits inside the 210rpx cell. lineClamp 1 cuts long names
 * to one line.
 */
private fun zhanpai11ConfigCell(index: Int): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "210rpx",
            "height" to "26rpx",
            "boxSizing" to "border-box",
            "display" to "inline-block",
            "verticalAlign" to "top",
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_11_CHECK_ICON,
                css = posterCss(
                    "boxSizing" to "border-box",
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "18rpx",
                    "height" to "18rpx",
                    "marginTop" to "4rpx",
                    "verticalAlign" to "top",
                ),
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
                    "height" to "22rpx",
                ),
            ),
        ),
    )
}

/**
 * Places the qr.url image as a 150rpx square at left 540, top 700. The 528rpx-wide image at left 0
 * ends at 528rpx, leaving a 12rpx gap before the QR code. Its bottom edge falls at 850rpx.
 */
private fun zhanpai11QrBlock(): Map<String, Any?> {
    return posterNode(
        css = posterCss(
            "width" to "750rpx",
            "position" to "fixed",
            "top" to "700rpx",
            "left" to "540rpx",
            "display" to "inline-block",
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = "{{qr.url}}",
                css = posterCss(
                    "width" to "150rpx",
                    "height" to "150rpx",
                ),
            ),
        ),
    )
}

/**
 * Puts the hint at top 860, 10rpx below the QR code's 850rpx bottom edge, right-aligned with a
 * 64rpx right offset.
 */
private fun zhanpai11QrTip(): Map<String, Any?> {
    return posterNode(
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
            "display" to "inline-block",
        ),
    )
}

/**
 * Returns the root map with "css" before "views". Kotlin's mapOf keeps entry order, so the root
 * reads the same way as every node.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>,
): Map<String, Any?> {
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

// Builds a poster node, leaving out null fields and empty css / child lists.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList(),
): Map<String, Any?> {
    // Because linkedMapOf is used, keys come out in the fixed order type, src, text, css, views,
    // whichever of them are present.
    val node = linkedMapOf<String, Any?>()
    if (type != null) {
        node["type"] = type
    }
    if (src != null) {
        node["src"] = src
    }
    if (text != null) {
        node["text"] = text
    }
    // For example, posterNode(type = "view") returns only {type=view}, with no "css" or "views"
    // keys at all.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    return node
}

/**
 * Keeps the pairs in argument order. If a key is repeated, the later value wins but the key keeps
 * the position of its first occurrence, as LinkedHashMap does.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}

/**
 * The page only describes the preset: a centred column with the preset name and a size label. The
 * label is built from the preset's designWidth and designHeight, joined by " x ".
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai11Page(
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
            // Both text sizes go through getDisplayService().getFontSize before being turned into
            // sp, so the scale shown depends on that service rather than on the raw 16 and 12.
            Text(
                text = ZHANPAI_11_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // The size label reads the values stored on the ZHANPAI_11 object, not the 750/1060
            // literals, so it shows whatever the preset was built with.
            Text(
                text = "${ZHANPAI_11.designWidth} x ${ZHANPAI_11.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}
