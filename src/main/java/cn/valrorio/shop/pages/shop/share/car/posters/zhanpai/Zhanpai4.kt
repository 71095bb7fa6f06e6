/*
 * Describes a price-tag poster preset as a tree of nested maps, plus a small Compose preview page
 * for it. The tree uses a 750 by 1060 rpx canvas and holds a background image, three framed
 * photos, brand and model, price, finance figures, four spec rows, a QR code, a VIN line and a
 * twelve-cell config checklist. Strings such as {{car.price}} or {{imgList[0]}} stay literal, so
 * the renderer can fill them in later. Repeated blocks come from private factory functions, which
 * all go through posterNode and posterCss. Those two build insertion-ordered maps, so keys keep
 * the order they are written in.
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
 * Written into the template data under "key"; it is the only place this identifier appears.
 */
private const val ZHANPAI_4_KEY = "zhanpai_4"

/**
 * Written into the template data under "category".
 */
private const val ZHANPAI_4_CATEGORY = "pricetag"

/**
 * Used three times: as the first PosterPresetTemplate argument, as the "name" entry in the data
 * map, and as the heading on the preview page, so a change shows up in all three.
 */
private const val ZHANPAI_4_NAME = "价签展牌"

/**
 * All twelve config cells use this one icon. Whether each icon shows depends on its per-index
 * display placeholder, not on a different src.
 */
private const val ZHANPAI_4_CHECK_ICON = "https://download.assets.example/poster/puzzle/bg/toggle.png"

/**
 * Built once, when this file's top-level values are initialized. The positional 3 matches the data
 * map's "id", and 750 and 1060 match both PosterTemplateSize and the root css width and height, so
 * keep these values in step when resizing. Children of "poster" are listed in paint order. The
 * background image comes first with zIndex 0, and the photo frames, QR code and VIN text set
 * zIndex 2 so they sit above it. Every direct child uses fixed positioning, with rpx offsets
 * measured against the 750-wide canvas.
 */
val ZHANPAI_4 = PosterPresetTemplate(
    ZHANPAI_4_NAME,
    3,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 1060),
        mapOf(
            "key" to ZHANPAI_4_KEY,
            "category" to ZHANPAI_4_CATEGORY,
            "id" to 3,
            "name" to ZHANPAI_4_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1060rpx"),
                views = listOf(
                    posterNode(
                        "image",
                        "https://download.assets.example/poster/puzzle/bg/bg61.png?t=3",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "position" to "fixed",
                            "zIndex" to 0,
                            "background" to "#FFFFFF"
                        )
                    ),
                    zhanpai4ImageBlock("457rpx", "28rpx", "28rpx", "457rpx", "342rpx", "{{imgList[0]}}", "447rpx", "332rpx"),
                    zhanpai4ImageBlock("213rpx", "28rpx", "506rpx", "213rpx", "160rpx", "{{imgList[1]}}", "203rpx", "150rpx"),
                    zhanpai4ImageBlock("213rpx", "210rpx", "506rpx", "213rpx", "160rpx", "{{imgList[2]}}", "203rpx", "150rpx"),
                    posterNode(
                        "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "height" to "458rpx",
                            "top" to "400rpx",
                            "left" to "45rpx",
                            "position" to "fixed"
                        ),
                        views = listOf(
                            posterNode(
                                "view",
                                css = posterCss("width" to "315rpx", "height" to "78rpx"),
                                views = listOf(
                                    posterNode(
                                        "text",
                                        text = "{{car.pinpai}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "width" to "680rpx",
                                            "height" to "72rpx",
                                            "fontSize" to "70rpx",
                                            "lineHeight" to "70rpx",
                                            "fontWeight" to "bold",
                                            "color" to "#FFFFFF"
                                        )
                                    ),
                                    posterNode(
                                        "text",
                                        text = "{{car.chexing}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "width" to "680rpx",
                                            "height" to "30rpx",
                                            "fontWeight" to "bold",
                                            "lineHeight" to "30rpx",
                                            "marginTop" to "10rpx",
                                            "fontSize" to "28rpx",
                                            "color" to "#FFFFFF"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        "view",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "160rpx",
                            "top" to "555rpx",
                            "display" to "inline-block",
                            "width" to "430rpx"
                        ),
                        views = listOf(
                            posterNode(
                                "view",
                                css = posterCss("height" to "110rpx"),
                                views = listOf(
                                    posterNode(
                                        "view",
                                        css = posterCss(
                                            "display" to "inline-block",
                                            "width" to "430rpx",
                                            "height" to "102rpx",
                                            "textAlign" to "left",
                                            "verticalAlign" to "bottom"
                                        ),
                                        views = listOf(
                                            posterNode(
                                                "text",
                                                text = "{{car.price}}",
                                                css = posterCss(
                                                    "display" to "inline-block",
                                                    "fontSize" to "100rpx",
                                                    "verticalAlign" to "bottom",
                                                    "fontWeight" to "bold",
                                                    "lineHeight" to "102rpx",
                                                    "color" to "#C40000"
                                                )
                                            ),
                                            posterNode(
                                                "text",
                                                text = "万",
                                                css = posterCss(
                                                    "fontWeight" to "bold",
                                                    "fontSize" to "28rpx",
                                                    "color" to "#c40000",
                                                    "verticalAlign" to "bottom",
                                                    "lineHeight" to "34rpx",
                                                    "marginLeft" to "10rpx",
                                                    "display" to "inline-block"
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        "view",
                        css = posterCss(
                            "position" to "fixed",
                            "right" to "55rpx",
                            "top" to "575rpx",
                            "width" to "300rpx",
                            "textAlign" to "right"
                        ),
                        views = listOf(
                            posterNode(
                                "view",
                                css = posterCss("display" to "inline-block", "width" to "100%"),
                                views = listOf(
                                    zhanpai4FinanceText("{{car.newPrice}}", "28rpx", "20rpx"),
                                    zhanpai4FinanceText("{{car.freePrice}}", "28rpx", "20rpx"),
                                    zhanpai4FinanceText("{{car.firstPay}}", "34rpx", "28rpx")
                                )
                            )
                        )
                    ),
                    posterNode(
                        "view",
                        css = posterCss(
                            "width" to "100%",
                            "position" to "fixed",
                            "left" to "52rpx",
                            "top" to "715rpx"
                        ),
                        views = listOf(
                            zhanpai4SpecRow("首次上牌：", "{{car.licenceDateNoSuffix}}上牌", "发动机：", "{{car.fadongji}}"),
                            zhanpai4SpecRow("表显里程：", "{{car.mileage}}", "变速箱：", "{{car.biansuxiang}}"),
                            zhanpai4SpecRow("排放标准：", "{{car.huanbaobiaozhun}}", "长宽高：", "{{car.changkuangao}}"),
                            zhanpai4SpecRow("年检到期：", "{{car.annualInspection}}", "交强险：", "{{car.compulsoryInsurance}}")
                        )
                    ),
                    posterNode(
                        "view",
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "720rpx",
                            "left" to "590rpx",
                            "zIndex" to 2
                        ),
                        views = listOf(
                            posterNode(
                                "view",
                                css = posterCss(
                                    "width" to "100rpx",
                                    "height" to "100rpx",
                                    "padding" to "5rpx",
                                    "background" to "#ffffff"
                                ),
                                views = listOf(
                                    posterNode(
                                        "image",
                                        "{{qr.url}}",
                                        css = posterCss("width" to "90rpx", "height" to "90rpx")
                                    )
                                )
                            )
                        )
                    ),
                    posterNode(
                        "text",
                        text = "{{car.vinText}}",
                        css = posterCss(
                            "width" to "250rpx",
                            "position" to "fixed",
                            "right" to "50rpx",
                            "top" to "855rpx",
                            "color" to "#FFFFFF",
                            "fontSize" to "18rpx",
                            "fontWeight" to "bold",
                            "zIndex" to 2
                        )
                    ),
                    posterNode(
                        "view",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "120rpx",
                            "top" to "915rpx"
                        ),
                        views = listOf(
                            zhanpai4ConfigRow(listOf(0, 1, 2)),
                            zhanpai4ConfigRow(listOf(3, 4, 5)),
                            zhanpai4ConfigRow(listOf(6, 7, 8)),
                            zhanpai4ConfigRow(listOf(9, 10, 11))
                        )
                    )
                )
            )
        )
    ),
    false,
    true,
    true,
    false
)

/**
 * Preview screen for the preset. It draws only the template name and a "width x height" line built
 * from ZHANPAI_4.designWidth and designHeight, centered on a white background.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai4Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Fills the whole screen and centers the Column both ways; the white comes from the
    // color_FFFFFF resource.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the two lines of text, each centered horizontally.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The base size of 16 goes through the display service's getFontSize before it becomes
            // sp, so the drawn size follows that service rather than the literal.
            Text(
                text = ZHANPAI_4_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // Secondary line, using the same display-service scaling with a base of 12 and a grey
            // color resource.
            Text(
                text = "${ZHANPAI_4.designWidth} x ${ZHANPAI_4.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Makes one photo slot in three layers. The outer wrapper is fixed at the given top and left with
 * zIndex 2; inside it, a white frame with 5rpx padding; inside that, an image cropped with cover
 * and centered. Callers pass image sizes equal to the frame minus twice the padding, for example
 * 457 - 10 = 447 wide and 342 - 10 = 332 high. Ignoring padding, the large slot spans left 28 to
 * 28 + 457 = 485, which leaves 21rpx before the two small slots at left 506.
 */
private fun zhanpai4ImageBlock(
    width: String,
    top: String,
    left: String,
    frameWidth: String,
    frameHeight: String,
    imageSrc: String,
    imageWidth: String,
    imageHeight: String
): Map<String, Any> = posterNode(
    "view",
    css = posterCss("width" to width, "top" to top, "left" to left, "position" to "fixed", "zIndex" to 2),
    views = listOf(
        posterNode(
            "view",
            css = posterCss("width" to frameWidth, "height" to frameHeight, "padding" to "5rpx", "background" to "#ffffff"),
            views = listOf(
                posterNode(
                    "image",
                    imageSrc,
                    css = posterCss(
                        "width" to imageWidth,
                        "height" to imageHeight,
                        "objectFit" to "cover",
                        "objectPosition" to "50% 50%"
                    )
                )
            )
        )
    )
)

/**
 * Makes one bold, centered, single-line finance figure that fills the width of the right-aligned
 * 300rpx column. The first two calls pass a 28rpx height with a 20rpx font, while firstPay gets
 * 34rpx with 28rpx, so the down payment reads larger than the other two figures.
 */
private fun zhanpai4FinanceText(
    text: String,
    height: String,
    fontSize: String
): Map<String, Any> = posterNode(
    "text",
    text = text,
    css = posterCss(
        "lineClamp" to 1,
        "width" to "100%",
        "height" to height,
        "fontSize" to fontSize,
        "color" to "#333333",
        "fontWeight" to "bold",
        "textAlign" to "center"
    )
)

/**
 * Makes one spec row from two label/value items side by side inside an inline-block wrapper. The
 * row height of 30rpx equals the items' 30rpx lineHeight, so the four rows stack at a 30rpx pitch:
 * starting at top 715, they cover 715 to 835. The left label is 108rpx wide and the right one
 * 92rpx, and only the right item receives an explicit height.
 */
private fun zhanpai4SpecRow(
    leftLabel: String,
    leftValue: String,
    rightLabel: String,
    rightValue: String
): Map<String, Any> = posterNode(
    "view",
    css = posterCss("height" to "30rpx", "boxSizing" to "border-box"),
    views = listOf(
        posterNode(
            "view",
            css = posterCss("display" to "inline-block"),
            views = listOf(
                zhanpai4SpecItem(leftLabel, leftValue, "108rpx"),
                zhanpai4SpecItem(rightLabel, rightValue, "92rpx", "30rpx")
            )
        )
    )
)

/**
 * Makes one label/value pair inside a 280rpx inline-block. The value text is always 172rpx wide
 * and clamped to one line, so a left item uses 108 + 172 = 280rpx exactly, while a right item uses
 * 92 + 172 = 264rpx and leaves 16rpx spare.
 */
private fun zhanpai4SpecItem(
    label: String,
    value: String,
    labelWidth: String,
    itemHeight: String? = null
): Map<String, Any> = posterNode(
    "view",
    css = linkedMapOf<String, Any>("width" to "280rpx", "display" to "inline-block").apply {
        // Built with linkedMapOf instead of posterCss so the height can be added only when given.
        // When it is, it lands after width and display; left-hand items end up with no height key
        // at all.
        if (itemHeight != null) this["height"] = itemHeight
    },
    views = listOf(
        posterNode(
            "text",
            text = label,
            css = posterCss(
                "display" to "inline-block",
                "width" to labelWidth,
                "lineHeight" to "30rpx",
                "fontSize" to "20rpx",
                "color" to "#FFFFFF"
            )
        ),
        posterNode(
            "text",
            text = value,
            css = posterCss(
                "display" to "inline-block",
                "width" to "172rpx",
                "lineClamp" to 1,
                "lineHeight" to "30rpx",
                "fontSize" to "20rpx",
                "color" to "#FFFFFF"
            )
        )
    )
)

/**
 * Maps each index to one config cell inside an inline-block wrapper. Three indexes per row at
 * 200rpx per cell gives 600rpx, so from left 120 a row ends at 720, within the 750 canvas. The
 * four calls cover indexes 0 through 11.
 */
private fun zhanpai4ConfigRow(indexes: List<Int>): Map<String, Any> = posterNode(
    "view",
    css = posterCss("height" to "21rpx", "boxSizing" to "border-box"),
    views = listOf(
        posterNode(
            "view",
            css = posterCss("display" to "inline-block"),
            views = indexes.map { zhanpai4ConfigCell(it) }
        )
    )
)

/**
 * The index is spliced into placeholder paths; for example, index 4 gives
 * "{{configs[4].iconDisplay}}" and "{{configs[4].name}}". That lets the data decide, item by item,
 * whether the check icon shows and what label follows it. Icon 13 plus margin 6 plus text 180
 * makes 199rpx, inside the 200rpx cell.
 */
private fun zhanpai4ConfigCell(index: Int): Map<String, Any> = posterNode(
    "view",
    css = posterCss(
        "width" to "200rpx",
        "height" to "21rpx",
        "boxSizing" to "border-box",
        "display" to "inline-block",
        "verticalAlign" to "top"
    ),
    views = listOf(
        posterNode(
            "image",
            ZHANPAI_4_CHECK_ICON,
            css = posterCss(
                "boxSizing" to "border-box",
                "display" to "{{configs[$index].iconDisplay}}",
                "width" to "13rpx",
                "height" to "13rpx",
                "marginTop" to "4rpx",
                "verticalAlign" to "top"
            )
        ),
        posterNode(
            "text",
            text = "{{configs[$index].name}}",
            css = posterCss(
                "boxSizing" to "border-box",
                "fontSize" to "13rpx",
                "color" to "#000000",
                "marginLeft" to "6rpx",
                "display" to "inline-block",
                "verticalAlign" to "top",
                "lineClamp" to 1,
                "width" to "180rpx",
                "height" to "17rpx"
            )
        )
    )
)

/**
 * Root of the "poster" tree. Unlike posterNode, it always writes both "css" and "views", even when
 * they are empty.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> = mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps keys in the order type, src, text, css, views. For example,
    // posterNode("view") with no css or children yields a map whose only key is "type". Image
    // nodes pass their URL or placeholder as the positional second argument, which becomes "src".
    val node = LinkedHashMap<String, Any>()
    if (type != null) node["type"] = type
    if (src != null) node["src"] = src
    if (text != null) node["text"] = text
    if (css.isNotEmpty()) node["css"] = css
    if (views.isNotEmpty()) node["views"] = views
    return node
}

/**
 * linkedMapOf keeps the pairs in call order. If a key repeats, the later value replaces the
 * earlier one but keeps the earlier position. A call with no pairs gives an empty map, which
 * posterNode then leaves out.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
