/*
 * Assembles a fixed poster preset as nested maps with string keys. Every visual element is a node
 * with an optional type, src, text, css and child views, and its text or image source can carry
 * {{...}} placeholders for car, shop, qr and imgList fields. The public ZHONGTU_3 value wraps one
 * such document, sized 750 by 2426 rpx, together with its key, category, id and name entries. Each
 * private builder returns one subtree, and all of them end in posterNode and posterCss, so key
 * order and the dropping of empty parts are decided in one place. The composable page only
 * displays the preset's name and its design width and height.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.zhongtu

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
 * The name constant feeds the first template argument, the "name" entry and the page title, while
 * key and category appear only in the data map.
 */
private const val ZHONGTU_3_KEY = "zhongtu_3"
private const val ZHONGTU_3_CATEGORY = "poster"
private const val ZHONGTU_3_NAME = "中图"

/**
 * The id 2 appears both as a positional argument and under "id". The numbers 750 and 2426 appear
 * as positional arguments, in PosterTemplateSize and in the document css, so all three places must
 * be kept equal on a resize. The views list sets node order: the background comes first and the
 * decoration last, with the dashed dividers separating the title, the car info and the contact
 * sections.
 */
val ZHONGTU_3 = PosterPresetTemplate(
    ZHONGTU_3_NAME,
    2,
    750,
    2426,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 2426),
        mapOf(
            "key" to ZHONGTU_3_KEY,
            "category" to ZHONGTU_3_CATEGORY,
            "id" to 2,
            "name" to ZHONGTU_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "2426rpx"
                ),
                views = listOf(
                    zhongtu3Background(),
                    zhongtu3Title(),
                    zhongtu3Divider(null),
                    zhongtu3CarInfoBlock(),
                    zhongtu3Divider("20rpx"),
                    zhongtu3ContactQrBlock(),
                    zhongtu3LargeImage(0, "20rpx"),
                    zhongtu3LargeImage(1, "10rpx"),
                    zhongtu3ImageRow(2, 3),
                    zhongtu3ImageRow(4, 5),
                    zhongtu3Decoration()
                )
            )
        )
    ),
    true,
    false,
    true,
    false
)

/**
 * All three parameters have defaults, so callers may invoke the page with no arguments.
 */
@Composable
fun ShopShareCarPostersZhongtuZhongtu3Page(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Box fills the available space on the color_FFFFFF resource background and centers its single
    // child, the column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The 16f and 12f are passed to getDisplayService().getFontSize, and its result is
            // what gets converted to sp.
            Text(
                text = ZHONGTU_3_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // Reads designWidth and designHeight from the preset and joins them with " x ".
            Text(
                text = "${ZHONGTU_3.designWidth} x ${ZHONGTU_3.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * A full-canvas image fixed at the top-left, with the same 750 by 2426 rpx size as the document.
 * zIndex -1 and the white background colour place it beneath the other nodes.
 */
private fun zhongtu3Background(): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "https://assets.example/poster/puzzle/bg/bg017.png",
        css = posterCss(
            "position" to "fixed",
            "top" to "0",
            "left" to "0",
            "width" to "750rpx",
            "height" to "2426rpx",
            "zIndex" to -1,
            "background" to "#FFFFFF"
        )
    )
}

/**
 * The title box is 630rpx wide and starts 60rpx from the left, which leaves 60rpx on the right of
 * the 750rpx canvas (60 + 630 + 60 = 750). The dividers, large images and image rows reuse this
 * 60/630 grid.
 */
private fun zhongtu3Title(): Map<String, Any?> {
    // The brand and model placeholders are joined by one space, and lineClamp 2 limits a long name
    // to two lines.
    return posterNode(
        type = "view",
        css = posterCss(
            "width" to "630rpx",
            "marginTop" to "70rpx",
            "marginLeft" to "60rpx"
        ),
        views = listOf(
            posterNode(
                type = "text",
                text = "{{car.pinpai}} {{car.chexing}}",
                css = posterCss(
                    "width" to "630rpx",
                    "fontSize" to "40rpx",
                    "color" to "#000000",
                    "fontWeight" to "bold",
                    "lineClamp" to 2
                )
            )
        )
    )
}

/**
 * A null marginTop yields only the left margin, the width and the dashed bottom border. A value
 * such as "20rpx" also adds that top margin plus a zero bottom margin. The first call passes null
 * and the second passes "20rpx".
 */
private fun zhongtu3Divider(marginTop: String?): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = buildMap<String, Any> {
            // buildMap lets the margin keys be left out entirely rather than stored with null
            // values.
            put("marginLeft", "60rpx")
            put("width", "630rpx")
            put("borderBottom", "1rpx dashed #d8291b")
            if (marginTop != null) {
                put("marginTop", marginTop)
                put("marginBottom", "0rpx")
            }
        }
    )
}

/**
 * Relative position makes this block the reference for the absolutely placed price block among its
 * views. The three info rows stack on the left; the first has no top gap and the next two sit
 * 20rpx apart.
 */
private fun zhongtu3CarInfoBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "marginLeft" to "60rpx",
            "marginTop" to "10rpx",
            "marginBottom" to "10rpx",
            "position" to "relative",
            "width" to "100%"
        ),
        views = listOf(
            zhongtu3InfoItem("{{car.licenceDate}}"),
            zhongtu3InfoItem("{{car.mileage}}", "20rpx"),
            zhongtu3InfoItem("{{car.gearbox}}", "20rpx"),
            zhongtu3PriceBlock()
        )
    )
}

/**
 * Each item is one row made of a 6 by 25 rpx red bar followed by the text, both inline-block so
 * they sit side by side. When marginTop is null, the row css holds only width and display.
 */
private fun zhongtu3InfoItem(text: String, marginTop: String? = null): Map<String, Any?> {
    // The outer view is given no css, so posterNode emits just its type and views.
    return posterNode(
        type = "view",
        views = listOf(
            posterNode(
                type = "view",
                css = buildMap<String, Any> {
                    put("width", "100%")
                    put("display", "inline-block")
                    if (marginTop != null) {
                        put("marginTop", marginTop)
                    }
                },
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "6rpx",
                            "height" to "25rpx",
                            "background" to "#d8291b",
                            "marginRight" to "10rpx",
                            "marginTop" to "2rpx"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = text,
                        css = posterCss(
                            "display" to "inline-block",
                            "fontSize" to "28rpx",
                            "lineHeight" to "28rpx",
                            "color" to "#000000"
                        )
                    )
                )
            )
        )
    )
}

/**
 * Placed 30rpx from the top and 130rpx from the right of the relative car info block, so it
 * overlays the right side of the info rows. The 2rpx bottom border underlines the price text.
 */
private fun zhongtu3PriceBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "absolute",
            "top" to "30rpx",
            "right" to "130rpx",
            "paddingBottom" to "2rpx",
            "borderBottom" to "2rpx solid #df3a3a"
        ),
        views = listOf(
            posterNode(
                type = "text",
                text = "{{car.posterPriceShort}}",
                css = posterCss(
                    "textAlign" to "right",
                    "fontSize" to "45rpx",
                    "fontWeight" to "bold",
                    "color" to "#d8291b"
                )
            )
        )
    )
}

/**
 * This block is a fixed 220rpx tall and relative. It holds the contact block in normal flow and
 * the QR block positioned over its right side.
 */
private fun zhongtu3ContactQrBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "marginLeft" to "60rpx",
            "display" to "inline-block",
            "width" to "100%",
            "height" to "220rpx",
            "position" to "relative"
        ),
        views = listOf(
            zhongtu3ContactBlock(),
            zhongtu3QrBlock()
        )
    )
}

/**
 * The inner widths fit inside the 450rpx box: a 90rpx portrait, a 20rpx gap and a 330rpx text
 * column make 440rpx, leaving 10rpx spare. A 50% borderRadius with cover fit crops the portrait to
 * a circle.
 */
private fun zhongtu3ContactBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "display" to "inline-block",
            "width" to "450rpx",
            "padding" to "15rpx 0",
            "marginTop" to "35rpx"
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = "{{shop.uinfo.portraitUrl}}",
                css = posterCss(
                    "verticalAlign" to "top",
                    "width" to "90rpx",
                    "height" to "90rpx",
                    "borderRadius" to "50%",
                    "objectFit" to "cover",
                    "objectPosition" to "50% 50%"
                )
            ),
            posterNode(
                type = "view",
                css = posterCss(
                    "display" to "inline-block",
                    "width" to "330rpx",
                    "marginLeft" to "20rpx",
                    "verticalAlign" to "top"
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.nickname}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "verticalAlign" to "top",
                                    "width" to "100%",
                                    "color" to "#000000",
                                    "fontSize" to "30rpx",
                                    "fontWeight" to "bold"
                                )
                            ),
                            posterNode(
                                type = "text",
                                text = "{{shop.uinfo.phone}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "verticalAlign" to "top",
                                    "width" to "100%",
                                    "color" to "#000000",
                                    "fontSize" to "26rpx"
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
 * Uses the same 130rpx right offset as the price block, so the QR code and the price share one
 * right edge. The 160rpx image fills the block width, and the two captions sit right-aligned
 * beneath it, each clamped to one line.
 */
private fun zhongtu3QrBlock(): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "position" to "absolute",
            "right" to "130rpx",
            "top" to "15rpx",
            "width" to "160rpx",
            "textAlign" to "right"
        ),
        views = listOf(
            posterNode(
                type = "image",
                src = "{{qr.url}}",
                css = posterCss(
                    "width" to "160rpx",
                    "height" to "160rpx"
                )
            ),
            posterNode(
                type = "text",
                text = "长按二维码",
                css = posterCss(
                    "width" to "100%",
                    "color" to "#000000",
                    "fontSize" to "20rpx",
                    "textAlign" to "right",
                    "marginTop" to "5rpx",
                    "lineClamp" to 1
                )
            ),
            posterNode(
                type = "text",
                text = "查看车辆详情",
                css = posterCss(
                    "width" to "100%",
                    "color" to "#000000",
                    "fontSize" to "20rpx",
                    "textAlign" to "right",
                    "lineClamp" to 1
                )
            )
        )
    )
}

/**
 * Shows the imgList entry at index as a 630 by 473 rpx cover-cropped image; since 630 × 3 / 4 =
 * 472.5, the box is close to 4:3. It is called for indices 0 and 1 with top margins of 20rpx and
 * 10rpx.
 */
private fun zhongtu3LargeImage(index: Int, marginTop: String): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "{{imgList[$index]}}",
        css = posterCss(
            "width" to "630rpx",
            "height" to "473rpx",
            "objectFit" to "cover",
            "objectPosition" to "50% 50%",
            "marginLeft" to "60rpx",
            "marginTop" to marginTop
        )
    )
}

/**
 * Places two images side by side: 310 + 10 + 310 = 630rpx, the same width as a large image, so the
 * rows line up with the images above. It is called with (2, 3) and (4, 5), so the poster as a
 * whole uses imgList indices 0 through 5.
 */
private fun zhongtu3ImageRow(leftIndex: Int, rightIndex: Int): Map<String, Any?> {
    return posterNode(
        type = "view",
        css = posterCss(
            "marginLeft" to "60rpx",
            "marginTop" to "10rpx",
            "display" to "inline-block"
        ),
        views = listOf(
            zhongtu3PairImage(leftIndex),
            zhongtu3PairImage(rightIndex, "10rpx")
        )
    )
}

/**
 * Only the right image of a pair receives a marginLeft. For the left image, marginLeft is null and
 * the key is left out.
 */
private fun zhongtu3PairImage(index: Int, marginLeft: String? = null): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "{{imgList[$index]}}",
        css = buildMap<String, Any> {
            put("display", "inline-block")
            put("width", "310rpx")
            put("height", "234rpx")
            put("objectFit", "cover")
            put("objectPosition", "50% 50%")
            if (marginLeft != null) {
                put("marginLeft", marginLeft)
            }
        }
    )
}

/**
 * Fixed at top 1000rpx with a height of 1426rpx; since 1000 + 1426 = 2426, its bottom meets the
 * bottom of the canvas. right 0 pins it to the right edge.
 */
private fun zhongtu3Decoration(): Map<String, Any?> {
    return posterNode(
        type = "image",
        src = "https://assets.example/poster/puzzle/bg/bg019.png",
        css = posterCss(
            "position" to "fixed",
            "right" to "0",
            "top" to "1000rpx",
            "width" to "656rpx",
            "height" to "1426rpx"
        )
    )
}

/**
 * The top-level document holds only css and views, in that order. Unlike posterNode, it keeps both
 * even when they are empty.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> {
    return mapOf("css" to css, "views" to views)
}

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // LinkedHashMap keeps insertion order, so every node lists its keys as type, src, text, css,
    // views, whatever order the arguments were named in.
    val map = LinkedHashMap<String, Any?>()
    if (type != null) {
        map["type"] = type
    }
    if (src != null) {
        map["src"] = src
    }
    if (text != null) {
        map["text"] = text
    }
    if (css.isNotEmpty()) {
        map["css"] = css
    }
    if (views.isNotEmpty()) {
        map["views"] = views
    }
    return map
}

/**
 * linkedMapOf keeps the order of the pairs. If a key is repeated, the later value replaces the
 * earlier one, but the key keeps its first position.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> {
    return linkedMapOf(*values)
}
