/*
 * Defines the "video_2" poster preset as nested maps and adds a Compose page that shows the
 * preset's type label and size. VIDEO_2 is built once, at top-level initialization, by calling the
 * private node builders. Each builder returns a map made by posterNode, and posterCss supplies the
 * style maps. Placeholders such as {{imgList[0]}} or {{car.pinpai}} stay in the data as plain
 * strings, and nothing in this file fills them in. Layers stack by zIndex: the background at 0,
 * the car photo at 1 and the text blocks at 2.
 */
package cn.valrorio.shop.pages.shop.share.car.videos.video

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
 * This one label is both the heading shown on the page and the first argument of the template, so
 * changing it changes both.
 */
private const val VIDEO_2_TYPE = "视频"
/**
 * The key and name constants hold the same text but feed separate "key" and "name" entries, so
 * either can change without touching the other.
 */
private const val VIDEO_2_KEY = "video_2"

private const val VIDEO_2_NAME = "video_2"

/**
 * The page reads no input. It shows the type label and the width and height fields of VIDEO_2,
 * with each font size passed through displayService.getFontSize before it becomes sp.
 */
@Composable
fun ShopShareCarVideosVideoVideo2Page(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  Box(
    modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(VIDEO_2_TYPE, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp)
      Text(
        "${VIDEO_2.designWidth} x ${VIDEO_2.designHeight}",
        color = colorResource(R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(12f).sp,
      )
    }
  }
}

/** 视频海报预设模板（750 x 1500）。 */
val VIDEO_2: PosterPresetTemplate = PosterPresetTemplate(
  VIDEO_2_TYPE,
  2,
  750,
  1500,
  PosterPresetTemplateData(
    PosterTemplateSize(750, 1500),
    mapOf(
      "key" to VIDEO_2_KEY,
      "id" to 2,
      "name" to VIDEO_2_NAME,
      "img" to "",
      "fuzzyIndex" to 0,
      "fuzzyQr" to "",
      "config" to false,
      "shoufu" to false,
      "poster" to posterDocument(
        css = posterCss(
          "width" to "750rpx",
          "height" to "1500rpx",
          "background" to "#272727",
        ),
        views = listOf(
          video2Background(),
          video2CarImage(),
          video2CarInfoBlock(),
          video2ShopBlock(),
          video2QrBlock(),
        ),
      ),
    ),
  ),
)

/**
 * Covers the whole 750 x 1500 canvas at the lowest layer.
 */
private fun video2Background(): Map<String, Any> = posterNode(
  type = "image",
  src = "https://download.assets.example/poster/puzzle/bg/bg047.png",
  css = posterCss(
    "width" to "750rpx",
    "height" to "1500rpx",
    "position" to "fixed",
    "top" to "0rpx",
    "zIndex" to 0,
  ),
)

/**
 * Shows the first entry of imgList in a band from top 469 to 1030 (469 + 561). "cover" crops the
 * photo to fill that band.
 */
private fun video2CarImage(): Map<String, Any> = posterNode(
  type = "image",
  src = "{{imgList[0]}}",
  css = posterCss(
    "width" to "750rpx",
    "height" to "561rpx",
    "position" to "fixed",
    "top" to "469rpx",
    "objectFit" to "cover",
    "objectPosition" to "50% 50%",
    "zIndex" to 1,
  ),
)

/**
 * Starts at top 290, 179rpx above the photo band, and stacks three single-line texts: brand,
 * model, then date and mileage.
 */
private fun video2CarInfoBlock(): Map<String, Any> = posterNode(
  type = "view",
  css = posterCss(
    "width" to "680rpx",
    "position" to "fixed",
    "left" to "35rpx",
    "top" to "290rpx",
    "zIndex" to 2,
  ),
  views = listOf(
    video2Text("{{car.pinpai}}", "45rpx"),
    video2Text("{{car.chexing}}", "24rpx"),
    video2Text("{{car.licenceDate}} | {{car.mileage}}", "24rpx"),
  ),
)

/**
 * Sits at top 1170, below the photo band that ends at 1030. Avatar 90, plus margin 20, plus text
 * column 300 makes 410, which fits inside the 450 width.
 */
private fun video2ShopBlock(): Map<String, Any> = posterNode(
  type = "view",
  css = posterCss(
    "width" to "450rpx",
    "position" to "fixed",
    "left" to "35rpx",
    "top" to "1170rpx",
    "zIndex" to 2,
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
        "border" to "4rpx solid #FFFFFF",
        "objectFit" to "cover",
        "objectPosition" to "50% 50%",
        "verticalAlign" to "top",
      ),
    ),
    posterNode(
      type = "view",
      css = posterCss(
        "display" to "inline-block",
        "width" to "300rpx",
        "marginLeft" to "20rpx",
        "verticalAlign" to "top",
      ),
      views = listOf(
        video2Text("{{shop.uinfo.nickname}}", "30rpx"),
        video2Text("{{shop.uinfo.phone}}", "30rpx"),
      ),
    ),
  ),
)

/**
 * Anchored to the bottom-right corner. The inner image is 154, which is the box's 174 minus twice
 * the 10rpx padding.
 */
private fun video2QrBlock(): Map<String, Any> = posterNode(
  type = "view",
  css = posterCss(
    "width" to "174rpx",
    "position" to "fixed",
    "right" to "35rpx",
    "bottom" to "110rpx",
    "textAlign" to "right",
    "zIndex" to 2,
  ),
  views = listOf(
    posterNode(
      type = "view",
      css = posterCss(
        "width" to "174rpx",
        "height" to "174rpx",
        "padding" to "10rpx",
        "background" to "#FFFFFF",
      ),
      views = listOf(
        posterNode(
          type = "image",
          src = "{{qr.url}}",
          css = posterCss(
            "width" to "154rpx",
            "height" to "154rpx",
          ),
        ),
      ),
    ),
    video2QrText("截图识别二维码", "14rpx"),
    video2QrText("查看车辆详情"),
  ),
)

/**
 * All car and shop texts share this style: white, one per line, and clamped to a single line.
 */
private fun video2Text(text: String, fontSize: String): Map<String, Any> = posterNode(
  type = "text",
  text = text,
  css = posterCss(
    "display" to "block",
    "fontSize" to fontSize,
    "color" to "#FFFFFF",
    "lineClamp" to 1,
  ),
)

/**
 * "marginTop" is added only when given. The first caption gets a 14rpx gap, and the second has no
 * such key at all, since the map cannot hold null.
 */
private fun video2QrText(text: String, marginTop: String? = null): Map<String, Any> = posterNode(
  type = "text",
  text = text,
  css = buildMap {
    put("width", "170rpx")
    put("fontSize", "20rpx")
    put("color", "#FFA500")
    put("textAlign", "right")
    put("lineClamp", 1)
    if (marginTop != null) {
      put("marginTop", marginTop)
    }
  },
)

/**
 * Root of the poster: the canvas style plus the ordered list of layers.
 */
private fun posterDocument(
  css: Map<String, Any>,
  views: List<Map<String, Any>>,
): Map<String, Any> = mapOf(
  "css" to css,
  "views" to views,
)

/**
 * Null arguments and empty css or views are left out. For example, video2Background yields only
 * type, src and css, and leaf nodes carry no "views" key.
 */
private fun posterNode(
  type: String? = null,
  src: String? = null,
  text: String? = null,
  css: Map<String, Any> = emptyMap(),
  views: List<Map<String, Any>> = emptyList(),
): Map<String, Any> = buildMap {
  type?.let { put("type", it) }
  src?.let { put("src", it) }
  text?.let { put("text", it) }
  if (css.isNotEmpty()) { put("css", css) }
  if (views.isNotEmpty()) { put("views", views) }
}

/**
 * linkedMapOf keeps the style keys in the order written. If a key repeats, the later pair wins.
 */
private fun posterCss(vararg values: Pair<String, Any>): Map<String, Any> = linkedMapOf(*values)
