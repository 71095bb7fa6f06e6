package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// A single labelled form row: a label on the left and an editable text field
// on the right, with a placeholder shown while the field is empty.
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    cardBg: Color,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onValueChange: (String) -> Unit,
) {
    // The fixed 50dp height fits because the field is single-line.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label, field text and placeholder all use the same scaled 15f size, so they line up.
        Text(
            text = label,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        // weight(1f) gives the field whatever width the label leaves, so the label is never
        // squeezed. The focus requester is attached only when one is given.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp)
                .then(
                    if (focusRequester != null) Modifier.focusRequester(focusRequester)
                    else Modifier
                ),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // This checks the value passed in, not the field's own state. The placeholder
                    // hides only if the caller feeds onValueChange results back into value.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The editable text is drawn after the placeholder, so it sits on top. It must
                    // be called exactly once, or the field is neither shown nor editable.
                    innerTextField()
                }
            }
        )
    }
}
