/*
 * Renders a custom price tag from a loosely typed navigation parameter map. The page takes the
 * first non-blank template among several keys, unwrapping a nested "poster" object where one is
 * found, and coerces the size, fallback URL, value-map and flag parameters into typed values. The
 * component swaps non-positive sizes for defaults, builds a CSS payload and its derived CSS data
 * (both remembered), and draws them inside the shared template font provider.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource

import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.PosterPresetTemplateData

import java.util.Locale

import org.json.JSONObject

/**
 * Returns "" for null, unsupported types and blank input; a PosterPresetTemplateData is resolved
 * by recursing on its "poster" value.
 */
private fun asPricetagCustomTemplateJson(value: Any?): String {
  val templateSource = when (value) {
    null -> ""
    is PosterPresetTemplateData -> asPricetagCustomTemplateJson(value.values["poster"])
    is JSONObject -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is String -> value.trim()
    else -> ""
  }
  if (templateSource.isBlank()) return ""
  // 若模板外层包裹了 poster 字段，则取出其中的内容
  return runCatching {
    // If the source is not valid JSON, runCatching hands back the source unchanged.
    val nested = JSONObject(templateSource).opt("poster")
    when {
      // A nested poster object is used only when it has a "views" array; otherwise the whole outer
      // document is kept.
      nested is JSONObject && nested.optJSONArray("views") != null -> nested.toString()
      nested is Map<*, *> -> JSONObject(nested).toString()
      // A string poster is resolved recursively; if that gives "", the outer source is used.
      nested is String -> asPricetagCustomTemplateJson(nested).ifBlank { templateSource }
      else -> templateSource
    }
  }.getOrElse { templateSource }
}

/**
 * Keeps insertion order. Values go through asPricetagCustomString, so nested objects and arrays
 * become "". Blank keys are skipped only for Map input.
 */
private fun asPricetagCustomValueMap(value: Any?): Map<String, String> {
  if (value is Map<*, *>) {
    val map = LinkedHashMap<String, String>()
    value.entries.forEach { entry ->
      val key = entry.key?.toString().orEmpty()
      if (key.isBlank()) {
        return@forEach
      }
      map[key] = asPricetagCustomString(entry.value)
    }
    return map
  }
  if (value is JSONObject) {
    val map = LinkedHashMap<String, String>()
    value.keys().asSequence().forEach { key ->
      map[key] = asPricetagCustomString(value.opt(key))
    }
    return map
  }
  return emptyMap()
}

private fun asPricetagCustomString(value: Any?): String {
  // JSONObject.NULL is the JSON null marker, so it is treated like Kotlin null.
  if (value == null || value == JSONObject.NULL) return ""
  if (value is String) return value
  if (value is Number || value is Boolean) return value.toString()
  return ""
}

private fun asPricetagCustomInt(value: Any?, defaultValue: Int = 0): Int {
  if (value is Number) return value.toInt()
  // Parses through Double so "12.7" truncates to 12; unparsable text gives defaultValue.
  if (value is String) return value.toDoubleOrNull()?.toInt() ?: defaultValue
  return defaultValue
}

private fun asPricetagCustomBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
  if (value is Boolean) return value
  if (value is Number) return value.toInt() != 0
  if (value is String) {
    // Unrecognised strings give false rather than defaultValue, and numbers are truncated first,
    // so 0.5 is false.
    return when (value.trim().lowercase(Locale.ROOT)) {
      "1", "true", "yes", "y", "是" -> true
      else -> false
    }
  }
  return defaultValue
}

/**
 * 自定义价签页面：从导航参数中解析模板及渲染参数并渲染价签。
 */
@Composable
fun ShopShareCarComponentsPricetagCustomPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  // Fallback order is templateJson, then templateDoc, then templateData; recomputed only when
  // params changes.
  val templateJson = remember(params) {
    asPricetagCustomTemplateJson(params["templateJson"])
      .ifBlank { asPricetagCustomTemplateJson(params["templateDoc"]) }
      .ifBlank { asPricetagCustomTemplateJson(params["templateData"]) }
  }
  Box(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF))) {
    PricetagCustomTemplateComponent(
      templateJson = templateJson,
      renderWidthPx = asPricetagCustomInt(params["renderWidthPx"], DEFAULT_RENDER_WIDTH),
      renderHeightPx = asPricetagCustomInt(params["renderHeightPx"], DEFAULT_RENDER_HEIGHT),
      designWidth = asPricetagCustomInt(params["designWidth"], DEFAULT_DESIGN_WIDTH),
      designHeight = asPricetagCustomInt(params["designHeight"], DEFAULT_DESIGN_HEIGHT),
      fallbackImageUrl = asPricetagCustomString(params["fallbackImageUrl"]),
      valueMap = asPricetagCustomValueMap(params["valueMap"]),
      hideToggleIcon = asPricetagCustomBoolean(params["hideToggleIcon"])
    )
  }
}

/**
 * [自定义价签] 价签渲染组件
 */
@Composable
fun PricetagCustomTemplateComponent(
  /** [自定义价签] 模板 JSON 数据 */
  templateJson: String = "",
  /** [自定义价签] 渲染宽度（px） */
  renderWidthPx: Int = DEFAULT_RENDER_WIDTH,
  /** [自定义价签] 渲染高度（px） */
  renderHeightPx: Int = DEFAULT_RENDER_HEIGHT,
  /** [自定义价签] 设计稿宽度（px） */
  designWidth: Int = DEFAULT_DESIGN_WIDTH,
  /** [自定义价签] 设计稿高度（px） */
  designHeight: Int = DEFAULT_DESIGN_HEIGHT,
  /** [自定义价签] 降级图片地址 */
  fallbackImageUrl: String = "",
  /** [自定义价签] 模板变量映射 */
  valueMap: Map<String, String> = emptyMap(),
  /** [自定义价签] 是否隐藏切换图标 */
  hideToggleIcon: Boolean = false,
  modifier: Modifier = Modifier
) {
  // A zero or negative size falls back to its default, e.g. renderWidthPx = 0 renders at 220.
  val safeWidthPx = if (renderWidthPx <= 0) DEFAULT_RENDER_WIDTH else renderWidthPx
  val safeHeightPx = if (renderHeightPx <= 0) DEFAULT_RENDER_HEIGHT else renderHeightPx
  val safeDesignWidth = if (designWidth <= 0) DEFAULT_DESIGN_WIDTH else designWidth
  val safeDesignHeight = if (designHeight <= 0) DEFAULT_DESIGN_HEIGHT else designHeight

  // Render sizes are not keys because they go straight to the renderer; only design inputs rebuild
  // the payload.
  val cssPayload = remember(
    templateJson,
    safeDesignWidth,
    safeDesignHeight,
    fallbackImageUrl,
    valueMap,
    hideToggleIcon
  ) {
    BuildTemplateCssPayload(
      templateJson = templateJson,
      designWidth = safeDesignWidth,
      designHeight = safeDesignHeight,
      fallbackImageUrl = fallbackImageUrl,
      valueMap = valueMap,
      hideToggleIcon = hideToggleIcon
    )
  }
  // CSS data is rebuilt only when the cssPayload key changes.
  val cssData = remember(cssPayload) {
    buildTemplateCssData(cssPayload)
  }

  ProvideShareTemplateFont {
    SharePosterTemplateRenderComponent(
      cssData = cssData,
      renderWidthPx = safeWidthPx.toFloat(),
      renderHeightPx = safeHeightPx.toFloat(),
      modifier = modifier
    )
  }
}

/**
 * Both default pairs have a 1:2 width-to-height ratio (220x440 and 750x1500).
 */
private const val DEFAULT_RENDER_WIDTH = 220
private const val DEFAULT_RENDER_HEIGHT = 440

private const val DEFAULT_DESIGN_WIDTH = 750
private const val DEFAULT_DESIGN_HEIGHT = 1500
