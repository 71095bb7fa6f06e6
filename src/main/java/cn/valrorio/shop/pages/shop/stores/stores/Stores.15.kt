package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R

// A labelled text field row with an optional required marker, an optional
// suffix, and a divider beneath it.
@Composable
private fun InputLine(
    label: String,
    value: String,
    placeholder: String,
    required: Boolean = false,
    suffix: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit
) {
    // SpaceBetween pushes the label group to the start and the field group to the end of the 50dp
    // row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp
            )
            if (required) {
                Text(
                    text = "*",
                    modifier = Modifier.padding(start = 3.dp),
                    color = Color(0xFFC40000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Width is fixed at 120dp and the text is end-aligned, so input hugs the suffix.
            // keyboardType only chooses the keyboard shown, and onChange receives every edit
            // unfiltered.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.width(120.dp),
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textAlign = TextAlign.End
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = keyboardType,
                    imeAction = ImeAction.Done
                ),
                singleLine = true,
                decorationBox = { innerTextField ->
                    if (value.isBlank()) {
                        // The placeholder shows while the value is empty or whitespace only. It is
                        // drawn before innerTextField, so the cursor and any typed spaces paint
                        // over it. It is end-aligned like the input so the two line up.
                        Text(
                            text = placeholder,
                            modifier = Modifier.fillMaxWidth(),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            )
            // A blank suffix, including the default "", adds nothing.
            if (suffix.isNotBlank()) {
                Text(
                    text = suffix,
                    modifier = Modifier.padding(start = 6.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
    // The divider is a sibling of the outer row rather than a child of it, so it sits beneath the
    // row only when the caller stacks its children vertically.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}
