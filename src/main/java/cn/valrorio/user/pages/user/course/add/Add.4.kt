package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.user.R

@Composable
private fun CourseFormInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    height: Dp,
    singleLine: Boolean,
    backgroundColor: Color,
    textColor: Color,
    placeholderColor: Color,
    borderColor: Color,
    showBorder: Boolean,
    modifier: Modifier = Modifier
) {
    val shape: Shape = RoundedCornerShape(4.dp)
    // The 14f base goes through the display service. The placeholder makes the same call so both
    // stay the same size.
    val fontSize = getDisplayService().getFontSize(14f).sp
    val textStyle = TextStyle(
        color = textColor,
        fontSize = fontSize
    )
    // Clip comes before background so the fill follows the 4.dp corners. Padding comes last so the
    // text is inset inside the border.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (showBorder) {
                    Modifier.border(
                        width = 0.5.dp,
                        color = borderColor,
                        shape = shape
                    )
                } else {
                    // An empty Modifier leaves the chain unchanged when no border is wanted.
                    Modifier
                }
            )
            .padding(horizontal = 12.dp, vertical = if (singleLine) 0.dp else 8.dp),
        textStyle = textStyle,
        singleLine = singleLine,
        cursorBrush = SolidColor(Color(0xFFC40000)),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart
            ) {
                // Placeholder shown under the field while it is blank
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
                // The field is drawn after the placeholder so typed text and the cursor sit on top
                // of it. Leaving this call out leaves the field with no visible or editable text.
                innerTextField()
            }
        }
    )
}

@Composable
private fun CourseAddRow(
    text: String,
    inputBackground: Color,
    pressedBackground: Color,
    textColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This is remembered so pressed state survives recomposition. The same source is handed to
    // clickable so the press drives the background.
    val interactionSource = remember { MutableInteractionSource() }
    // The default ripple is turned off (indication = null), so this pressed state is the only
    // press feedback.
    val pressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(42.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (pressed) pressedBackground else inputBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so the text beside it carries the meaning.
        Image(
            painter = painterResource(id = R.drawable.add),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(14.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}
