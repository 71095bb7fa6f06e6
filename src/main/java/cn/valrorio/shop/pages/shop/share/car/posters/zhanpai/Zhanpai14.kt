/*
 * Builds one fixed poster template as nested string-keyed maps and shows a simple preview page for
 * it. The template has a root document with a 750 by 531 rpx canvas and a list of image, text and
 * view nodes. Their text, src and some css values hold {{...}} placeholders, such as car fields,
 * imgList and configs entries, which are filled in later from outside this file. Each private
 * builder returns one subtree, and all of them go through posterNode and posterCss, which keep key
 * order and drop absent fields. The whole tree is built once, when ZHANPAI_14 is initialized.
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
 * The key and the category appear only inside the template's data map, under "key" and "category".
 */
private const val ZHANPAI_14_KEY = "zhanpai_14"
/**
 * The name is used three times: as the first constructor argument, as the data map's "name" entry,
 * and as the preview page title. Editing it here changes all three.
 */
private const val ZHANPAI_14_NAME = "价签展牌"
private const val ZHANPAI_14_CATEGORY = "pricetag"
/**
 * Each of the 12 config cells shares this icon image. Whether the icon shows is decided per cell
 * by a placeholder, not here.
 */
private const val ZHANPAI_14_CHECK_ICON = "https://download.poster-cdn.example/poster/puzzle/bg/toggle.png"

/**
 * Several values are repeated and must be changed together. The id 13 appears both as a
 * constructor argument and as the data map's "id". The canvas size 750 by 531 appears in
 * PosterTemplateSize, in the root css and in the background image css.
 */
val ZHANPAI_14 = PosterPresetTemplate(
    ZHANPAI_14_NAME,
    13,
    750,
    531,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 531),
        mapOf(
            "key" to ZHANPAI_14_KEY,
            "category" to ZHANPAI_14_CATEGORY,
            "id" to 13,
            "name" to ZHANPAI_14_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "531rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://download.poster-cdn.example/poster/puzzle/bg/bg60.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "531rpx",
                            "position" to "fixed",
                            "zIndex" to 0,
                            "background" to "#FFFFFF",
                        ),
                    ),
                    posterNode(
                        type = "image",
                        src = "{{qr.url}}",
                        css = posterCss(
                            "width" to "74rpx",
                            "height" to "74rpx",
                            "position" to "fixed",
                            "zIndex" to 1,
                            "right" to "22rpx",
                            "top" to "132rpx",
                        ),
                    ),
                    zhanpai14ImageGrid(),
                    zhanpai14CarInfoBlock(),
                    zhanpai14PriceBlock(),
                    posterNode(
                        type = "text",
                        text = "{{car.vinText}}",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "510rpx",
                            "top" to "490rpx",
                            "color" to "#8b8b8b",
                            "fontSize" to "16rpx",
                        ),
                    ),
                    zhanpai14ConfigBlock(),
                ),
            ),
        ),
    ),
    false,
    true,
    true,
    false,
)

/**
 * The preview page never reads params, onBack or onNavigate. Their defaults let it be called with
 * no arguments.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai14Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // A white box fills the screen and centers the column of two text lines inside it.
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
            // The title font size goes through displayService.getFontSize before it is converted
            // to sp, so it follows that service's scaling rather than a raw 16sp.
            Text(text = ZHANPAI_14_NAME, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp)
            // This shows the template's designWidth and designHeight as "<width> x <height>" in
            // grey.
            Text(text = "${ZHANPAI_14.designWidth} x ${ZHANPAI_14.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(12f).sp)
        }
    }
}

/**
 * This is the photo area on the left. imgList[0] is one large 390 by 287 rpx photo, and below it
 * are two rows of three 125 by 95 rpx thumbnails for imgList[1] to imgList[6]. Row tops are
 * relative to the position:relative column: 295 = 287 + an 8rpx gap, and 396 = 295 + 95 + 6. The
 * first row needs 3 × 125 + 8 + 10 = 393rpx, which fits its 400rpx width.
 */
private fun zhanpai14ImageGrid(): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "710rpx",
            "height" to "510rpx",
            "marginLeft" to "20rpx",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "390rpx",
                    "height" to "490rpx",
                    "marginTop" to "20rpx",
                    "position" to "relative",
                ),
                views = listOf(
                    zhanpai14Image(
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "390rpx",
                            "height" to "287rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                        ),
                    ),
                    zhanpai14ImageRow(
                        top = "295rpx",
                        width = "400rpx",
                        images = listOf(
                            zhanpai14GridImage(src = "{{imgList[1]}}"),
                            zhanpai14GridImage(src = "{{imgList[2]}}", marginLeft = "8rpx", marginRight = "10rpx"),
                            zhanpai14GridImage(src = "{{imgList[3]}}"),
                        ),
                    ),
                    zhanpai14ImageRow(
                        top = "396rpx",
                        width = "530rpx",
                        images = listOf(
                            zhanpai14GridImage(src = "{{imgList[4]}}"),
                            zhanpai14GridImage(src = "{{imgList[5]}}", marginLeft = "8rpx", marginRight = "10rpx"),
                            zhanpai14GridImage(src = "{{imgList[6]}}"),
                        ),
                    ),
                ),
            ),
        ),
    )

/**
 * Each row is placed absolutely at left 0 and at the given top, relative to the nearest
 * position:relative parent, which is the 390rpx image column. Its children are the ready-made
 * thumbnail nodes.
 */
private fun zhanpai14ImageRow(
    top: String,
    width: String,
    images: List<Map<String, Any>>,
): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "width" to width,
            "top" to top,
            "left" to "0",
            "position" to "absolute",
            "display" to "inline-block",
        ),
        views = images,
    )

/**
 * listOfNotNull drops the margin pairs that are null, so marginLeft and marginRight appear in the
 * css only when passed. In this template only the middle thumbnail of each row passes them (8 and
 * 10). The remaining pairs are spread into posterCss's vararg through toTypedArray, keeping their
 * order.
 */
private fun zhanpai14GridImage(
    src: String,
    marginLeft: String? = null,
    marginRight: String? = null,
): Map<String, Any> =
    zhanpai14Image(
        src = src,
        css = posterCss(
            *listOfNotNull(
                "display" to "inline-block",
                "width" to "125rpx",
                "height" to "95rpx",
                marginLeft?.let { "marginLeft" to it },
                marginRight?.let { "marginRight" to it },
                "objectFit" to "cover",
                "objectPosition" to "50% 50%",
            ).toTypedArray(),
        ),
    )

/**
 * This is the one place that builds an image node, used by both the large photo and the
 * thumbnails.
 */
private fun zhanpai14Image(
    src: String,
    css: Map<String, Any>,
): Map<String, Any> = posterNode(type = "image", src = src, css = css)

/**
 * This is the text block to the right of the photos, fixed at left 430 and top 30. The brand
 * (42rpx) and the model (20rpx, 10rpx below it) are bold, and each is clamped to one line. Below
 * them are four labelled lines. Each line mixes fixed text with one car placeholder, and the
 * licence date line uses the field named licenceDateNoSuffix.
 */
private fun zhanpai14CarInfoBlock(): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "display" to "inline-block",
            "width" to "305rpx",
            "left" to "430rpx",
            "top" to "30rpx",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "315rpx",
                    "height" to "60rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "width" to "100%",
                            "height" to "42rpx",
                            "fontSize" to "42rpx",
                            "lineHeight" to "42rpx",
                            "fontWeight" to "bold",
                            "color" to "#333333",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.chexing}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "width" to "100%",
                            "height" to "20rpx",
                            "fontWeight" to "bold",
                            "lineHeight" to "20rpx",
                            "marginTop" to "10rpx",
                            "fontSize" to "20rpx",
                            "color" to "#333333",
                        ),
                    ),
                ),
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "100%",
                    "height" to "80rpx",
                    "marginTop" to "20rpx",
                    "marginLeft" to "-6rpx",
                ),
                views = listOf(
                    zhanpai14InfoText("【首次上牌】{{car.licenceDateNoSuffix}}上牌"),
                    zhanpai14InfoText("【表显里程】{{car.mileage}}"),
                    zhanpai14InfoText("【发变配置】{{car.gearbox}}"),
                    zhanpai14InfoText("【座位数量】{{car.zuoweishu}}座"),
                ),
            ),
        ),
    )

/**
 * Each info line is 12rpx tall with an 8rpx top margin. Four lines take 4 × (12 + 8) = 80rpx,
 * which matches the 80rpx height of their container.
 */
private fun zhanpai14InfoText(text: String): Map<String, Any> =
    posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "lineClamp" to 1,
            "width" to "100%",
            "fontSize" to "12rpx",
            "lineHeight" to "12rpx",
            "color" to "#333333",
            "marginTop" to "8rpx",
        ),
    )

/**
 * This is the price area at left 430 and top 210. The first line sets a small label, the 72rpx red
 * {{car.price}} and a small unit label inside a 72rpx-high view. All three are bottom-aligned, so
 * the small labels line up with the bottom of the large price. A second line, 20rpx lower, holds
 * the smaller price texts.
 */
private fun zhanpai14PriceBlock(): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "left" to "430rpx",
            "top" to "210rpx",
            "display" to "inline-block",
            "width" to "100%",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "100%",
                    "height" to "72rpx",
                    "textAlign" to "left",
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "售价：",
                        css = posterCss(
                            "display" to "inline-block",
                            "fontSize" to "17rpx",
                            "color" to "#333333",
                            "verticalAlign" to "bottom",
                            "lineHeight" to "17rpx",
                            "fontWeight" to "bold",
                            "width" to "55rpx",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.price}}",
                        css = posterCss(
                            "display" to "inline-block",
                            "fontSize" to "72rpx",
                            "verticalAlign" to "bottom",
                            "fontWeight" to "bold",
                            "lineHeight" to "72rpx",
                            "color" to "#C40000",
                            "marginRight" to "10rpx",
                            "marginLeft" to "10rpx",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "万",
                        css = posterCss(
                            "fontSize" to "17rpx",
                            "color" to "#333333",
                            "verticalAlign" to "bottom",
                            "lineHeight" to "17rpx",
                            "fontWeight" to "bold",
                            "display" to "inline-block",
                        ),
                    ),
                ),
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "marginTop" to "20rpx",
                    "height" to "20rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "100%",
                            "height" to "12rpx",
                            "textAlign" to "left",
                            "verticalAlign" to "top",
                        ),
                        views = listOf(
                            zhanpai14SmallPriceText("{{car.firstPay}}", "#C40000"),
                            zhanpai14SmallPriceText(
                                text = "{{car.newPrice}}{{car.freePriceSlash}}",
                                color = "#333333",
                                marginLeft = "0rpx",
                            ),
                        ),
                    ),
                ),
            ),
        ),
    )

/**
 * This works like zhanpai14GridImage, building the css from the pairs that are not null. Here
 * marginRight is inserted before marginLeft. The second price text passes marginLeft "0rpx"
 * explicitly, so that key is present with a zero value rather than absent.
 */
private fun zhanpai14SmallPriceText(
    text: String,
    color: String,
    marginLeft: String? = null,
    marginRight: String? = null,
): Map<String, Any> =
    posterNode(
        type = "text",
        text = text,
        css = posterCss(
            *listOfNotNull(
                "verticalAlign" to "top",
                "display" to "inline-block",
                "fontSize" to "12rpx",
                "lineHeight" to "12rpx",
                marginRight?.let { "marginRight" to it },
                marginLeft?.let { "marginLeft" to it },
                "color" to color,
            ).toTypedArray(),
        ),
    )

/**
 * This builds six rows of two cells, fixed at left 430 and top 348, covering configs[0] to
 * configs[11] in order. At 21rpx per row, the block ends at 348 + 126 = 474rpx, above the VIN text
 * at 490rpx.
 */
private fun zhanpai14ConfigBlock(): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "left" to "430rpx",
            "top" to "348rpx",
        ),
        views = listOf(
            zhanpai14ConfigRow(listOf(0, 1)),
            zhanpai14ConfigRow(listOf(2, 3)),
            zhanpai14ConfigRow(listOf(4, 5)),
            zhanpai14ConfigRow(listOf(6, 7)),
            zhanpai14ConfigRow(listOf(8, 9)),
            zhanpai14ConfigRow(listOf(10, 11)),
        ),
    )

/**
 * The row height of 21rpx equals the cell height. The cells are wrapped in one inline-block view
 * and built from the given indexes in order, so two 150rpx cells span 300rpx per row.
 */
private fun zhanpai14ConfigRow(indexes: List<Int>): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "height" to "21rpx",
            "boxSizing" to "border-box",
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map { index -> zhanpai14ConfigCell(index) },
            ),
        ),
    )

/**
 * The index is written into the placeholders. For example, index 3 gives
 * "{{configs[3].iconDisplay}}" for the icon's display and "{{configs[3].name}}" for the text, so
 * the data can hide the icon for each item separately. The 13rpx icon, the 6rpx margin and the
 * 130rpx text add up to 149rpx, inside the 150rpx cell.
 */
private fun zhanpai14ConfigCell(index: Int): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "width" to "150rpx",
            "height" to "21rpx",
            "boxSizing" to "border-box",
            "display" to "inline-block",
            "verticalAlign" to "top",
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_14_CHECK_ICON,
                css = posterCss(
                    "boxSizing" to "border-box",
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "13rpx",
                    "height" to "13rpx",
                    "marginTop" to "4rpx",
                    "verticalAlign" to "top",
                ),
            ),
            posterNode(
                type = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "boxSizing" to "border-box",
                    "fontSize" to "13rpx",
                    "color" to "#000000",
                    "marginLeft" to "6rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top",
                    "lineClamp" to 1,
                    "width" to "130rpx",
                    "height" to "17rpx",
                ),
            ),
        ),
    )

/**
 * The root map has only "css" and "views" keys. Unlike posterNode, it keeps them even when empty.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Absent fields, empty css and empty child lists are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps the keys in the order type, src, text, css, views, whichever of them
    // are present.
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
    // A node built with no css pairs therefore has no "css" key at all, rather than an empty map.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    // Leaf nodes such as text and image get no "views" key. Views such as the config row always
    // get one, because their child lists here are never empty.
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    return node
}

/**
 * linkedMapOf keeps pairs in the order given. If a key is passed twice, the later value replaces
 * the earlier one, but the key stays in its first position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
