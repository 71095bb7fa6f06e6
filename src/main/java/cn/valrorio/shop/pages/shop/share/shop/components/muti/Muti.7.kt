package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

/**
 * Line height is the scaled size of fontSize + 2, so 14f gives 16f before scaling. The input wraps
 * to at most two lines.
 */
@Composable
private fun MutiTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    modifier: Modifier = Modifier,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        maxLines = 2,
        textStyle = TextStyle(
            color = colorResource(textColorRes),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            lineHeight = getDisplayService().getFontSize(fontSize + 2f).sp
        ),
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                // Placeholder is shown only while the field holds no visible text
                if (value.isBlank()) {
                    // The placeholder uses the same scaled size and line height as the input, so
                    // its text sits where typed text will appear.
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(fontSize).sp,
                        lineHeight = getDisplayService().getFontSize(fontSize + 2f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The field content is drawn after the placeholder, so typed text and the cursor
                // paint over it in the same start-aligned box.
                inner()
            }
        }
    )
}

/**
 * With the default "-" hint, the space under the button is still kept, so groups with and without
 * hints stay the same height.
 */
@Composable
private fun MutiActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    buttonWidth: Dp? = null,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // Top arrangement keeps the button at the top of the column.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MutiActionButton(
            text = text,
            dp = buttonWidth,
            onClick = onClick,
            onLongClick = onLongClick
        )
        // A "-" hint keeps its space in the layout but is drawn invisible
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp
        )
    }
}
