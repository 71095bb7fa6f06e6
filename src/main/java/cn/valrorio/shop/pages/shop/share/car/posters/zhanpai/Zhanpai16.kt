/*
 * Describes one preset price-tag poster as a nested tree of maps, and adds a Compose page that
 * only previews the poster's name and size. ZHANPAI_16 assembles a root document of 750rpx by
 * 531rpx. Its first view is a full-size background image at zIndex 0, followed by six blocks with
 * fixed positions at zIndex 1. Each block helper builds its subtree through posterNode and
 * posterCss, so every node has the same optional keys: type, src, text, css and views. Texts and
 * sources of the form {{path}} stay in the tree as literal placeholders, and nothing here replaces
 * them.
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
 * The id, width, height, name and key each appear twice: once as constructor arguments of
 * ZHANPAI_16 and once inside its data map. Changing a constant keeps both copies in step, while
 * editing a literal inside the map would let them drift apart.
 */
private const val ZHANPAI_16_ID = 15
private const val ZHANPAI_16_WIDTH = 750
private const val ZHANPAI_16_HEIGHT = 531
private const val ZHANPAI_16_KEY = "zhanpai_16"
private const val ZHANPAI_16_NAME = "价签展牌"
private const val ZHANPAI_16_CATEGORY = "pricetag"
/**
 * All twelve configuration cells share this one icon image; a cell differs only in the configs
 * index it reads for visibility and name.
 */
private const val ZHANPAI_16_CHECK_ICON = "https://download.example/poster/puzzle/bg/toggle.png"

/**
 * Arguments are positional: name, id, width and height, then the data, then four booleans. The
 * data holds a PosterTemplateSize of the same 750 by 531 and a metadata map whose "poster" entry
 * is the document tree. The metadata map mixes String, Int and Boolean values, which is why the
 * maps are typed Map<String, Any> throughout. As a top-level val, the whole tree, including every
 * helper call below, is built once when the file's top-level properties are initialized, and it is
 * then reused.
 */
val ZHANPAI_16 = PosterPresetTemplate(
    ZHANPAI_16_NAME,
    ZHANPAI_16_ID,
    ZHANPAI_16_WIDTH,
    ZHANPAI_16_HEIGHT,
    PosterPresetTemplateData(
        PosterTemplateSize(ZHANPAI_16_WIDTH, ZHANPAI_16_HEIGHT),
        mapOf(
            "key" to ZHANPAI_16_KEY,
            "category" to ZHANPAI_16_CATEGORY,
            "id" to ZHANPAI_16_ID,
            "name" to ZHANPAI_16_NAME,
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
                        type = "image",
                        src = "https://download.example/poster/puzzle/bg/bg034.png",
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
                    zhanpai16StoreBlock(),
                    zhanpai16CarInfoBlock(),
                    zhanpai16ShoufuPriceBlock(),
                    zhanpai16ConfigBlock(),
                    zhanpai16QrBlock(),
                    zhanpai16QrTip()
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
 * Preview screen only: on a white background it centers two lines of text, the template name and
 * designWidth x designHeight read from ZHANPAI_16. All three parameters have defaults, so callers
 * may omit them.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai16Page(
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
                text = ZHANPAI_16_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(16f).sp
            )
            // Reading ZHANPAI_16 here forces the full poster tree to be built if it has not been
            // built already.
            Text(
                text = "${ZHANPAI_16.designWidth} x ${ZHANPAI_16.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * Top-left header: a 70rpx square portrait, then a 350rpx column with the store name and phone,
 * each clamped to one line. The block is placed by margins (40rpx left, 36rpx top) rather than by
 * left/top offsets. With the 70rpx portrait it ends at 106rpx, above the car info block that
 * starts at 130rpx.
 */
private fun zhanpai16StoreBlock(): Map<String, Any> {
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
                            posterNode(
                                type = "text",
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
                                type = "text",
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
 * Shows brand and model in white, then one 650rpx line that joins the licence date plus the 上牌
 * suffix, the gearbox and the mileage, separated by three spaces. Starting 40rpx from the left,
 * that line ends at 690rpx, inside the 750rpx canvas.
 */
private fun zhanpai16CarInfoBlock(): Map<String, Any> {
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
            posterNode(
                type = "text",
                text = "{{car.pinpai}}",
                css = posterCss(
                    "width" to "100%",
                    "fontSize" to "40rpx",
                    "lineHeight" to "60rpx",
                    "color" to "#FFFFFF",
                    "fontWeight" to "bold"
                )
            ),
            posterNode(
                type = "text",
                text = "{{car.chexing}}",
                css = posterCss(
                    "width" to "100%",
                    "fontSize" to "30rpx",
                    "lineHeight" to "34rpx",
                    "color" to "#FFFFFF",
                    "fontWeight" to "bold",
                    "lineClamp" to 1
                )
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "100%",
                    "marginTop" to "20rpx",
                    "verticalAlign" to "top"
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "width" to "650rpx",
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
 * Price row at top 290rpx: an optional 首付 label, the large red value and an optional 万 unit,
 * inside a 520rpx by 82rpx box. The box ends at 372rpx, just above the configuration block at
 * 375rpx. The label and the unit take their display value from placeholders, so the data
 * substituted for car.posterPriceShoufuDisplay and car.posterPriceWanDisplay decides whether they
 * appear. The value itself is always inline-block.
 */
private fun zhanpai16ShoufuPriceBlock(): Map<String, Any> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "100%",
            "left" to "40rpx",
            "top" to "290rpx",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "520rpx",
                    "height" to "82rpx",
                    "verticalAlign" to "top"
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "首付",
                        css = posterCss(
                            "verticalAlign" to "middle",
                            "fontSize" to "40rpx",
                            "lineHeight" to "48rpx",
                            "color" to "#000000",
                            "fontWeight" to "bold",
                            "marginRight" to "20rpx",
                            "display" to "{{car.posterPriceShoufuDisplay}}"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.posterPriceShoufuValue}}",
                        css = posterCss(
                            "fontSize" to "80rpx",
                            "lineHeight" to "82rpx",
                            "color" to "#C40000",
                            "fontWeight" to "bold",
                            "display" to "inline-block",
                            "verticalAlign" to "middle"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "万",
                        css = posterCss(
                            "verticalAlign" to "middle",
                            "fontSize" to "40rpx",
                            "lineHeight" to "42rpx",
                            "color" to "#000000",
                            "fontWeight" to "bold",
                            "marginLeft" to "20rpx",
                            "display" to "{{car.posterPriceWanDisplay}}"
                        )
                    )
                )
            )
        )
    )
}

/**
 * A bold heading followed by four rows that cover configs indexes 0 through 11 in reading order,
 * three per row. Each row is 24rpx tall, so the rows add 96rpx below the heading. Showing more
 * entries means adding another row with the next three indexes and checking that it still ends
 * above 531rpx.
 */
private fun zhanpai16ConfigBlock(): Map<String, Any> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "left" to "40rpx",
            "top" to "375rpx",
            "zIndex" to 1
        ),
        views = listOf(
            posterNode(
                type = "text",
                text = "车型配置简介",
                css = posterCss(
                    "lineClamp" to 1,
                    "width" to "600rpx",
                    "fontSize" to "18rpx",
                    "fontWeight" to "bold",
                    "color" to "#000000",
                    "marginBottom" to "8rpx"
                )
            ),
            zhanpai16ConfigRow(listOf(0, 1, 2)),
            zhanpai16ConfigRow(listOf(3, 4, 5)),
            zhanpai16ConfigRow(listOf(6, 7, 8)),
            zhanpai16ConfigRow(listOf(9, 10, 11))
        )
    )
}

/**
 * Wraps the cells for the given indexes in one inline-block line inside a 24rpx row. The list size
 * sets the cell count: three indexes give 3 × 190rpx = 570rpx, which fits within the 600rpx
 * heading width. With an empty list, the inner node is written without a views key, because
 * posterNode drops empty lists.
 */
private fun zhanpai16ConfigRow(indexes: List<Int>): Map<String, Any> {
    return posterNode(
        type = "view",
        css = posterCss(
            "height" to "24rpx",
            "boxSizing" to "border-box"
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map { zhanpai16ConfigCell(it) }
            )
        )
    )
}

/**
 * One entry: a 16rpx icon and a one-line name, both bound to configs[index]. Their widths add up
 * to 16 + 6 margin + 130 = 152rpx, within the 190rpx cell. For index 4, for example, the bindings
 * become {{configs[4].iconDisplay}} and {{configs[4].name}}.
 */
private fun zhanpai16ConfigCell(index: Int): Map<String, Any> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "190rpx",
            "height" to "24rpx",
            "boxSizing" to "border-box",
            "display" to "inline-block",
            "verticalAlign" to "top"
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_16_CHECK_ICON,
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
                type = "text",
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
 * No type is passed, so this wrapper node carries only css and views. Its left of 640rpx plus the
 * 80rpx image reaches 720rpx. Its top of 390rpx plus 80rpx reaches 470rpx, just above the tip text
 * at 475rpx. The 750rpx width is set on the wrapper, not on the image.
 */
private fun zhanpai16QrBlock(): Map<String, Any> {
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
                type = "image",
                src = "{{qr.url}}",
                css = posterCss(
                    "width" to "80rpx",
                    "height" to "80rpx"
                )
            )
        )
    )
}

/**
 * The tip is right-aligned with a 30rpx right offset, matching the 30rpx gap between the QR
 * image's right end at 720rpx and the 750rpx edge. Its 475rpx top with a 15rpx font keeps it
 * inside the 531rpx canvas.
 */
private fun zhanpai16QrTip(): Map<String, Any> {
    return posterNode(
        type = "text",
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
 * Root of the tree: it holds only css and views, with no type. Unlike in posterNode, both keys are
 * always present, even when empty.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> {
    return mapOf(
        "css" to css,
        "views" to views
    )
}

// Only fields that are set (non-null, non-empty) are written into the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps keys in the order type, src, text, css, views. For those first three,
    // only null is skipped, so an empty src or text string is still written. css and views are
    // skipped when empty, so a node built with only a type comes out as a one-key map.
    val map = LinkedHashMap<String, Any>()
    if (type != null) map.put("type", type)
    if (src != null) map.put("src", src)
    if (text != null) map.put("text", text)
    if (css.isNotEmpty()) map.put("css", css)
    if (views.isNotEmpty()) map.put("views", views)
    return map
}

/**
 * linkedMapOf keeps properties in the order given. If a key is passed twice, the later value
 * replaces the earlier one, but the key keeps its first position. Values stay as given, so zIndex
 * and lineClamp remain Int while sizes remain rpx strings.
 */
private fun posterCss(vararg pairs: Pair<String, Any>): Map<String, Any> {
    return linkedMapOf(*pairs)
}
