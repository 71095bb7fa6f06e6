/*
 * Defines the preset poster template ZHONGTU_6 and a simple Compose page that shows its name and
 * design size. The template's "poster" entry is a nested tree of string-keyed maps. posterDocument
 * wraps the root css and a list of views, posterNode builds each view, and posterCss builds each
 * style map. Private builder functions each return one section of the layout, and the views list
 * in ZHONGTU_6 sets their order from top to bottom. Text and image sources hold {{...}}
 * placeholders for imgList entries, car fields, shop.uinfo fields and qr.url, which are left
 * unresolved here.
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
 * The figures 750 and 2426 appear both in PosterTemplateSize and in the root css width and height
 * in rpx, so a canvas change means keeping all of them in step. The map's "id" of 5 repeats the
 * second constructor argument. Image slots use imgList indices 0 through 6, each once: 0 and 1 for
 * the large images, 2 to 5 for the two rows, and 6 for the round image. Apart from the background
 * and the QR block, which are absolutely positioned, views flow in list order.
 */
val ZHONGTU_6 = PosterPresetTemplate(
    ZHONGTU_6_NAME,
    5,
    750,
    2426,
    PosterPresetTemplateData(
        PosterTemplateSize(750, 2426),
        mapOf(
            "key" to ZHONGTU_6_KEY,
            "category" to ZHONGTU_6_CATEGORY,
            "id" to 5,
            "name" to ZHONGTU_6_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "2426rpx"),
                views = listOf(
                    zhongtu6Background(),
                    zhongtu6LargeImage(0, top = "85rpx"),
                    zhongtu6LargeImage(1, top = "15rpx"),
                    zhongtu6Title(),
                    zhongtu6InfoPriceBlock(),
                    zhongtu6ShopBlock(),
                    zhongtu6ImageRow(2, 3),
                    zhongtu6ImageRow(4, 5),
                    zhongtu6RoundImage(),
                    zhongtu6QrBlock()
                )
            )
        )
    ),
    true,
    false,
    true,
    false
)

@Composable
fun ShopShareCarPostersZhongtuZhongtu6Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The template name and its size are centred on a white full-screen box.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The font size goes through getDisplayService().getFontSize before it is turned into
            // sp.
            Text(text = "中图", color = colorResource(R.color.color_000000), fontSize = getDisplayService().getFontSize(16f).sp)
            // Reads designWidth and designHeight from ZHONGTU_6, so the label follows the template
            // object instead of repeating the numbers.
            Text(
                text = "${ZHONGTU_6.designWidth} x ${ZHONGTU_6.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * Placed absolutely at top 0, left 0 with the full 750 by 2426 canvas size and zIndex -1, so it
 * sits behind the other nodes even though it comes first in the views list.
 */
private fun zhongtu6Background() =
    posterNode(
        type = "image",
        src = "https://assets.example/poster/puzzle/bg/bg029.png",
        css = posterCss(
            "position" to "absolute",
            "top" to "0",
            "left" to "0",
            "width" to "750rpx",
            "height" to "2426rpx",
            "zIndex" to -1
        )
    )

/**
 * Each large image is 620rpx wide with a 65rpx left margin, so 65 + 620 + 65 = 750 centres it.
 * Only marginTop changes per call: 85rpx for the first and 15rpx for the second. The cover fit
 * with a 50% 50% position crops the photo around its centre to fill 620 by 464.
 */
private fun zhongtu6LargeImage(index: Int, top: String) =
    posterNode(
        type = "image",
        src = "{{imgList[$index]}}",
        css = posterCss(
            "marginLeft" to "65rpx",
            "width" to "620rpx",
            "height" to "464rpx",
            "marginBottom" to "0rpx",
            "marginTop" to top,
            "objectFit" to "cover",
            "objectPosition" to "50% 50%"
        )
    )

/**
 * Joins the brand and model placeholders with no separator, in bold white 40rpx text, capped at
 * two lines by lineClamp inside a 600rpx box.
 */
private fun zhongtu6Title() =
    posterNode(
        type = "view",
        css = posterCss("marginLeft" to "65rpx", "width" to "600rpx", "marginTop" to "15rpx"),
        views = listOf(
            posterNode(
                type = "text",
                text = "{{car.pinpai}}{{car.chexing}}",
                css = posterCss(
                    "lineClamp" to 2,
                    "fontWeight" to "bold",
                    "color" to "#ffffff",
                    "fontSize" to "40rpx",
                    "width" to "100%",
                    "textAlign" to "left"
                )
            )
        )
    )

/**
 * Its two children are each 310rpx wide and inline-block, so 310 + 310 fills the 620rpx block side
 * by side. Top vertical alignment keeps their tops level.
 */
private fun zhongtu6InfoPriceBlock() =
    posterNode(
        type = "view",
        css = posterCss(
            "marginLeft" to "65rpx",
            "width" to "620rpx",
            "marginTop" to "15rpx",
            "display" to "inline-block",
            "verticalAlign" to "top"
        ),
        views = listOf(zhongtu6InfoColumn(), zhongtu6PriceColumn())
    )

/**
 * Stacks three chips for licence date, gearbox and mileage in the left half.
 */
private fun zhongtu6InfoColumn() =
    posterNode(
        type = "view",
        css = posterCss("width" to "310rpx", "display" to "inline-block", "verticalAlign" to "top"),
        views = listOf(
            posterNode(
                type = "view",
                views = listOf(
                    zhongtu6InfoItem("{{car.licenceDate}}"),
                    zhongtu6InfoItem("{{car.gearbox}}"),
                    zhongtu6InfoItem("{{car.mileage}}")
                )
            )
        )
    )

/**
 * Each chip has a 26rpx line height plus 12 and 14rpx padding, so it is 52rpx tall. With its 15rpx
 * bottom margin it takes 67rpx, and three chips take about 201rpx beside the 220rpx price box.
 * lineClamp 1 keeps long values on one line so that this height holds.
 */
private fun zhongtu6InfoItem(text: String) =
    posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "fontWeight" to "bold",
            "fontSize" to "24rpx",
            "lineHeight" to "26rpx",
            "textAlign" to "center",
            "width" to "261rpx",
            "paddingTop" to "12rpx",
            "paddingBottom" to "14rpx",
            "background" to "#ffffff",
            "color" to "#333333",
            "borderRadius" to "12rpx",
            "marginBottom" to "15rpx",
            "lineClamp" to 1
        )
    )

/**
 * Centres a 261rpx white box, the same width as the chips on the left. It holds one red 55rpx
 * price line underlined by a 2rpx grey border.
 */
private fun zhongtu6PriceColumn() =
    posterNode(
        type = "view",
        css = posterCss(
            "width" to "310rpx",
            "display" to "inline-block",
            "textAlign" to "center",
            "verticalAlign" to "top"
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "261rpx",
                    "height" to "220rpx",
                    "background" to "#ffffff",
                    "display" to "inline-block",
                    "textAlign" to "center",
                    "borderRadius" to "12rpx"
                ),
                views = listOf(
                    posterNode(
                        type = "text",
                        text = "{{car.posterPriceNoDownPayment}}",
                        css = posterCss(
                            "lineClamp" to 1,
                            "fontWeight" to "bold",
                            "color" to "#f92740",
                            "fontSize" to "55rpx",
                            "textAlign" to "center",
                            "width" to "240rpx",
                            "marginTop" to "10rpx",
                            "paddingBottom" to "5rpx",
                            "borderBottom" to "2rpx solid #cccccc"
                        )
                    )
                )
            )
        )
    )

/**
 * The avatar and the name and phone text sit inline in a 510rpx row inside the 620rpx section. The
 * 90rpx avatar is made round by a 50% radius and gets a white 4rpx ring. Its text box has the same
 * 90rpx height.
 */
private fun zhongtu6ShopBlock() =
    posterNode(
        type = "view",
        css = posterCss("width" to "620rpx", "marginLeft" to "65rpx"),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss(
                    "width" to "510rpx",
                    "boxSizing" to "border-box",
                    "margin" to "20rpx 0",
                    "verticalAlign" to "top",
                    "display" to "inline-block"
                ),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{shop.uinfo.portraitUrl}}",
                        css = posterCss(
                            "display" to "inline-block",
                            "color" to "#333333",
                            "width" to "90rpx",
                            "height" to "90rpx",
                            "borderRadius" to "50%",
                            "border" to "4rpx solid #ffffff",
                            "verticalAlign" to "top"
                        )
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "display" to "inline-block",
                            "width" to "350rpx",
                            "height" to "90rpx",
                            "marginLeft" to "10rpx",
                            "verticalAlign" to "top"
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                views = listOf(
                                    zhongtu6ShopText("{{shop.uinfo.nickname}}"),
                                    zhongtu6ShopText("{{shop.uinfo.phone}}")
                                )
                            )
                        )
                    )
                )
            )
        )
    )

/**
 * White 30rpx text clamped to one line, used for the nickname and phone lines.
 */
private fun zhongtu6ShopText(text: String) =
    posterNode(
        type = "text",
        text = text,
        css = posterCss(
            "lineClamp" to 1,
            "color" to "#ffffff",
            "fontSize" to "30rpx",
            "verticalAlign" to "top"
        )
    )

/**
 * Only the left image gets an 18rpx right margin, so space appears between the pair but not after
 * it.
 */
private fun zhongtu6ImageRow(leftIndex: Int, rightIndex: Int) =
    posterNode(
        type = "view",
        css = posterCss("width" to "620rpx", "marginLeft" to "65rpx", "display" to "inline-block"),
        views = listOf(zhongtu6PairImage(leftIndex, marginRight = "18rpx"), zhongtu6PairImage(rightIndex))
    )

/**
 * Builds its own LinkedHashMap instead of calling posterCss because marginRight is added only when
 * given. Worked case: each 294rpx image with 3rpx borders on both sides is 300rpx, and 300 + 18 +
 * 300 = 618rpx, which stays within the 620rpx row even if borders add to width.
 */
private fun zhongtu6PairImage(index: Int, marginRight: String? = null): Map<String, Any> {
    val css = linkedMapOf<String, Any>(
        "display" to "inline-block",
        "width" to "294rpx",
        "height" to "227rpx",
        "marginTop" to "15rpx",
        "objectFit" to "cover",
        "objectPosition" to "50% 50%",
        "border" to "3rpx solid #ffffff"
    )
    if (marginRight != null) {
        // Added after the other keys, so it comes last in the map's order.
        css["marginRight"] = marginRight
    }
    return posterNode(
        type = "image",
        src = "{{imgList[$index]}}",
        css = css
    )
}

/**
 * A 300 by 300 square made circular by a 50% radius. Its 120rpx left margin places it from 120 to
 * 420rpx, left of centre, leaving the lower right for the QR block.
 */
private fun zhongtu6RoundImage() =
    posterNode(
        type = "image",
        src = "{{imgList[6]}}",
        css = posterCss(
            "width" to "300rpx",
            "height" to "300rpx",
            "marginTop" to "25rpx",
            "marginLeft" to "120rpx",
            "objectFit" to "cover",
            "objectPosition" to "50% 50%",
            "borderRadius" to "50%"
        )
    )

/**
 * Absolute positioning anchors the block 65rpx from the right and 80rpx from the bottom, whatever
 * the height of the flowed content above. The inner 174rpx white square is the 154rpx image plus
 * 10rpx padding on each side. Negative left margins on the square and on the caption shift both to
 * the left of the block's edge.
 */
private fun zhongtu6QrBlock() =
    posterNode(
        type = "view",
        css = posterCss(
            "width" to "174rpx",
            "boxSizing" to "border-box",
            "marginTop" to "40rpx",
            "position" to "absolute",
            "right" to "65rpx",
            "bottom" to "80rpx"
        ),
        views = listOf(
            posterNode(
                type = "view",
                css = posterCss("width" to "174rpx", "height" to "174rpx", "padding" to "10rpx", "background" to "#ffffff", "marginLeft" to "-25rpx"),
                views = listOf(
                    posterNode(
                        type = "image",
                        src = "{{qr.url}}",
                        css = posterCss("width" to "154rpx", "height" to "154rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                    )
                )
            ),
            posterNode(
                type = "text",
                text = "扫一扫查看车辆详情",
                css = posterCss(
                    "width" to "180rpx",
                    "fontSize" to "20rpx",
                    "color" to "#ffffff",
                    "marginLeft" to "-29rpx",
                    "marginTop" to "10rpx"
                )
            )
        )
    )

/**
 * The root node holds only css and views and has no type.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> =
    mapOf("css" to css, "views" to views)

// Builds a poster node, leaving out null fields and empty css/views.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList()
): Map<String, Any> {
    // LinkedHashMap keeps keys in insertion order (type, src, text, css, views), so every node
    // lists its keys in the same order.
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
    // An empty css or views map is left out, so readers find the key missing instead of empty.
    if (css.isNotEmpty()) {
        node["css"] = css
    }
    if (views.isNotEmpty()) {
        node["views"] = views
    }
    return node
}

/**
 * linkedMapOf keeps the pairs in argument order. If a key repeats, the later value wins but keeps
 * the first key's position.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)

/**
 * These are const, so they are inlined at compile time, and ZHONGTU_6 above can use them even
 * though they are declared later in the file.
 */
private const val ZHONGTU_6_CATEGORY = "poster"
private const val ZHONGTU_6_NAME = "中图"
private const val ZHONGTU_6_KEY = "zhongtu_6"
