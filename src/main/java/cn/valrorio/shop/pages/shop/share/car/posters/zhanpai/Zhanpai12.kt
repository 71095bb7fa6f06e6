/*
 * Builds one fixed poster template as a tree of plain maps and shows a small preview page for it.
 * Each node is a map of type, src, text, css and views, made by posterNode and posterCss, with
 * sizes in rpx on a 750 by 1060 canvas. Each private builder returns one absolutely positioned
 * block, and ZHANPAI_12 puts them into a single views list. Text and image sources hold {{...}}
 * placeholders for car, configs, shop user and qr data, and nothing in this file fills them in.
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
 * The name constant feeds both the template's first argument and the "name" entry of the data map,
 * so the two stay equal.
 */
private const val ZHANPAI_12_KEY = "zhanpai_12"
private const val ZHANPAI_12_CATEGORY = "pricetag"
private const val ZHANPAI_12_NAME = "价签展牌"
/**
 * One icon source is shared by all twelve config cells; a cell hides its icon through data, not by
 * changing this source.
 */
private const val ZHANPAI_12_CHECK_ICON = "https://download.poster-assets.example/poster/puzzle/bg/toggle.png"

/**
 * As a top-level val, this runs every builder below once when the file's properties are
 * initialized. The background image comes first in views and is the only node given a zIndex (0);
 * every other block places itself with fixed top/left offsets.
 */
val ZHANPAI_12 = PosterPresetTemplate(
  ZHANPAI_12_NAME,
  11,
  750,
  1060,
  PosterPresetTemplateData(
    PosterTemplateSize(750, 1060),
    mapOf(
      "key" to ZHANPAI_12_KEY,
      "category" to ZHANPAI_12_CATEGORY,
      "id" to 11,
      "name" to ZHANPAI_12_NAME,
      "img" to "",
      "fuzzyIndex" to 0,
      "fuzzyQr" to "",
      "config" to true,
      "shoufu" to false,
      "poster" to posterDocument(
        css = posterCss("width" to "750rpx", "height" to "1060rpx"),
        views = listOf(
          posterNode(
            type = "image",
            src = "https://download.poster-assets.example/poster/puzzle/bg/bg040.png",
            css = posterCss(
              "position" to "fixed",
              "top" to "0",
              "left" to "0",
              "width" to "750rpx",
              "height" to "1060rpx",
              "zIndex" to 0,
              "background" to "#FFFFFF",
            ),
          ),
          zhanpai12CarHeader(),
          zhanpai12PriceBlock(),
          posterNode(
            type = "text",
            text = "※ 车辆配置简介",
            css = posterCss(
              "left" to "65rpx",
              "top" to "780rpx",
              "lineClamp" to 1,
              "width" to "630rpx",
              "color" to "#000000",
              "fontWeight" to "bold",
              "fontSize" to "20rpx",
              "marginBottom" to "8rpx",
            ),
          ),
          posterNode(
            type = "view",
            css = posterCss(
              "position" to "fixed",
              "left" to "65rpx",
              "top" to "810rpx",
            ),
            views = listOf(
              zhanpai12ConfigRow(listOf(0, 1, 2)),
              zhanpai12ConfigRow(listOf(3, 4, 5)),
              zhanpai12ConfigRow(listOf(6, 7, 8)),
              zhanpai12ConfigRow(listOf(9, 10, 11)),
            ),
          ),
          zhanpai12UserBlock(),
          zhanpai12QrBlock(),
          zhanpai12QrTip(),
        ),
      ),
    ),
  ),
  false,
  true,
  true,
  false,
)

/**
 * Renders only a centered label with the template name and "designWidth x designHeight" read from
 * ZHANPAI_12; both font sizes go through displayService.getFontSize before becoming sp.
 */
@Composable
fun ShopShareCarPostersZhanpaiZhanpai12Page(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }) {
  Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.Center) {
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
      Text(ZHANPAI_12_NAME, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp)
      Text("${ZHANPAI_12.designWidth} x ${ZHANPAI_12.designHeight}", color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(12f).sp)
    }
  }
}

/**
 * The header sits at top 180rpx, left 30rpx, and its children add another 30rpx left margin, so
 * the text starts at 60rpx. The brand line is the largest (55rpx, single line), then the model,
 * then one line that joins the licence date, gearbox and mileage placeholders with three spaces
 * between them.
 */
private fun zhanpai12CarHeader(): Map<String, Any> {
  return posterNode(
    type = "view",
    css = posterCss(
      "position" to "fixed",
      "width" to "100%",
      "left" to "30rpx",
      "top" to "180rpx",
    ),
    views = listOf(
      posterNode(
        type = "text",
        text = "{{car.pinpai}}",
        css = posterCss(
          "lineClamp" to 1,
          "width" to "650rpx",
          "fontSize" to "55rpx",
          "lineHeight" to "80rpx",
          "color" to "#C40000",
          "fontWeight" to "bold",
          "marginTop" to "30rpx",
          "marginLeft" to "30rpx",
        ),
      ),
      posterNode(
        type = "text",
        text = "{{car.chexing}}",
        css = posterCss(
          "width" to "620rpx",
          "fontSize" to "32rpx",
          "color" to "#C40000",
          "fontWeight" to "bold",
          "lineClamp" to 1,
          "marginLeft" to "30rpx",
        ),
      ),
      posterNode(
        type = "view",
        css = posterCss("width" to "100%"),
        views = listOf(
          posterNode(
            type = "view",
            css = posterCss(
              "display" to "inline-block",
              "marginLeft" to "30rpx",
              "width" to "620rpx",
            ),
            views = listOf(
              posterNode(
                type = "text",
                text = "{{car.licenceDateNoSuffix}}上牌   {{car.gearbox}}   {{car.mileage}}",
                css = posterCss(
                  "lineClamp" to 1,
                  "width" to "620rpx",
                  "color" to "#000000",
                  "fontSize" to "28rpx",
                ),
              ),
            ),
          ),
        ),
      ),
    ),
  )
}

/**
 * The price spans the full width at top 500rpx and is centered through textAlign. The 50rpx right
 * margin counts in the centered inline width, so the number sits about 25rpx left of the true
 * center.
 */
private fun zhanpai12PriceBlock(): Map<String, Any> {
  return posterNode(
    type = "view",
    css = posterCss(
      "width" to "100%",
      "position" to "fixed",
      "top" to "500rpx",
    ),
    views = listOf(
      posterNode(
        type = "view",
        css = posterCss(
          "textAlign" to "center",
        ),
        views = listOf(
          posterNode(
            type = "text",
            text = "{{car.price}}",
            css = posterCss(
              "display" to "inline-block",
              "fontSize" to "150rpx",
              "lineHeight" to "152rpx",
              "color" to "#C40000",
              "fontWeight" to "bold",
              "marginRight" to "50rpx",
              "verticalAlign" to "bottom",
            ),
          ),
        ),
      ),
    ),
  )
}

/**
 * One row wraps its cells in an inline-block view at a fixed 24rpx height. Three cells of 155rpx
 * make 465rpx per row. The four rows cover indexes 0 to 11, and starting at 810rpx they end at 810
 * + 4 × 24 = 906rpx, just above the user block at 920rpx.
 */
private fun zhanpai12ConfigRow(indexes: List<Int>): Map<String, Any> {
  return posterNode(
    type = "view",
    css = posterCss(
      "height" to "24rpx",
      "boxSizing" to "border-box",
    ),
    views = listOf(
      posterNode(
        type = "view",
        css = posterCss("display" to "inline-block"),
        views = indexes.map { zhanpai12ConfigCell(it) },
      ),
    ),
  )
}

/**
 * The index is written into the placeholder paths, so index 4 yields "{{configs[4].name}}" and
 * "{{configs[4].iconDisplay}}". The icon's display value therefore comes from the data entry. Icon
 * 16rpx, gap 6rpx and text 130rpx add up to 152rpx inside the 155rpx cell.
 */
private fun zhanpai12ConfigCell(index: Int): Map<String, Any> {
  return posterNode(
    type = "view",
    css = posterCss(
      "width" to "155rpx",
      "height" to "24rpx",
      "boxSizing" to "border-box",
      "display" to "inline-block",
      "verticalAlign" to "top",
    ),
    views = listOf(
      posterNode(
        type = "image",
        src = ZHANPAI_12_CHECK_ICON,
        css = posterCss(
          "boxSizing" to "border-box",
          "display" to "{{configs[$index].iconDisplay}}",
          "width" to "16rpx",
          "height" to "16rpx",
          "marginTop" to "4rpx",
          "verticalAlign" to "top",
        ),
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
          "height" to "20rpx",
        ),
      ),
    ),
  )
}

/**
 * The avatar is a 68rpx circle (radius 50%, cover, centered). Beside it, past a 20rpx gap, is a
 * 500rpx inline-block column with the nickname above the phone. The inner wrapper view gets no
 * css, so posterNode emits only its type and views.
 */
private fun zhanpai12UserBlock(): Map<String, Any> {
  return posterNode(
    type = "view",
    css = posterCss(
      "width" to "100%",
      "position" to "fixed",
      "left" to "65rpx",
      "top" to "920rpx",
      "verticalAlign" to "top",
    ),
    views = listOf(
      posterNode(
        type = "image",
        src = "{{shop.uinfo.portraitUrl}}",
        css = posterCss(
          "width" to "68rpx",
          "height" to "68rpx",
          "borderRadius" to "50%",
          "objectFit" to "cover",
          "objectPosition" to "50% 50%",
          "verticalAlign" to "top",
        ),
      ),
      posterNode(
        type = "view",
        css = posterCss(
          "display" to "inline-block",
          "width" to "500rpx",
          "marginLeft" to "20rpx",
          "verticalAlign" to "top",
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
                  "width" to "100%",
                  "color" to "#000000",
                  "fontSize" to "28rpx",
                  "fontWeight" to "bold",
                  "verticalAlign" to "top",
                ),
              ),
              posterNode(
                type = "text",
                text = "{{shop.uinfo.phone}}",
                css = posterCss(
                  "lineClamp" to 1,
                  "width" to "100%",
                  "color" to "#000000",
                  "fontSize" to "22rpx",
                  "lineHeight" to "24rpx",
                  "verticalAlign" to "top",
                ),
              ),
            ),
          ),
        ),
      ),
    ),
  )
}

/**
 * No type is passed, so this node's map holds only css and views. The 150rpx QR image at top
 * 790rpx, left 540rpx ends at 690rpx across and 940rpx down, which leaves room for the tip text
 * placed at 950rpx.
 */
private fun zhanpai12QrBlock(): Map<String, Any> {
  return posterNode(
    css = posterCss(
      "width" to "750rpx",
      "position" to "fixed",
      "top" to "790rpx",
      "left" to "540rpx",
    ),
    views = listOf(
      posterNode(
        type = "image",
        src = "{{qr.url}}",
        css = posterCss(
          "width" to "150rpx",
          "height" to "150rpx",
        ),
      ),
    ),
  )
}

/**
 * The tip is right-aligned inside a 750rpx-wide box with right 64rpx. This lines its end up near
 * the QR image's right edge at 690rpx (750 − 64 = 686).
 */
private fun zhanpai12QrTip(): Map<String, Any> {
  return posterNode(
    type = "text",
    text = "扫码查看车辆详情",
    css = posterCss(
      "color" to "#000000",
      "fontSize" to "18rpx",
      "textAlign" to "right",
      "width" to "750rpx",
      "position" to "fixed",
      "top" to "950rpx",
      "right" to "64rpx",
    ),
  )
}

/**
 * The root holds only the canvas css and the top-level views. Unlike posterNode, it keeps both
 * keys even when they are empty.
 */
private fun posterDocument(css: Map<String, Any>, views: List<Map<String, Any>>): Map<String, Any> {
  return mapOf("css" to css, "views" to views)
}

// Builds a poster node; null fields and empty css/views are left out of the map.
private fun posterNode(
  type: String? = null,
  src: String? = null,
  text: String? = null,
  css: Map<String, Any> = emptyMap(),
  views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> {
  // LinkedHashMap fixes the key order to type, src, text, css, views, whichever of them are
  // present.
  val map = LinkedHashMap<String, Any>()
  if (type != null) {
    map["type"] = type
  }
  if (src != null) {
    map["src"] = src
  }
  if (text != null) {
    map["text"] = text
  }
  // Empty css is dropped rather than written as an empty map, so a node built without styles has
  // no "css" key at all.
  if (css.isNotEmpty()) {
    map["css"] = css
  }
  // Leaf text and image nodes get no "views" key. Only containers with children carry one.
  if (views.isNotEmpty()) {
    map["views"] = views
  }
  return map
}

// Keeps the declared order of the style entries.
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> {
  // With linkedMapOf, if a key is given twice, the later value replaces the earlier one but keeps
  // the earlier one's position.
  return linkedMapOf(*values)
}
