package cn.valrorio.finance.pages.bookset.assistcheck.components.create_department

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// Form row with a label on the left and a right-aligned single-line text field,
// followed by a divider. Input is cut to maxLength; onBlur runs when the field loses focus.
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    onBlur: (() -> Unit)? = null,
    onValueChange: (String) -> Unit
) {
    // Holds the last focus state seen, across recompositions, starting unfocused.
    val focusState = remember {
        mutableStateOf(false)
    }
    val textColor = colorResource(id = R.color.color_454545)
    val hintTextColor = colorResource(id = R.color.color_A9A9A9)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        val textStyle = TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End
        )
        val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        // Edits are cut before they reach the caller, so a 25-character paste with maxLength 20
        // keeps the first 20. The remembered lambdas are rebuilt when their keys change, so they
        // never hold on to a stale maxLength, onValueChange or onBlur.
        BasicTextField(
            value = value,
            onValueChange = remember(maxLength, onValueChange) {
                { text ->
                    onValueChange(text.take(maxLength))
                }
            },
            singleLine = true,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            modifier = Modifier
                .weight(1f)
                .height(45.dp)
                .padding(start = 16.dp)
                .onFocusChanged(
                    remember(onBlur) {
                        { focusState2: FocusState ->
                            if (focusState.value != focusState2.isFocused) {
                                // Only a real change of focus gets past the check above. The first
                                // callback reports "unfocused" while the stored value is already
                                // false, so onBlur does not run when the field first appears.
                                focusState.value = focusState2.isFocused
                                if (!focusState2.isFocused) {
                                    // This runs only on a focused-to-unfocused change, once for
                                    // each time the user leaves the field.
                                    onBlur?.invoke()
                                }
                            }
                        }
                    }
                ),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Whitespace-only input also counts as blank, so the placeholder still shows
                    // for it. It is drawn underneath the field, and both are aligned to the end.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = hintTextColor,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    innerTextField()
                }
            }
        )
    }

    // This sits outside the Row, so the row's 15dp horizontal padding does not inset it.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC)
    )
}
