/*
 * Builds one fixed poster template as a nested tree of string-keyed maps and shows a small preview
 * page for it. JIANTU_3 is assembled once from posterDocument, posterNode, posterCss and
 * createConfigItem. The document holds the canvas CSS plus an ordered list of nodes, each placed
 * with absolute offsets: a photo, a full-canvas background image, text fields under car.*, a
 * 3-by-4 tag grid, user details, a QR block and a caption. Text and image sources carry {{...}}
 * placeholders such as {{car.pinpai}} or {{qr.url}}, which are stored exactly as written and not
 * resolved here. The composable page displays only the name constant and the template's design
 * width and height.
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

// ============================================================================
// 全局常量
// ============================================================================
private const val JIANTU_3_KEY = "jiantu_3"
/**
 * Stored under "category" in the template's values map and read nowhere else in the file.
 */
private const val JIANTU_3_CATEGORY = "poster"
/**
 * Used in three places: as the first PosterPresetTemplate constructor argument, as the "name"
 * entry in the values map, and as the title on the preview page. Changing it therefore changes all
 * three together.
 */
private const val JIANTU_3_NAME = "简图"

/**
 * Source image for every tag icon. createConfigItem puts this same value into each of the twelve
 * items, and each item's visibility is driven separately through its own per-index iconDisplay
 * placeholder.
 */
private const val CONFIG_TOGGLE_ICON = "https://assets.poster-cdn.example/poster/puzzle/bg/toggle.png"

// ============================================================================
// 模板定义
// ============================================================================

/**
 * 简图模板
 */
val JIANTU_3 = PosterPresetTemplate(
    JIANTU_3_NAME, 2, 750, 1500,
    PosterPresetTemplateData(
        size = PosterTemplateSize(width = 750, height = 1500),
        values = mapOf(
            "key" to JIANTU_3_KEY,
            "category" to JIANTU_3_CATEGORY,
            "id" to 2,
            "name" to JIANTU_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to true,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1500rpx",
                    "background" to "#ffffff"
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{imgList[0]}}",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "562rpx",
                            "position" to "fixed",
                            "top" to "0rpx",
                            "left" to "0rpx",
                            "objectFit" to "cover",
                            "objectPosition" to "50% 50%"
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "https://assets.poster-cdn.example/poster/puzzle/bg/bg003.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1500rpx",
                            "position" to "fixed",
                            "top" to "0rpx",
                            "left" to "0rpx"
                        )
                    ),
                    // 价格短
                    posterNode(
                        type = "text",
                        text = "{{car.posterPriceShort}}",
                        css = posterCss(
                            "color" to "#ffffff",
                            "width" to "450rpx",
                            "fontSize" to "70rpx",
                            "fontWeight" to "bold",
                            "textAlign" to "center",
                            "position" to "fixed",
                            "top" to "510rpx",
                            "right" to "0rpx"
                        )
                    ),
                    // 品牌
                    posterNode(
                        type = "text",
                        text = "{{car.pinpai}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "color" to "#ffffff",
                            "width" to "638rpx",
                            "fontSize" to "60rpx",
                            "fontWeight" to "bold",
                            "position" to "fixed",
                            "top" to "693rpx",
                            "left" to "56rpx"
                        )
                    ),
                    // 车型
                    posterNode(
                        type = "text",
                        text = "{{car.chexing}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "color" to "#ffffff",
                            "width" to "638rpx",
                            "fontSize" to "40rpx",
                            "position" to "fixed",
                            "top" to "778rpx",
                            "left" to "56rpx"
                        )
                    ),
                    // 上牌时间
                    posterNode(
                        type = "text",
                        text = "{{car.licenceDate}}",
                        css = posterCss(
                            "color" to "#ffffff",
                            "width" to "200rpx",
                            "fontSize" to "24rpx",
                            "position" to "fixed",
                            "top" to "913rpx",
                            "left" to "135rpx"
                        )
                    ),
                    // 里程数
                    posterNode(
                        type = "text",
                        text = "{{car.mileage}}",
                        css = posterCss(
                            "color" to "#ffffff",
                            "width" to "200rpx",
                            "fontSize" to "24rpx",
                            "position" to "fixed",
                            "top" to "955rpx",
                            "left" to "135rpx"
                        )
                    ),
                    // 变速箱
                    posterNode(
                        type = "text",
                        text = "{{car.gearbox}}",
                        css = posterCss(
                            "color" to "#ffffff",
                            "width" to "200rpx",
                            "fontSize" to "24rpx",
                            "position" to "fixed",
                            "top" to "1000rpx",
                            "left" to "135rpx"
                        )
                    ),
                    // 标签容器
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "630rpx",
                            "height" to "170rpx",
                            "position" to "fixed",
                            "top" to "1102rpx",
                            "left" to "60rpx",
                            "boxSizing" to "border-box",
                            "overflow" to "hidden",
                            "float" to "left"
                        ),
                        views = listOf(
                            // 第1行：标签 0-2
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top"
                                ),
                                views = listOf(
                                    createConfigItem(0),
                                    createConfigItem(1),
                                    createConfigItem(2)
                                )
                            ),
                            // 第2行：标签 3-5
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "4rpx",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top"
                                ),
                                views = listOf(
                                    createConfigItem(3),
                                    createConfigItem(4),
                                    createConfigItem(5)
                                )
                            ),
                            // 第3行：标签 6-8
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "4rpx",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top"
                                ),
                                views = listOf(
                                    createConfigItem(6),
                                    createConfigItem(7),
                                    createConfigItem(8)
                                )
                            ),
                            // 第4行：标签 9-11
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginTop" to "4rpx",
                                    "height" to "30rpx",
                                    "verticalAlign" to "top"
                                ),
                                views = listOf(
                                    createConfigItem(9),
                                    createConfigItem(10),
                                    createConfigItem(11)
                                )
                            )
                        )
                    ),
                    // 用户信息
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "500rpx",
                            "position" to "fixed",
                            "top" to "1330rpx",
                            "left" to "40rpx",
                            "verticalAlign" to "top"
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
                                    "verticalAlign" to "top"
                                )
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "350rpx",
                                    "height" to "90rpx",
                                    "marginLeft" to "20rpx",
                                    "verticalAlign" to "top"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss(
                                            "display" to "block",
                                            "lineClamp" to 1,
                                            "color" to "#ffffff",
                                            "fontSize" to "32rpx",
                                            "verticalAlign" to "top"
                                        )
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss(
                                            "display" to "block",
                                            "lineClamp" to 1,
                                            "color" to "#ffffff",
                                            "fontSize" to "24rpx",
                                            "verticalAlign" to "top"
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    // 二维码区域
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1285rpx",
                            "left" to "570rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "160rpx",
                                    "height" to "160rpx",
                                    "background" to "#ffffff"
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "view",
                                        css = posterCss(
                                            "width" to "140rpx",
                                            "height" to "140rpx",
                                            "padding" to "10rpx",
                                            "background" to "#ffffff"
                                        ),
                                        views = listOf(
                                            posterNode(
                                                type = "image",
                                                src = "{{qr.url}}",
                                                css = posterCss(
                                                    "width" to "140rpx",
                                                    "height" to "140rpx"
                                                )
                                            )
                                        )
                                    )
                                )
                            )
                        )
                    ),
                    // 提示文字
                    posterNode(
                        type = "text",
                        text = "扫一扫看车辆详情",
                        css = posterCss(
                            "color" to "#FFFFFF",
                            "fontSize" to "20rpx",
                            "textAlign" to "right",
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1450rpx",
                            "right" to "22rpx"
                        )
                    )
                )
            )
        )
    ),
    true, true, true, false
)

/**
 * 创建配置标签项
 */
private fun createConfigItem(index: Int): Map<String, Any> {
    // Returns a 210rpx inline-block cell holding an icon and a one-line label, both bound to
    // configs[index]; for index 4 the strings become {{configs[4].iconDisplay}} and
    // {{configs[4].name}}. Three cells give 3 × 210 = 630rpx, exactly the container width. Inside
    // a cell, 22 icon + 6 margin + 178 text = 206rpx, leaving 4rpx spare. Four 30rpx rows plus
    // three 4rpx top margins take 132rpx of the 170rpx container, whose overflow is hidden. Only
    // indices 0 to 11 are passed, so at most the first twelve configs entries appear.
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "210rpx",
            "height" to "30rpx",
            "display" to "inline-block",
            "verticalAlign" to "top"
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = CONFIG_TOGGLE_ICON,
                css = posterCss(
                    "display" to "{{configs[$index].iconDisplay}}",
                    "width" to "22rpx",
                    "height" to "22rpx",
                    "marginTop" to "4rpx",
                    "objectFit" to "cover",
                    "objectPosition" to "50% 50%",
                    "verticalAlign" to "top"
                )
            ),
            posterNode(
                type = "text",
                text = "{{configs[$index].name}}",
                css = posterCss(
                    "width" to "178rpx",
                    "lineClamp" to 1,
                    "fontSize" to "22rpx",
                    "lineHeight" to "22rpx",
                    "height" to "24rpx",
                    "color" to "#000000",
                    "marginLeft" to "6rpx",
                    "display" to "inline-block",
                    "verticalAlign" to "top"
                )
            )
        )
    )
}

/**
 * Wraps the root canvas style and the top-level node list into the document map. Unlike
 * posterNode, it writes both keys even when css or views is empty.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>
): Map<String, Any> {
    // mapOf with several pairs keeps them in argument order, so css always iterates before views.
    return mapOf("css" to css, "views" to views)
}

/**
 * 构建海报节点，空字段（null、空样式、空子节点）不写入
 */
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // A LinkedHashMap keeps keys in the order they are written below, so every node iterates as
    // type, src, text, css, views, whichever subset is present. The same mutable map is returned
    // typed as a read-only Map, not a copy.
    val node = LinkedHashMap<String, Any>()
    // A null type leaves the key out rather than storing null, which the non-null Any value type
    // of the map could not hold anyway.
    if (type != null) {
        node["type"] = type
    }
    // Only the image nodes in this template pass src, so text and view nodes carry no src key.
    if (src != null) {
        node["src"] = src
    }
    // Text may be a literal caption or a {{...}} placeholder; an empty string is non-null and
    // would still be stored.
    if (text != null) {
        node["text"] = text
    }
    // An empty style map, such as the result of posterCss() with no pairs or the default argument,
    // is dropped. The node then has no css key at all instead of an empty object.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    // Leaf nodes omit views entirely. Containers such as the tag rows, the user block and the QR
    // frames keep their children in list order.
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    // Typed as Map<String, Any>, so a node can go straight into another node's views list or into
    // posterDocument.
    return node
}

/**
 * Builds one style map from name/value pairs of mixed types. Numbers such as lineClamp 1 stay Int,
 * while lengths stay strings like "30rpx" and percentages like "100%".
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> {
    // linkedMapOf keeps argument order. If a key repeats, the later value replaces the earlier one
    // but the key keeps its first position; for example, width "1rpx", height "2rpx", width "3rpx"
    // yields width "3rpx" listed before height.
    return linkedMapOf(*values)
}

// ============================================================================
// 页面
// ============================================================================

/**
 * 简图模板页面
 */
@Composable
fun ShopShareCarPostersJiantuJiantu3Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Refers to the single top-level template instance built when the file's values are
    // initialized; composing the page does not rebuild the map tree.
    val template = JIANTU_3

    // Full-size container on a white resource color that centers the text column both horizontally
    // and vertically.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the title above the size line, with both lines centered horizontally.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The title size is obtained by passing 16 through getDisplayService().getFontSize and
            // converting the returned value to sp.
            Text(
                text = JIANTU_3_NAME,
                fontSize = getDisplayService().getFontSize(16f).sp,
                color = colorResource(id = R.color.color_000000)
            )
            // Shows the template's designWidth and designHeight joined by " x ", such as "750 x
            // 1500" when the properties hold those values. The grey color and the 12 size passed
            // to getFontSize set it apart from the title.
            Text(
                text = "${template.designWidth} x ${template.designHeight}",
                fontSize = getDisplayService().getFontSize(12f).sp,
                color = colorResource(id = R.color.color_A9A9A9)
            )
        }
    }
}
