/*
 * Draws a thin full-width horizontal line inside a padded row; colours left as Color.Unspecified
 * fall back to resource colours for line and background.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R

/**
 * 水平分隔线
 * @param paddingLeft 左边距
 * @param paddingRight 右边距
 * @param dividerHeight 分隔线高度
 * @param dividerColor 分隔线颜色
 * @param bgColor 背景颜色
 */
@Composable
fun DividerLine(
    paddingLeft: Dp = 0.dp,
    paddingRight: Dp = 0.dp,
    dividerHeight: Dp = 0.5.dp,
    dividerColor: Color = Color.Unspecified,
    bgColor: Color = Color.Unspecified,
) {
    // Color.Unspecified means not given, so an explicitly unspecified colour can't be passed
    // through; colorResource is read only on the fallback branch.
    val finalDividerColor = if (dividerColor != Color.Unspecified) {
        dividerColor
    } else {
        colorResource(R.color.color_F0F0F0)
    }

    val finalBgColor = if (bgColor != Color.Unspecified) {
        bgColor
    } else {
        colorResource(R.color.color_FFFFFF)
    }

    // Background comes before padding, so it fills the full width while padding insets only the
    // line: paddingLeft 16.dp leaves a 16.dp background strip left of it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(finalBgColor)
            .padding(start = paddingLeft, end = paddingRight),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Thickness sets line height, 0.5.dp by default.
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            thickness = dividerHeight,
            color = finalDividerColor
        )
    }
}
