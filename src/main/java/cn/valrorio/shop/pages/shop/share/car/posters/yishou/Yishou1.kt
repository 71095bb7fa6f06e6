/*
 * Defines one preset poster template as nested maps, plus a Compose page that shows the template's
 * name and design size. The template's "poster" entry is a document map that posterDocument builds
 * from posterCss style maps and posterNode view maps. Text in double braces is kept as a literal
 * string inside those maps. The page reads only the name constant and the template object.
 */
package cn.valrorio.shop.pages.shop.share.car.posters.yishou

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
 * The 750 by 1333 size appears three times: as positional arguments, in PosterTemplateSize, and in
 * the root css width and height. The photo container uses left 50% with marginLeft -340rpx, so its
 * left edge is at 375 - 340 = 35rpx. Its 680rpx image then ends at 715rpx, leaving 35rpx on each
 * side of the 750rpx canvas. Each text node uses left 30rpx and width 690rpx, so it ends at 720rpx
 * with 30rpx margins.
 */
val YISHOU_1 = PosterPresetTemplate(
    YISHOU_1_NAME,
    0,
    750,
    1333,
    PosterPresetTemplateData(
        size = PosterTemplateSize(750, 1333),
        values = mapOf(
            "key" to YISHOU_1_KEY,
            "category" to YISHOU_1_CATEGORY,
            "id" to 0,
            "name" to YISHOU_1_NAME,
            "img" to "",
            "fuzzyIndex" to 0,
            "fuzzyQr" to "",
            "config" to false,
            "shoufu" to false,
            "poster" to posterDocument(
                css = posterCss("width" to "750rpx", "height" to "1333rpx", "background" to "#FFFFFF"),
                views = listOf(
                    posterNode(
                        css = posterCss(
                            "position" to "fixed",
                            "top" to "440rpx",
                            "left" to "50%",
                            "width" to "750rpx",
                            "marginLeft" to "-340rpx"
                        ),
                        views = listOf(
                            posterNode(
                                type = "image",
                                src = "{{imgList[0]}}",
                                css = posterCss("width" to "680rpx", "height" to "508rpx", "objectFit" to "cover", "objectPosition" to "50% 50%")
                            )
                        )
                    ),
                    posterNode(
                        type = "image",
                        src = "https://cdn.example/poster/puzzle/bg/bg64.png",
                        css = posterCss(
                            "width" to "750rpx",
                            "height" to "1333rpx",
                            "position" to "fixed",
                            "top" to "0",
                            "left" to "0"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.niankuan}}{{car.pinpai}}",
                        css = posterCss(
                            "color" to "#272727",
                            "fontSize" to "38rpx",
                            "textAlign" to "center",
                            "lineClamp" to 1,
                            "position" to "fixed",
                            "top" to "225rpx",
                            "left" to "30rpx",
                            "width" to "690rpx"
                        )
                    ),
                    posterNode(
                        type = "text",
                        text = "{{car.licenceDate}}路{{car.mileage}}",
                        css = posterCss(
                            "color" to "#272727",
                            "fontSize" to "38rpx",
                            "textAlign" to "center",
                            "lineClamp" to 1,
                            "position" to "fixed",
                            "top" to "1020rpx",
                            "left" to "30rpx",
                            "width" to "690rpx"
                        )
                    )
                )
            )
        )
    ),
    false,
    false,
    true,
    false
)

/**
 * The params, onBack and onNavigate parameters all have defaults, so the page can be called with
 * no arguments.
 */
@Composable
fun ShopShareCarPostersYishouYishou1Page(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Fills the whole space with a white background and centres its single child.
    Box(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Stacks the name above the size, both centred horizontally.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The font size is not a fixed sp value; it is whatever
            // getDisplayService().getFontSize returns for 16f.
            Text(
                text = YISHOU_1_NAME,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(16f).sp
            )
            // The dimensions come from the YISHOU_1 object's designWidth and designHeight, not
            // from the literals, so the label follows whatever values the template holds.
            Text(
                text = "${YISHOU_1.designWidth} x ${YISHOU_1.designHeight}",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(12f).sp
            )
        }
    }
}

/**
 * These constants are private and top-level, so YISHOU_1 above can reference them.
 */
private const val YISHOU_1_CATEGORY = "poster"
private const val YISHOU_1_KEY = "yishou_1"
/**
 * The same name is passed both as the template's first argument and as the "name" value.
 */
private const val YISHOU_1_NAME = "已售图"

/**
 * linkedMapOf keeps the pairs in the order given. If a key is repeated, the later pair overwrites
 * the earlier one. A call with no pairs gives an empty map, which posterNode then leaves out.
 */
private fun posterCss(vararg values: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*values)

// Builds a poster view node; unset fields are left out of the map.
private fun posterNode(
    type: String? = null,
    src: String? = null,
    text: String? = null,
    css: Map<String, Any?> = emptyMap(),
    views: List<Map<String, Any?>> = emptyList()
): Map<String, Any?> {
    // LinkedHashMap keeps the key order type, src, text, css, views, no matter which of them are
    // set.
    val map = LinkedHashMap<String, Any?>()
    type?.let { map.put("type", it) }
    src?.let { map.put("src", it) }
    text?.let { map.put("text", it) }
    // An empty css map or views list is also left out, so the photo container node carries only
    // css and views and has no type key.
    if (css.isNotEmpty()) map.put("css", css)
    if (views.isNotEmpty()) map.put("views", views)
    return map
}

/**
 * Unlike posterNode, this always includes both keys, even when the map or list is empty.
 */
private fun posterDocument(
    css: Map<String, Any?>,
    views: List<Map<String, Any?>>
): Map<String, Any?> = mapOf("css" to css, "views" to views)
