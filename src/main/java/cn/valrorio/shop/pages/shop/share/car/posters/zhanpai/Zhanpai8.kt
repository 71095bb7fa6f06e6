/*
 * Builds one poster preset, a price-tag display board 750 by 1060 rpx, as nested maps where each
 * node may carry type, src, text, css and child views. The helpers at the bottom make those maps,
 * and the block builders in between assemble the title, price, phone, info-line and config-grid
 * sections into ZHANPAI_8. The text and css strings keep {{...}} placeholders naming car, shop and
 * configs fields exactly as written. The composable page only shows the preset's name and design
 * size.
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
 * Used both as the "key" entry of the template data and, through ZHANPAI_8_NAME below, as the
 * preset's display name and "name" entry, so each value is defined once.
 */
private const val ZHANPAI_8_KEY = "zhanpai_8"
private const val ZHANPAI_8_CATEGORY = "pricetag"
private const val ZHANPAI_8_NAME = "价签展牌"
/**
 * One check image shared by all twelve config cells; whether each copy shows depends on that
 * cell's iconDisplay placeholder.
 */
private const val ZHANPAI_8_CHECK_ICON = "https://download.postershop.example/poster/puzzle/bg/toggle.png"

/**
 * The positional 7 matches the data map's "id" entry, and 750/1060 match both PosterTemplateSize
 * and the root css "750rpx"/"1060rpx". Changing one of these without the others leaves the preset
 * disagreeing with itself.
 */
val ZHANPAI_8 = PosterPresetTemplate(
    ZHANPAI_8_NAME,
    7,
    750,
    1060,
    PosterPresetTemplateData(
        PosterTemplateSize(
            width = 750,
            height = 1060
        ),
        mapOf(
            "key" to ZHANPAI_8_KEY,
            "category" to ZHANPAI_8_CATEGORY,
            "id" to 7,
            "name" to ZHANPAI_8_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1060rpx"
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "https://download.postershop.example/poster/puzzle/bg/bg56.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1060rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to 0,
                            "background" to "#FFFFFF"
                        )
                    ),
                    zhanpai8TitleBlock(),
                    zhanpai8FixedText(
                        text = "{{car.newPrice}}",
                        top = "270rpx",
                        left = "70rpx",
                        fontSize = "28rpx",
                        color = "#000000",
                        fontWeight = "bold",
                        verticalAlign = "bottom"
                    ),
                    zhanpai8FixedText(
                        text = "{{car.priceLabel}}",
                        top = "350rpx",
                        left = "70rpx",
                        width = "200rpx",
                        fontSize = "38rpx",
                        color = "#000000",
                        fontWeight = "bold",
                        verticalAlign = "bottom"
                    ),
                    zhanpai8ShoufuPriceBlock(),
                    zhanpai8PhoneText(),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "100%",
                            "position" to "fixed",
                            "left" to "70rpx",
                            "top" to "580rpx"
                        ),
                        views = listOf(
                            zhanpai8InfoLine("首次上牌：", "{{car.licenceDateNoSuffix}}上牌"),
                            zhanpai8InfoLine("表显里程：", "{{car.mileage}}"),
                            zhanpai8InfoLine("排量变速：", "{{car.gearbox}}"),
                            zhanpai8InfoLine("排放标准：", "{{car.huanbaobiaozhun}}"),
                            zhanpai8InfoLine("长*宽*高：", "{{car.changkuangao}}")
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "position" to "fixed",
                            "left" to "65rpx",
                            "top" to "910rpx"
                        ),
                        views = listOf(
                            zhanpai8ConfigRow(listOf(0, 1, 2)),
                            zhanpai8ConfigRow(listOf(3, 4, 5)),
                            zhanpai8ConfigRow(listOf(6, 7, 8)),
                            zhanpai8ConfigRow(listOf(9, 10, 11))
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
 * Preview screen that centres the preset's name and design size on a white background. Font sizes
 * go through displayService.getFontSize before becoming sp.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai8Page(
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
                fontSize = displayService.getFontSize(16f).sp
            )
            // Read from ZHANPAI_8 rather than written out, so the shown size follows the preset;
            // for example, the text becomes "750 x 1060" if those are the design values.
            Text(
                text = "${ZHANPAI_8.designWidth} x ${ZHANPAI_8.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(12f).sp
            )
        }
    }
}

/**
 * Brand on a single clamped 80rpx line, with the model in smaller type beneath it. Starting at
 * left 80rpx with 620rpx width, each line ends at 700rpx, inside the 750rpx board.
 */
private fun zhanpai8TitleBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "fixed",
            "width" to "100%",
            "height" to "100rpx",
            "left" to "80rpx",
            "top" to "60rpx"
        ),
        views = listOf(
            posterNode(
                type = "text",
                text = "{{car.pinpai}}",
                css = posterCss(
                    "width" to "620rpx",
                    "fontSize" to "60rpx",
                    "lineHeight" to "80rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 1
                )
            ),
            posterNode(
                type = "text",
                text = "{{car.chexing}}",
                css = posterCss(
                    "width" to "620rpx",
                    "fontSize" to "30rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 1
                )
            )
        )
    )
}

/**
 * Absolutely positioned text whose css is built directly with linkedMapOf, so the three optional
 * properties can be appended afterwards. Base keys come first, in the order written, followed by
 * any optional keys that were given.
 */
private fun zhanpai8FixedText(
    text: String,
    top: String,
    left: String,
    fontSize: String,
    color: String,
    width: String? = null,
    fontWeight: String? = null,
    verticalAlign: String? = null
): Map<String, Any?> {
    return posterNode(
        type = "text",
        text = text,
        css = linkedMapOf(
            "position" to "fixed",
            "top" to top,
            "left" to left,
            "display" to "inline-block",
            "fontSize" to fontSize,
            "color" to color
        ).apply {
            // A null argument leaves the key out entirely rather than storing null. That is why
            // the newPrice line gets no width entry while the priceLabel line gets "200rpx".
            if (width != null) put("width", width)
            if (fontWeight != null) put("fontWeight", fontWeight)
            if (verticalAlign != null) put("verticalAlign", verticalAlign)
        }
    )
}

/**
 * Full-width, centred line showing the down-payment figure in large red type, followed by a
 * smaller "万" unit. The 152rpx wrapper height equals the figure's lineHeight, and both children
 * use verticalAlign bottom, so their baselines sit together at the wrapper's bottom edge.
 */
private fun zhanpai8ShoufuPriceBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "100%",
            "position" to "fixed",
            "top" to "310rpx"
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("textAlign" to "center"),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss("display" to "inline-block", "height" to "152rpx"),
                        views = listOf(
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
                                text = "万",
                                css = posterCss(
                                    "display" to "{{car.posterPriceWanDisplay}}",
                                    "width" to "70rpx",
                                    "fontSize" to "38rpx",
                                    "lineHeight" to "55rpx",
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
}

/**
 * Anchored by "right" instead of "left": with right 60rpx and width 500rpx, the box spans 190 to
 * 690rpx, and textAlign right keeps the number flush against the right edge.
 */
private fun zhanpai8PhoneText(): Map<String, Any?> {
    return posterNode(
        type = "text",
        text = "联系电话 {{shop.uinfo.phone}}",
        css = posterCss(
            "position" to "fixed",
            "top" to "462rpx",
            "right" to "60rpx",
            "fontSize" to "30rpx",
            "fontWeight" to "bold",
            "textAlign" to "right",
            "width" to "500rpx"
        )
    )
}

/**
 * One label/value row 45rpx tall. The fixed 145rpx label width lines up the values in all five
 * rows that start at top 580rpx; 5 × 45 = 225rpx, so the rows end near 805rpx, above the config
 * grid at 910rpx.
 */
private fun zhanpai8InfoLine(label: String, value: String): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss("height" to "45rpx"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "100%",
                    "display" to "inline-block",
                    "marginBottom" to "8rpx"
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = label,
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "145rpx",
                            "fontSize" to "26rpx",
                            "color" to "#a9a9a9"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = value,
                        css = posterCss(
                            "display" to "inline-block",
                            "fontSize" to "26rpx",
                            "color" to "#000000"
                        )
                    )
                )
            )
        )
    )
}

/**
 * One 28rpx-high row whose cells come from the given indexes in order. The four calls pass 0–11,
 * giving twelve cells; at 210rpx each, a row of three is 630rpx wide, so starting at left 65rpx it
 * ends at 695rpx. Four rows reach 910 + 4 × 28 = 1022rpx, under the 1060rpx height.
 */
private fun zhanpai8ConfigRow(indexes: List<Int>): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss("height" to "28rpx", "boxSizing" to "border-box"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("display" to "inline-block"),
                views = indexes.map(::zhanpai8ConfigCell)
            )
        )
    )
}

/**
 * The index is written into both placeholders, so cell 4 reads {{configs[4].iconDisplay}} and
 * {{configs[4].name}}. The icon's visibility and the label therefore come from the same configs
 * entry.
 */
private fun zhanpai8ConfigCell(index: Int): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "210rpx",
            "height" to "28rpx",
            "boxSizing" to "border-box",
            "display" to "inline-block",
            "verticalAlign" to "top"
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = ZHANPAI_8_CHECK_ICON,
                css = posterCss(
                    "boxSizing" to "border-box",
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "20rpx",
                    "height" to "20rpx",
                    "marginTop" to "4rpx",
                    "verticalAlign" to "top"
                )
            ),
            posterNode(
                type = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "boxSizing" to "border-box",
                    "fontSize" to "20rpx",
                    "color" to "#000000",
                    "marginLeft" to "6rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top",
                    "lineClamp" to 1,
                    "height" to "24rpx"
                )
            )
        )
    )
}

/**
 * Root of the poster: unlike posterNode it has no type and always includes both css and views,
 * even when they are empty.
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

// Absent fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // linkedMapOf keeps insertion order, so any present keys appear as type, src, text, css,
    // views, whatever the order of the named arguments at the call site.
    return linkedMapOf<String, Any?>().apply {
        if (type != null) put("type", type)
        if (src != null) put("src", src)
        if (text != null) put("text", text)
        if (css.isNotEmpty()) put("css", css)
        if (views.isNotEmpty()) put("views", views)
    }
}

/**
 * The pairs are spread into a LinkedHashMap in argument order. If a key is repeated, the later
 * value replaces the earlier one but stays at the first occurrence's position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
