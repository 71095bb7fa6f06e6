package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * Line height is fontSize plus 6 before scaling, so 14 gives getFontSize(14) and getFontSize(20).
 */
@Composable
private fun LinkTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    minLines: Int = 1,
    maxLines: Int,
    contentAlignment: Alignment = Alignment.TopStart,
    modifier: Modifier = Modifier,
) {
    val contentTextColor = colorResource(id = textColorRes)
    val hintTextColor = colorResource(id = R.color.color_A9A9A9)
    BasicTextField(
        modifier = modifier,
        value = value,
        onValueChange = onValueChange,
        textStyle = TextStyle(
            color = contentTextColor,
            fontSize = displayService.getFontSize(fontSize).sp,
            lineHeight = displayService.getFontSize(6f + fontSize).sp,
        ),
        maxLines = maxLines,
        minLines = minLines,
        cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = contentAlignment) {
                // Placeholder is shown only while the input is blank
                if (value.isBlank()) {
                    // The placeholder uses the same font size and line height as the input so both
                    // line up; it stays on one line and ends in an ellipsis.
                    Text(
                        text = placeholder,
                        color = hintTextColor,
                        fontSize = displayService.getFontSize(fontSize).sp,
                        lineHeight = displayService.getFontSize(fontSize + 6f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // innerTextField must be called on every recomposition, even while the placeholder
                // shows; it is drawn last so the cursor and typed text sit above the placeholder.
                innerTextField()
            }
        }
    )
}
