/*
 * Builds one preset poster template as a nested tree of plain maps and shows a simple preview page
 * for it. JIANTU_5 builds its layout tree once, through posterDocument for the root, posterNode
 * for each element and posterCss for ordered style pairs, and wraps it with its size and metadata
 * into a PosterPresetTemplate. createColumnConfigItem repeats one node shape per index, binding
 * each copy to its own slot of the config data. Text and image sources are kept as literal {{...}}
 * placeholder strings, and nothing here fills them in. The composable page only reads the finished
 * template's name and design size.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.jiantu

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
 * Written into the template data map under "category"; the template's identity is read from these
 * constants rather than from repeated literals.
 */
private const val JIANTU_5_CATEGORY = "poster"
/**
 * Stored under "key" in the template data map.
 */
private const val JIANTU_5_KEY = "jiantu_5"
/**
 * Used three times: as the "name" entry, as the first PosterPresetTemplate argument and as the
 * preview page heading. Changing it here keeps all three in step.
 */
private const val JIANTU_5_NAME = "简图"
private const val JIANTU_5_QR_SIZE = 160
/**
 * Remote icon shared by all twelve config items. Only its display style changes per item, so one
 * constant covers every row.
 */
private const val CONFIG_TOGGLE_ICON =
    "https://download.vendor.example/poster/puzzle/bg/toggle.png"

/**
 * 简图 5 预设模板（id=4）
 *
 * 12 根车辆配置柱由 createColumnConfigItem() 用 index 差异化生成。
 */
val JIANTU_5: PosterPresetTemplate = run {
    // These numbers match the root css "750rpx" by "1500rpx" and the width and height passed to
    // PosterPresetTemplate below. Resizing the poster means changing all three places together.
    val size = PosterTemplateSize(750, 1500)
    // Children follow the list order. Nodes without "position" fixed stack in that order. The
    // price, QR box and caption are fixed nodes with explicit "top" values, so they stay in place
    // when the flowing sections above them grow. Horizontal math in the layout: each section is
    // 680rpx wide with a 35rpx left margin, which leaves 35rpx on the right of the 750rpx canvas
    // (35 + 680 + 35 = 750). In the date, mileage and gearbox row, 200+20 + 170+20 + 270 = 680,
    // which fills the section width exactly. In the config column, each item is 180rpx wide, and
    // its icon plus gap plus text take 18 + 6 + 154 = 178rpx. The QR wrapper uses left 50% with a
    // -86rpx margin, which is half of the 172rpx white box, so the box is centred at 375rpx. The
    // 160rpx QR image with 6rpx margins fills that box (6 + 160 + 6 = 172). Twelve config items at
    // 26rpx each stack to 312rpx, which sits beside the 389rpx-tall first image.
    val poster = posterDocument(
        css = posterCss(
            "width" to "750rpx",
            "height" to "1500rpx",
            "background" to "#ffffff",
        ),
        views = listOf(
            // 头像区
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "680rpx",
                    "padding" to "35rpx 0rpx",
                    "marginLeft" to "35rpx",
                    "boxSizing" to "border-box",
                    "borderBottom" to "2rpx dashed #C4C4C4",
                    "marginTop" to "40rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top",
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{shop.uinfo.portraitUrl}}",
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "90rpx",
                            "height" to "90rpx",
                            "borderRadius" to "50%",
                            "border" to "4rpx solid #ffffff",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "verticalAlign" to "top",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "450rpx",
                            "marginLeft" to "10rpx",
                            "verticalAlign" to "top",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.nickname}}",
                                css = posterCss(
                                    "width" to "450rpx",
                                    "color" to "#333333",
                                    "fontSize" to "30rpx",
                                    "lineClamp" to 1,
                                    "verticalAlign" to "top",
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.phone}}",
                                css = posterCss(
                                    "width" to "450rpx",
                                    "color" to "#333333",
                                    "fontSize" to "30rpx",
                                    "lineClamp" to 1,
                                    "verticalAlign" to "top",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            // 价格
            posterNode(
                type = "view",
                css = posterCss(
                    "position" to "fixed",
                    "top" to "240rpx",
                    "right" to "35rpx",
                    "width" to "300rpx",
                    "verticalAlign" to "bottom",
                    "textAlign" to "right",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss("display" to "inline-block"),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.posterPriceShort}}",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "color" to "#C40000",
                                    "fontSize" to "50rpx",
                                    "lineHeight" to "50rpx",
                                    "fontWeight" to "bold",
                                    "verticalAlign" to "bottom",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            // 品牌 + 车型
            posterNode(
                type = "view",
                css = posterCss(
                    "marginLeft" to "35rpx",
                    "width" to "680rpx",
                    "paddingTop" to "50rpx",
                    "paddingBottom" to "35rpx",
                    "boxSizing" to "border-box",
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "color" to "#333333",
                            "fontSize" to "40rpx",
                            "lineHeight" to "44rpx",
                            "width" to "50%",
                            "fontWeight" to "bold",
                            "textAlign" to "left",
                            "marginBottom" to "10rpx",
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.chexing}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "color" to "#333333",
                            "fontSize" to "30rpx",
                            "lineHeight" to "34rpx",
                            "width" to "100%",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "100%",
                            "marginTop" to "8rpx",
                            "display" to "inline-block",
                            "verticalAlign" to "top",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.licenceDate}}",
                                css = posterCss(
                                    "color" to "#000000",
                                    "width" to "200rpx",
                                    "fontSize" to "24rpx",
                                    "lineHeight" to "30rpx",
                                    "lineClamp" to 1,
                                    "marginRight" to "20rpx",
                                    "display" to "inline-block",
                                    "verticalAlign" to "top",
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{car.mileage}}",
                                css = posterCss(
                                    "color" to "#000000",
                                    "width" to "170rpx",
                                    "fontSize" to "24rpx",
                                    "lineHeight" to "30rpx",
                                    "lineClamp" to 1,
                                    "marginRight" to "20rpx",
                                    "display" to "inline-block",
                                    "verticalAlign" to "top",
                                ),
                            ),
                            posterNode(
                                type = "text",
                                text = "{{car.gearbox}}",
                                css = posterCss(
                                    "color" to "#000000",
                                    "width" to "270rpx",
                                    "fontSize" to "24rpx",
                                    "lineHeight" to "30rpx",
                                    "lineClamp" to 1,
                                    "display" to "inline-block",
                                    "verticalAlign" to "top",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            // 第一张图 + 右侧 12 根车辆配置开关柱
            posterNode(
                type = "view",
                css = posterCss(
                    "marginLeft" to "35rpx",
                    "width" to "680rpx",
                    "marginTop" to "50rpx",
                    "display" to "inline-block",
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "500rpx",
                            "height" to "389rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%",
                            "display" to "inline-block",
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "175rpx",
                            "verticalAlign" to "top",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginLeft" to "20rpx",
                                    "marginTop" to "-8rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    createColumnConfigItem(0),
                                    createColumnConfigItem(1),
                                    createColumnConfigItem(2),
                                    createColumnConfigItem(3),
                                    createColumnConfigItem(4),
                                    createColumnConfigItem(5),
                                    createColumnConfigItem(6),
                                    createColumnConfigItem(7),
                                    createColumnConfigItem(8),
                                    createColumnConfigItem(9),
                                    createColumnConfigItem(10),
                                    createColumnConfigItem(11),
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            // 底部背景图
            posterNode(
                type = "image",
                src = "https://download.vendor.example/poster/puzzle/bg/bg004.png",
                css = posterCss(
                    "marginLeft" to "35rpx",
                    "width" to "680rpx",
                    "height" to "365rpx",
                    "marginBottom" to "15rpx",
                    "marginTop" to "50rpx",
                    "objectFit" to "contain",
                    "objectPosition" to "50% 50%",
                ),
            ),
            // 二维码（fixed）
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "750rpx",
                    "position" to "fixed",
                    "top" to "1230rpx",
                    "left" to "50%",
                    "marginLeft" to "-86rpx",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "172rpx",
                            "height" to "172rpx",
                            "background" to "#FFFFFF",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{qr.url}}",
                                css = posterCss(
                                    "width" to "160rpx",
                                    "height" to "160rpx",
                                    "marginTop" to "6rpx",
                                    "marginLeft" to "6rpx",
                                ),
                            ),
                        ),
                    ),
                ),
            ),
            // 二维码提示文字
            posterNode(
                type = "text",
                text = "扫码查看车辆详情",
                css = posterCss(
                    "color" to "#000000",
                    "fontSize" to "20rpx",
                    "textAlign" to "center",
                    "width" to "750rpx",
                    "position" to "fixed",
                    "top" to "1400rpx",
                ),
            ),
        ),
    )
    // Metadata map paired with the layout tree. "id" 4 must match the numeric id passed to
    // PosterPresetTemplate on the next statement. "img" and "fuzzyQr" are empty strings, and the
    // whole finished tree sits under "poster".
    val data = PosterPresetTemplateData(
        size,
        mapOf(
            "key" to JIANTU_5_KEY,
            "category" to JIANTU_5_CATEGORY,
            "id" to 4,
            "name" to JIANTU_5_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to poster,
        ),
    )
    // The 750 and 1500 repeat the PosterTemplateSize values. The preview page reads them back
    // through designWidth and designHeight. The trailing booleans are passed positionally, so
    // their order must follow the PosterPresetTemplate constructor.
    PosterPresetTemplate(JIANTU_5_NAME, 4, 750, 1500, data, true, true, true, false)
}

/**
 * 简图 5 模板占位页，显示模板名称和尺寸。
 */
@Composable
fun ShopShareCarPostersJiantuJiantu5Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    // The full-screen white Box centres its single child, so the page always shows only the two
    // labels in the middle of the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // The column stacks the name over the size line and centres both horizontally.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Font size goes through getDisplayService().getFontSize before the sp conversion, so
            // the 16f is a base value and not the final size.
            Text(
                text = "$JIANTU_5_NAME",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reading JIANTU_5 here builds the whole poster tree on first access. With the
            // constructor values above, the label shows "750 x 1500".
            Text(
                text = "${JIANTU_5.designWidth} x ${JIANTU_5.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * 第 index 根车辆配置柱：开关图标 + 配置名称。
 */
private fun createColumnConfigItem(index: Int): Map<String, Any> =
    posterNode(
        type = "view",
        css = posterCss(
            "width" to "180rpx",
            "height" to "26rpx",
            "verticalAlign" to "top",
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = CONFIG_TOGGLE_ICON,
                css = posterCss(
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "18rpx",
                    "height" to "18rpx",
                    "marginTop" to "4rpx",
                    "objectFit" to "cover",
                    "objectPosition" to "50% 50%",
                    "verticalAlign" to "top",
                ),
            ),
            posterNode(
                type = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "width" to "154rpx",
                    "lineClamp" to 1,
                    "fontSize" to "18rpx",
                    "lineHeight" to "18rpx",
                    "height" to "20rpx",
                    "color" to "#000000",
                    "marginLeft" to "6rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top",
                ),
            ),
        ),
    )

/**
 * The root always has both "css" and "views" keys, even when a list or map is empty. This differs
 * from posterNode, which leaves out empty entries.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> = mapOf(
    "css" to css,
    "views" to views,
)

/**
 * Builds one layout element as a map. Every parameter is optional, so the same helper produces
 * views, images and text nodes. Example: posterNode(type = "text", text = "{{car.mileage}}")
 * yields a map with only "type" and "text". The default empty css and views are not written.
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> = buildMap {
    // A null type, src or text adds no key, so a node never carries a null value. Insertion order
    // gives the key order type, src, text, css, views.
    type?.let { put("type", it) }
    // Only image nodes in this file pass src, so text and view nodes never get a "src" key.
    src?.let { put("src", it) }
    // Both bound placeholders and fixed captions arrive here as plain strings.
    text?.let { put("text", it) }
    // An empty style map is dropped instead of stored, so a node built without css has no "css"
    // key at all.
    if (css.isNotEmpty()) put("css", css)
    // Leaf nodes get no "views" key. Only containers built with a non-empty list keep their
    // children.
    if (views.isNotEmpty()) put("views", views)
}

/**
 * linkedMapOf keeps the pairs in the order written, so the style keys follow the source order.
 * Values may be strings or numbers, such as "lineClamp" to 1. If a key repeats, the later value
 * replaces the earlier one but keeps the first position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> =
    linkedMapOf(*values)
