/*
 * Draws glyphs from the bundled icon font as plain Text. The caller passes a glyph code string and
 * a size in sp, and the shared font family renders it.
 */
package cn.valrorio.common.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R

/**
 * 项目内 `iconfont` 字体，字形通过 [IconSymbol] 中的字码传入即可。
 */
val iconFontFamily = FontFamily(
    Font(R.font.iconfont)
)

/**
 * 未指定颜色时使用 `R.color.color_333333`。
 */
@Composable
fun Icon(
    symbol: String = IconSymbol.ArrowLeft,
    iconSize: Float = 14f,
    iconColor: Color = Color.Unspecified,
    fontWeight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier
) {
    // Color.Unspecified is the default, so any call without an explicit color gets the resource
    // color, and any real color overrides it.
    val tint = if (iconColor == Color.Unspecified) colorResource(R.color.color_333333) else iconColor
    Text(
        text = symbol,
        modifier = modifier,
        color = tint,
        fontSize = iconSize.sp,
        fontWeight = fontWeight,
        fontFamily = iconFontFamily
    )
}
