/*
 * Defines one preset poster layout as nested maps, plus a Compose page that previews the
 * template's name and size. DUANTU_3 wraps a 750 by 1639 layout tree built from three private
 * helpers: posterCss turns pairs into an ordered style map, posterNode builds a node holding only
 * the fields it was given, and posterDocument joins the root style with its child nodes. The tree
 * holds a header with avatar, nickname and phone, six photo slots in three rows of two, a car text
 * block with price, and a QR image with a caption near the bottom. Placeholders in double braces
 * stay as literal text here, and nothing in this file substitutes them.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.duantu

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
 * Key and category go only into the template data map, under "key" and "category"; neither is
 * passed to the constructor.
 */
private const val DUANTU_3_KEY = "duantu_3"
private const val DUANTU_3_CATEGORY = "poster"
/**
 * Used both as the first constructor argument and as the map's "name", so one edit changes both.
 * The preview page prints its own literal copy of the same text rather than this constant.
 */
private const val DUANTU_3_NAME = "短图"
/**
 * Side of the QR image in rpx. The white frame around it is this plus 12, which is 6 on each side,
 * so 140 gives a 152rpx box. The -76rpx centring offset further down is half of that 152 and is
 * written as a literal, so it must be changed by hand along with this value.
 */
private const val DUANTU_3_QR_SIZE = 140

/**
 * The positional 750 and 1639 repeat the PosterTemplateSize and the root css width and height, so
 * a resize must change all three. Rows use a 35rpx left margin and a 680rpx width, which leaves
 * 35rpx on the right of the 750rpx canvas. Each photo row holds two 330rpx images and a 15rpx gap,
 * 675rpx in all, and the rows fill imgList[0] to imgList[5]. The QR wrapper starts at 375rpx minus
 * 76, so the 152rpx box spans 299 to 451, centred, and ends at 1552rpx, above the 1560rpx caption.
 */
val DUANTU_3: PosterPresetTemplate = PosterPresetTemplate(
    DUANTU_3_NAME,
    2,
    750,
    1639,
    PosterPresetTemplateData(
        PosterTemplateSize(
            width = 750,
            height = 1639,
        ),
        mapOf(
            "key" to DUANTU_3_KEY,
            "category" to DUANTU_3_CATEGORY,
            "id" to 2,
            "name" to DUANTU_3_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to true,
            "poster" to posterDocument(
                css = posterCss(
                    "width" to "750rpx",
                    "height" to "1639rpx",
                    "background" to "#ffffff",
                ),
                views = listOf(
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "680rpx",
                            "paddingBottom" to "35rpx",
                            "marginLeft" to "35rpx",
                            "boxSizing" to "border-box",
                            "borderBottom" to "2rpx dashed #C4C4C4",
                            "marginTop" to "70rpx",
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
                                    "width" to "350rpx",
                                    "height" to "90rpx",
                                    "marginLeft" to "10rpx",
                                    "verticalAlign" to "top",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.nickname}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#333333",
                                            "fontSize" to "30rpx",
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                    posterNode(
                                        type = "text",
                                        text = "{{shop.uinfo.phone}}",
                                        css = posterCss(
                                            "width" to "350rpx",
                                            "lineClamp" to 1,
                                            "color" to "#333333",
                                            "fontSize" to "30rpx",
                                            "verticalAlign" to "top",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),

                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "35rpx",
                            "marginTop" to "30rpx",
                            "width" to "680rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginRight" to "15rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[1]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "35rpx",
                            "width" to "680rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[2]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginRight" to "15rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[3]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "35rpx",
                            "width" to "680rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[4]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginRight" to "15rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                            posterNode(
                                type = "image",
                                src = "{{imgList[5]}}",
                                css = posterCss(
                                    "width" to "330rpx",
                                    "height" to "250rpx",
                                    "marginTop" to "15rpx",
                                    "objectFit" to "cover",
                                    "objectPosition" to "50% 50%",
                                ),
                            ),
                        ),
                    ),

                    posterNode(
                        type = "view",
                        css = posterCss(
                            "marginLeft" to "35rpx",
                            "width" to "680rpx",
                            "paddingTop" to "30rpx",
                            "marginTop" to "30rpx",
                            "boxSizing" to "border-box",
                        ),
                        views = listOf(
                            posterNode(
                                type = "text",
                                text = "{{car.pinpai}}{{car.chexing}}",
                                css = posterCss(
                                    "lineClamp" to 1,
                                    "fontWeight" to "bold",
                                    "color" to "#333333",
                                    "fontSize" to "40rpx",
                                    "width" to "100%",
                                    "textAlign" to "left",
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to "100%",
                                    "marginBottom" to "10rpx",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.licenceDate}} / {{car.mileage}}",
                                        css = posterCss(
                                            "lineClamp" to 1,
                                            "color" to "#999",
                                            "fontSize" to "24rpx",
                                            "width" to "60%",
                                            "textAlign" to "left",
                                        ),
                                    ),
                                ),
                            ),
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "display" to "inline-block",
                                    "width" to "40%",
                                    "verticalAlign" to "bottom",
                                    "marginBottom" to "50rpx",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "text",
                                        text = "{{car.posterPriceShort}}",
                                        css = posterCss(
                                            "color" to "#C40000",
                                            "fontWeight" to "bold",
                                            "fontSize" to "50rpx",
                                            "lineHeight" to "50rpx",
                                            "verticalAlign" to "bottom",
                                            "display" to "inline-block",

                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "view",
                        css = posterCss(
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1400rpx",
                            "left" to "50%",
                            "marginLeft" to "-76rpx",
                        ),
                        views = listOf(
                            posterNode(
                                type = "view",
                                css = posterCss(
                                    "width" to (DUANTU_3_QR_SIZE + 12).toString() + "rpx",
                                    "height" to (DUANTU_3_QR_SIZE + 12).toString() + "rpx",
                                    "background" to "#FFFFFF",
                                ),
                                views = listOf(
                                    posterNode(
                                        type = "image",
                                        src = "{{qr.url}}",
                                        css = posterCss(
                                            "width" to DUANTU_3_QR_SIZE.toString() + "rpx",
                                            "height" to DUANTU_3_QR_SIZE.toString() + "rpx",
                                            "marginTop" to "6rpx",
                                            "marginLeft" to "6rpx",
                                        ),
                                    ),
                                ),
                            ),
                        ),
                    ),
                    posterNode(
                        type = "text",
                        text = "扫码查看车辆详情",
                        css = posterCss(
                            "color" to "#000000",
                            "fontSize" to "18rpx",
                            "textAlign" to "center",
                            "width" to "750rpx",
                            "position" to "fixed",
                            "top" to "1560rpx",
                        ),
                    ),
                ),
            ),
        ),
    ),
    true,
    false,
    true,
    false,
)

/**
 * Preview screen for the template. It does not draw the poster tree; it only centres a title and
 * the template's designWidth x designHeight on a white background. The params, onBack and
 * onNavigate arguments all have default values, so the page can be built with no arguments.
 */
@Composable
fun ShopShareCarPostersDuantuDuantu3Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Fills the whole screen so that contentAlignment can centre the column both vertically and
    // horizontally.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // Stacks the title above the size line, with both centred horizontally.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title is a literal copy of DUANTU_3_NAME, not the constant itself, so the two
            // must be kept in step by hand. Both font sizes pass through
            // getDisplayService().getFontSize before they become sp.
            Text(
                text = "短图",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp,
            )
            // Reads the dimensions from DUANTU_3 itself, so this line follows any change to the
            // template's design size without an edit here.
            Text(
                text = "${DUANTU_3.designWidth} x ${DUANTU_3.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp,
            )
        }
    }
}

/**
 * Builds the root of the poster tree. Unlike posterNode, it always writes both "css" and "views",
 * even when either one is empty, and mapOf keeps them in that order.
 */
private fun posterDocument(
    css: Map<String, Any>,
    views: List<Map<String, Any>>,
): Map<String, Any> {
    return mapOf(
        "css" to css,
        "views" to views,
    )
}

// Null fields and empty css/views are left out of the node.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any> = emptyMap(),
    views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
    // A LinkedHashMap keeps keys in insertion order, so every node lists type, src, text, css and
    // views in that order, whatever order the call site uses for its arguments.
    val node = linkedMapOf<String, Any>()
    // A call with no arguments at all returns an empty map.
    if (type != null) node["type"] = type
    // Sources here are placeholder strings such as {{imgList[0]}} or {{qr.url}}, and they are
    // stored unchanged.
    if (src != null) node["src"] = src
    // Text is stored exactly as passed, placeholders included. The car title joins two
    // placeholders with no separator, and the date line puts " / " between the licence date and
    // the mileage.
    if (text != null) node["text"] = text
    // Image and text leaves in DUANTU_3 pass no views, so their maps have no "views" key at all.
    // An absent key therefore stands for a node with no children.
    if (css.isNotEmpty()) node["css"] = css
    // Children are the maps returned by earlier posterNode calls, so the depth of the tree is set
    // only by how the calls nest. The QR image sits three levels below the root views list.
    if (views.isNotEmpty()) node["views"] = views
    // The LinkedHashMap is returned as it is, typed as the read-only Map interface.
    return node
}

/**
 * Spreads the pairs into a LinkedHashMap so that properties keep the order in which they are
 * written. If a key repeats, the later value wins but the key keeps its first position. A call
 * with no pairs gives an empty map, which posterNode then leaves out. Values may be strings or
 * numbers, as with lineClamp set to 1.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
