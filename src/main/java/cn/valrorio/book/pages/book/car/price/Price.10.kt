package cn.valrorio.book.pages.book.car.price

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

@Composable
private fun RemarksCard(
    value: String,
    placeholder: String,
    canEdit: Boolean,
    onValueTap: (() -> Boolean)? = null,
    onValueChange: (String) -> Unit,
    onReadonlyTap: () -> Unit
) {
    // Padding sits before clickable, so taps in the 15dp side margins and the 10dp bottom margin
    // reach neither callback. indication = null means a tap shows no ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
                // Editable cards forward the tap; read-only cards report it separately.
                if (canEdit) {
                    // With no onValueTap, a tap on an editable card does nothing, and the returned
                    // Boolean is not used here.
                    onValueTap?.invoke()
                } else {
                    onReadonlyTap()
                }
            }
    ) {
        // The field is always composed so a read-only card still shows its value; canEdit only
        // turns off editing.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 45.dp)
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
            enabled = canEdit,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13.0f).sp,
                lineHeight = getDisplayService().getFontSize(19.0f).sp
            ),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Placeholder shown underneath while the value is blank
                    if (value.isBlank()) {
                        // Same font size and line height as the field's textStyle, so the
                        // placeholder lines up with typed text.
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13.0f).sp,
                            lineHeight = getDisplayService().getFontSize(19.0f).sp
                        )
                    }
                    // Drawn after the placeholder so the typed text and cursor sit on top of it in
                    // the Box.
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun SectionGap() {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(7.5.dp)
            .background(colorResource(id = R.color.color_F0F0F0))
    )
}
