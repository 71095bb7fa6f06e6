package cn.valrorio.book.pages.book.attendance.location.location

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// Search bar at the top of the location page; every IME action submits the
// search and dismisses the keyboard.
@Composable
private fun SearchLocationBar(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    val focusManager = LocalFocusManager.current
    // The controller can be null, hence the safe call when hiding.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Shared by all six IME action handlers, so the keyboard submits and closes the same way
    // whichever action key it reports, even though only Search is requested.
    fun submitAndDismissKeyboard() {
        // The search runs before the keyboard closes and focus clears.
        onSearch()
        // 关闭键盘
        keyboardController?.hide()
        // force = true clears focus even if a focused node would refuse to give it up. Without
        // this the field would stay focused after submitting.
        focusManager.clearFocus(true)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 35dp high inside the 45dp row, leaving 5dp above and below. The decoration box draws
        // only the bare field, so there is no placeholder.
        BasicTextField(
            value = keyword,
            onValueChange = onKeywordChange,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .height(35.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(horizontal = 10.dp),
            textStyle = TextStyle(
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.Center
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onDone = {
                    submitAndDismissKeyboard()
                },
                onGo = {
                    submitAndDismissKeyboard()
                },
                onNext = {
                    submitAndDismissKeyboard()
                },
                onPrevious = {
                    submitAndDismissKeyboard()
                },
                onSearch = {
                    submitAndDismissKeyboard()
                },
                onSend = {
                    submitAndDismissKeyboard()
                }
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                innerTextField()
            }
        )
    }
}
