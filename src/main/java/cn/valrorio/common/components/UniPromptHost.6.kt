package cn.valrorio.common.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

// Modal input field that shows a single-line placeholder while the value is empty.
@Composable
private fun UniModalInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    placeholderColor: Color,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The placeholder shows only while the value is empty and vanishes with the first
                // typed character.
                if (value.isEmpty()) {
                    // A long placeholder is cut to one line with an ellipsis instead of wrapping.
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(16.0F).sp,
                        lineHeight = getDisplayService().getFontSize(22.0F).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // innerTextField must be called on every pass, even while the placeholder shows,
                // or the field loses its cursor and cannot take input. Called last, it draws on
                // top of the placeholder.
                innerTextField()
            }
        },
    )
}

// Clickable, centered action label used in modal button rows.
@Composable
private fun UniModalActionText(
    text: String,
    color: Color,
    modifier: Modifier,
    buttonHeight: Float = 52.0F,
    fontWeight: FontWeight = FontWeight.Normal,
    onClick: () -> Unit,
) {
    // The fixed height comes before clickable, so the whole row height is tappable, not only the
    // text.
    Box(
        modifier = modifier
            .height(buttonHeight.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = color,
            fontSize = getDisplayService().getFontSize(16.0F).sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
        )
    }
}
