package cn.valrorio.book.pages.book.car.notepad.notepad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

// Accent red, used for the text cursor.
private val NotepadRed = Color(0xFFC40000)

/**
 * Multi-line text field with a placeholder. Text sizes pass through displayService.getFontSize.
 */
@Composable
private fun NotepadTextArea(
    value: String,
    enabled: Boolean,
    primaryText: Color,
    placeholderText: Color,
    background: Color,
    borderColor: Color,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The 150.dp floor from heightIn comes before height in the chain, so it also bounds this
    // computed height. The area never gets shorter than 150.dp.
    val areaHeight = calculateTextAreaHeight(value).dp
    BasicTextField(
        value = value,
        // Edits are dropped while the area is disabled.
        onValueChange = { next ->
            if (enabled) {
                onValueChange(next)
            }
        },
        enabled = enabled,
        singleLine = false,
        minLines = 1,
        maxLines = Int.MAX_VALUE,
        textStyle = TextStyle(
            color = primaryText,
            fontSize = displayService.getFontSize(14F).sp,
            lineHeight = displayService.getFontSize(19F).sp
        ),
        cursorBrush = SolidColor(NotepadRed),
        modifier = modifier
            .fillMaxWidth(0.92F)
            .heightIn(min = 150.dp)
            .height(areaHeight)
            .background(background, RoundedCornerShape(3.dp))
            .padding(horizontal = 7.dp, vertical = 7.dp),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // isBlank also counts whitespace-only text, so the placeholder stays visible until
                // a non-space character is typed.
                if (value.isBlank()) {
                    Text(
                        text = "\u8bf7\u586b\u5199\u5185\u5bb9",
                        color = placeholderText,
                        fontSize = displayService.getFontSize(14F).sp
                    )
                }
                // innerTextField must be invoked or the editable text never renders. It is called
                // after the placeholder, so typed text draws over it.
                innerTextField()
            }
        }
    )
}
