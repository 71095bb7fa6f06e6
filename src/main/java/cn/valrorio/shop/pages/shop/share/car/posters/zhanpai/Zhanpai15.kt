/*
 * Builds one poster template as a tree of nested maps and shows a small preview page for it. Small
 * helpers turn Kotlin values into the tree: rpx turns a number into a string such as "24rpx",
 * posterCss keeps style pairs in order, posterNode drops absent fields, configRow repeats an
 * icon-and-name cell, and posterDocument joins the canvas style with its layers. The tree is built
 * once, when the file's top-level values are initialized, and stored in ZHANPAI_15. It lays a
 * zIndex 0 background image under fixed-position zIndex 1 layers for the user, car text, price,
 * config grid, QR code and its hint, on a 750 by 531 rpx canvas. Text, image sources and some
 * display values hold {{...}} placeholders over shop, car, configs and qr data, stored here as
 * plain strings with no substitution; the Compose page reads only the template's name and design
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

/** 画布配置（750rpx 宽） */
private val ZHANPAI_15_SIZE = PosterTemplateSize(
    width = 750,
    height = 531,
)

/**
 * Stored only under the "category" key of the template data map; nothing in this file branches on
 * it.
 */
private const val ZHANPAI_15_CATEGORY = "pricetag"
/**
 * One value is used in three places: as the first PosterPresetTemplate argument, under the "name"
 * key of the data map, and as the title text of the preview page, so changing it here changes all
 * three together.
 */
private const val ZHANPAI_15_NAME = "价签展牌"
/**
 * Stored under the "key" entry of the template data map, next to the numeric "id" 14 that is also
 * passed as the second constructor argument.
 */
private const val ZHANPAI_15_KEY = "zhanpai_15"

/** rpx 工具 */
private fun rpx(value: Int) = "${value}rpx"

/** 勾选图标 */
private const val ZHANPAI_15_CHECK_ICON = "https://download.poster-assets.example/poster/puzzle/bg/toggle.png"

/** 构造内联样式 */
private fun posterCss(vararg pairs: Pair<String, Any>): Map<String, Any> {
    // The spread passes the pairs in call order, so the style map keeps the order they were
    // written in. If a key is repeated, the later value replaces the earlier one but the key keeps
    // its first position; for example posterCss("width" to "1rpx", "height" to "2rpx", "width" to
    // "3rpx") gives width 3rpx first, then height. The result is typed as a read-only Map.
    return linkedMapOf(*pairs)
}

/** 构造节点 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A linked map fixes the output key order as type, src, text, css, views no matter how the
    // named arguments are ordered at the call site, so posterNode(css = c, type = "text", text =
    // "t") still yields type, then text, then css.
    val node = linkedMapOf<String, Any>()
    // A null argument leaves the key out entirely instead of storing a null value, so the many
    // call sites passing text = null or src = null add nothing to the node. An empty string, by
    // contrast, would still be stored.
    type?.let { node["type"] = it }
    src?.let { node["src"] = it }
    text?.let { node["text"] = it }
    // An empty style map is omitted, so wrapper nodes built without css carry no "css" key at all
    // rather than an empty map.
    if (css.isNotEmpty()) node["css"] = css
    // Image and text leaves pass emptyList() for views, so they end up with no "views" key; only
    // nodes that really have children get one, and their children keep list order.
    if (views.isNotEmpty()) node["views"] = views
    // The node may be as small as an empty map when every argument is left at its default.
    return node
}

/** 构造完整海报文档 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> {
    // Only two entries are built: the root style and the ordered list of layers. With the values
    // passed for this template the root style is width 750rpx and height 531rpx, the same size the
    // background layer uses.
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

// 配置复选框行：每个下标对应一个图标加名称的单元格
private fun configRow(indexes: List<Int>): Map<String, Any> {
    // The row height of 24rpx matches each cell's height. Inside a cell, the icon takes 4rpx top
    // margin plus 16rpx height, 20rpx in all, and the name text is 20rpx high, so both fit within
    // the row.
    val rowCss = posterCss(
        "height" to rpx(24),
        "boxSizing" to "border-box",
    )
    // This style goes on the single wrapper node that holds all the cells, so the cells sit inside
    // one inline block and run side by side across the row.
    val cellCss = posterCss("display" to "inline-block")
    // One cell is built per index, in list order. A cell is 190rpx wide: a 16rpx icon, a 6rpx gap
    // and a 130rpx one-line name take 152rpx, and the rest is left empty. Its icon display is
    // bound to configs[index].iconDisplay and its text to configs[index].name. For example,
    // listOf(3, 4, 5) gives three cells bound to configs[3], configs[4] and configs[5], 3 × 190 =
    // 570rpx wide. A repeated index gives two cells bound to the same entry.
    val cells = indexes.map { index ->
        posterNode(
            type = "view",
            text = null,
            css = posterCss(
                "width" to rpx(190),
                "height" to rpx(24),
                "boxSizing" to "border-box",
                "display" to "inline-block",
                "verticalAlign" to "top",
            ),
            views = listOf(
                posterNode(
                    type = "image",
                    src = ZHANPAI_15_CHECK_ICON,
                    text = null,
                    css = posterCss(
                        "boxSizing" to "border-box",
                        "display" to "{{configs[$index].iconDisplay}}",
                        "width" to rpx(16),
                        "height" to rpx(16),
                        "marginTop" to rpx(4),
                        "verticalAlign" to "top",
                    ),
                    views = emptyList(),
                ),
                posterNode(
                    type = "text",
                    text = "{{configs[$index].name}}",
                    css = posterCss(
                        "boxSizing" to "border-box",
                        "fontSize" to rpx(16),
                        "color" to "#000000",
                        "marginLeft" to rpx(6),
                        "display" to "inline-block",
                        "verticalAlign" to "top",
                        "lineClamp" to 1,
                        "width" to rpx(130),
                        "height" to rpx(20),
                    ),
                ),
            ),
        )
    }
    // The cells go one level down, inside the wrapper. With an empty index list, cells is empty
    // and posterNode drops the wrapper's "views" key, so a childless 24rpx row still takes up
    // space. The template calls this four times with indexes 0 to 11, giving a three-by-four grid.
    return posterNode(
        css = rowCss,
        views = listOf(
            posterNode(
                css = cellCss,
                views = cells,
                type = "view",
                text = null,
            ),
        ),
        type = "view",
        text = null,
    )
}
/** 展牌15 - 价签展牌 */
internal val ZHANPAI_15 = PosterPresetTemplate(
    ZHANPAI_15_NAME,
    14,
    ZHANPAI_15_SIZE.width,
    ZHANPAI_15_SIZE.height,
    PosterPresetTemplateData(
        ZHANPAI_15_SIZE,
        mapOf(
            "key" to ZHANPAI_15_KEY,
            "category" to ZHANPAI_15_CATEGORY,
            "id" to 14,
            "name" to ZHANPAI_15_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to rpx(ZHANPAI_15_SIZE.width),
                    "height" to rpx(ZHANPAI_15_SIZE.height),
                ),
                views = listOf(
                    // 背景
                    posterNode(
                        type = "image",
                        src = "https://download.poster-assets.example/poster/puzzle/bg/bg034.png",
                        css = posterCss(
                            "width" to rpx(ZHANPAI_15_SIZE.width),
                            "height" to rpx(ZHANPAI_15_SIZE.height),
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0",
                            "zIndex" to 0,
                            "background" to "#FFFFFF",
                        ),
                        views = emptyList(),
                    ),
                    // 用户
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "display" to "inline-block",
                            "width" to "100%",
                            "marginLeft" to rpx(40),
                            "marginTop" to rpx(36),
                            "verticalAlign" to "top",
                            "zIndex" to 1,
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{shop.uinfo.portraitUrl}}",
                                text = null,
                                css = posterCss(
                                    "width" to rpx(70),
                                    "height" to rpx(70),
                                    "borderRadius" to "50%",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                    "verticalAlign" to "top",
                                ),
                                views = emptyList(),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to rpx(350),
                                    "marginLeft" to rpx(20),
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        views = listOf(
                                            posterNode(
                                                type = "text",
                                                text = "{{shop.uinfo.nickname}}",
                                                css = posterCss(
                                                    "lineClamp" to 1,
                                                    "width" to "100%",
                                                    "color" to "#000000",
                                                    "fontSize" to rpx(28),
                                                    "verticalAlign" to "top",
                                                ),
                                                views = emptyList(),
                                            ),
                                            posterNode(
                                                type = "text",
                                                text = "{{shop.uinfo.phone}}",
                                                css = posterCss(
                                                    "lineClamp" to 1,
                                                    "width" to "100%",
                                                    "color" to "#000000",
                                                    "fontSize" to rpx(22),
                                                    "lineHeight" to rpx(26),
                                                    "verticalAlign" to "top",
                                                ),
                                                views = emptyList(),
                                            ),
                                        ),
                                        type = "view",
                                        text = null,
                                    ),
                                ),
                            ),
                        ),
                        type = "view",
                        src = null,
                        text = null,
                    ),
                    // 车辆信息   pinpai chexing licenceDate gearbox mileage
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "width" to "100%",
                            "height" to rpx(100),
                            "left" to rpx(40),
                            "top" to rpx(130),
                            "zIndex" to 1,
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.pinpai}}",
                                css = posterCss(
                                    "width" to "100%",
                                    "fontSize" to rpx(40),
                                    "lineHeight" to rpx(60),
                                    "color" to "#FFFFFF",
                                    "fontWeight" to "bold",
                                    "lineClamp" to 1,
                                ),
                                views = emptyList(),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{car.chexing}}",
                                css = posterCss(
                                    "width" to "100%",
                                    "fontSize" to rpx(30),
                                    "lineHeight" to rpx(34),
                                    "color" to "#FFFFFF",
                                    "fontWeight" to "bold",
                                    "lineClamp" to 1,
                                ),
                                views = emptyList(),
                            ),
                            posterNode(
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to rpx(20),
                                    "lineClamp" to 1,
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        css = posterCss(
                                            "display" to "inline-block",
                                            "width" to rpx(650),
                                            "verticalAlign" to "top",
                                        ),
                                        views = listOf(
                                            posterNode(
                                                type = "text",
                                                text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}",
                                                css = posterCss(
                                                    "lineClamp" to 1,
                                                    "width" to rpx(650),
                                                    "color" to "#000000",
                                                    "fontSize" to rpx(22),
                                                    "verticalAlign" to "top",
                                                ),
                                                views = emptyList(),
                                            ),
                                        ),
                                        type = "view",
                                        text = null,
                                    ),
                                ),
                                type = "view",
                                text = null,
                            ),
                        ),
                        type = "view",
                        src = null,
                        text = null,
                    ),
                    // 价格区域
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "width" to "100%",
                            "left" to rpx(40),
                            "top" to rpx(290),
                            "zIndex" to 1,
                        ),
                        views = listOf(
                            posterNode(
                                css = posterCss(
                                    "display" to "inline-block",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "首付",
                                        css = posterCss(
                                            "verticalAlign" to "middle",
                                            "fontSize" to rpx(40),
                                            "color" to "#000000",
                                            "fontWeight" to "bold",
                                            "marginRight" to rpx(20),
                                            "marginTop" to rpx(5),
                                            "display" to "{{car.posterPriceShoufuDisplay}}",
                                        ),
                                        views = emptyList(),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{car.posterPriceShoufuValue}}",
                                        css = posterCss(
                                            "display" to "inline-block",
                                            "fontSize" to rpx(80),
                                            "lineHeight" to rpx(82),
                                            "color" to "#C40000",
                                            "fontWeight" to "bold",
                                            "verticalAlign" to "middle",
                                        ),
                                        views = emptyList(),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "万",
                                        css = posterCss(
                                            "verticalAlign" to "middle",
                                            "fontSize" to rpx(40),
                                            "color" to "#000000",
                                            "fontWeight" to "bold",
                                            "marginLeft" to rpx(20),
                                            "marginTop" to rpx(5),
                                            "display" to "{{car.posterPriceWanDisplay}}",
                                        ),
                                        views = emptyList(),
                                    ),
                                ),
                                type = "view",
                                text = null,
                            ),
                        ),
                        type = "view",
                        src = null,
                        text = null,
                    ),
                    // 车型配置简介
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "left" to rpx(40),
                            "top" to rpx(375),
                            "zIndex" to 1,
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "车型配置简介",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "width" to rpx(600),
                                    "fontSize" to rpx(18),
                                    "fontWeight" to "bold",
                                    "color" to "#000000",
                                    "marginBottom" to rpx(8),
                                ),
                                views = emptyList(),
                            ),
                            configRow(listOf(0, 1, 2)),
                            configRow(listOf(3, 4, 5)),
                            configRow(listOf(6, 7, 8)),
                            configRow(listOf(9, 10, 11)),
                        ),
                        type = "view",
                        src = null,
                        text = null,
                    ),
                    // 二维码
                    posterNode(
                        css = posterCss(
                            "width" to rpx(750),
                            "position" to "fixed",
                            "top" to rpx(390),
                            "left" to rpx(640),
                            "zIndex" to 1,
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{qr.url}}",
                                text = null,
                                css = posterCss(
                                    "width" to rpx(80),
                                    "height" to rpx(80),
                                ),
                                views = emptyList(),
                            ),
                        ),
                        type = null,
                        text = null,
                    ),
                    // 二维码提示文字
                    posterNode(
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to rpx(15),
                            "textAlign" to "right",
                            "width" to rpx(ZHANPAI_15_SIZE.width),
                            "position" to "fixed",
                            "top" to rpx(475),
                            "right" to rpx(30),
                            "zIndex" to 1,
                        ),
                        views = emptyList(),
                        type = "text",
                        src = null,
                        text = "扫一扫看车辆详情",
                    ),
                ),
            ),
        ),
    ),
    true,
    true,
    false,
    false,
)

/**
 * 展牌模版预览界面
 * - 居中显示模版名称与设计尺寸
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai15Page(
    params: Map<String, Any> = mapOf(),
    onBack: () -> Unit = {},
    onNavigate: (name: String, map: Map<String, Any>) -> Unit = { _, _ -> },
) {
    // The preview fills the whole screen with the color_FFFFFF resource as its background and
    // centers its single child both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // The column centers its two text lines horizontally against each other and stacks them in
        // the middle, so the name sits directly above the size line.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The font size is not 16sp directly. The value 16f first passes through
            // displayService.getFontSize, and whatever that returns is turned into sp; the size
            // line below does the same with 12f.
            Text(
                text = ZHANPAI_15_NAME,
                fontSize = displayService.getFontSize(16f).sp,
                color = colorResource(R.color.color_000000),
            )
            // The text is built from the template's designWidth and designHeight properties joined
            // by " x ", so it shows the size the template object itself reports rather than
            // reading ZHANPAI_15_SIZE.
            Text(
                text = "${ZHANPAI_15.designWidth} x ${ZHANPAI_15.designHeight}",
                fontSize = displayService.getFontSize(12f).sp,
                color = colorResource(R.color.color_A9A9A9),
            )
        }
    }
}
