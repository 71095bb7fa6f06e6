package cn.valrorio.valrorio.pages.login

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row holding an icon and a digits-only text field, with optional trailing
// content and a one-time focus effect.
@Composable
private fun LoginInputRow(
    @DrawableRes iconRes: Int,
    placeholder: String,
    value: String,
    maxLength: Int,
    fontSize: Float,
    textColor: Color,
    placeholderColor: Color,
    imeAction: ImeAction,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    rightContent: @Composable (() -> Unit)? = null,
    onValueChange: (String) -> Unit,
    onFocusInput: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(0.86f).height(50.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = Color.Unspecified
        )
        // weight(1f) gives the field whatever width the icon and trailing content leave.
        val fieldModifier = Modifier.weight(1f).padding(start = 15.dp).let {
            if (focusRequester != null) it.focusRequester(focusRequester) else it
        }
        // Non-digits are dropped before the length cap, so a pasted "12a345" with maxLength 4
        // becomes "1234" rather than "12a3" trimmed afterwards.
        BasicTextField(
            value = value, 
            onValueChange = { onValueChange(it.filter { char -> char.isDigit() }.take(maxLength)) },
            modifier = fieldModifier,
            enabled = enabled,
            textStyle = TextStyle(color = textColor, fontSize = fontSize.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction),
            cursorBrush = SolidColor(Color(0xFFC40000)),
            singleLine = true
        ) { innerTextField ->
            Box {
                // The placeholder shows only while the value is empty, and sits in the same Box
                // under the input.
                if (value.isEmpty()) {
                    Text(placeholder, color = placeholderColor)
                }
                // The field only draws and takes input if innerTextField is called here.
                innerTextField()
            }
        }
        rightContent?.invoke()
    }
    // Keyed on Unit, this runs once when the row enters composition, not on each recomposition; it
    // runs again only if the row leaves and re-enters.
    LaunchedEffect(Unit) { onFocusInput() }
}
