/*
 * Works out one scale factor so that a name and a date fit on a single line in the width left over
 * after a fixed-width part. It measures both strings unwrapped at their full sizes, subtracts the
 * reserved widths, and divides the available width by the width needed. The text itself is not
 * drawn here; the factor is passed to the caller's content.
 */
package cn.valrorio.book.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 通用：在给定可用空间内为 “人名 + 日期” 自动计算缩放比例 scale。
 * 不直接渲染文本，交由调用处在 content 内使用该 scale。
 *
 * 设计要点：
 * 1. 可用宽度 = 最大宽度 - fixedWidth - 系统字体放大时的额外预留 - 6dp 间距。
 * 2. 先尝试以原字号放入，容不下再按可用宽度反推 scale；prioritizeDate 时只按日期宽度计算。
 */
@Composable
fun AutoScalePersonDateLayout(
    name: String,
    dateText: String,
  nameFontSize: Float,
  dateFontSize: Float,
  fixedWidth: Dp,
  modifier: Modifier = Modifier,
  nameFontWeight: FontWeight = FontWeight.Bold,
  dateFontWeight: FontWeight = FontWeight.Bold,
  prioritizeDate: Boolean = false,
  content: @Composable (scale: Float) -> Unit
) {
  val textMeasurer = rememberTextMeasurer()
  val density = LocalDensity.current
  BoxWithConstraints(modifier = modifier) {
    val availableDp = maxWidth
    // The keys include maxWidth and density.fontScale, so the scale is recomputed when the width
    // or the system font size changes.
    val scale = remember(availableDp, name, dateText, nameFontSize, dateFontSize, fixedWidth, nameFontWeight, dateFontWeight, prioritizeDate, density.fontScale) {
      val nameLayout = textMeasurer.measure(name, style = TextStyle(fontSize = nameFontSize.sp, fontWeight = nameFontWeight), softWrap = false, maxLines = 1)
      val dateLayout = textMeasurer.measure(dateText, style = TextStyle(fontSize = dateFontSize.sp, fontWeight = dateFontWeight), softWrap = false, maxLines = 1)
      val namePx = nameLayout.size.width.toFloat()
      var datePx = dateLayout.size.width.toFloat()
      // 系统字体放大时额外预留宽度
      val extraDp = 28.dp * (density.fontScale - 1f).coerceAtLeast(0f)
      val availPx = density.run { (maxWidth - fixedWidth - extraDp - 6.dp).toPx() }.coerceAtLeast(0f)
      // Unless prioritizeDate is set, datePx from here on holds the combined width of the name and
      // the date.
      if (!prioritizeDate) datePx += namePx
      // For example, 150px available for 200px needed gives 0.75. A zero width keeps 1, and zero
      // available width floors the scale at 0.01.
      if (datePx <= 0f || availPx >= datePx) 1f else (availPx / datePx).coerceIn(0.01f, 1f)
    }
    content(scale)
  }
}
