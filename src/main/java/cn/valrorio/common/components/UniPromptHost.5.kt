package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

/**
 * Text field for a modal prompt. With autoGrow it wraps across up to 6 lines and grows in height;
 * otherwise it stays a fixed-height single line.
 */
@Composable
private fun UniModalInput(
  value: String,
  onValueChange: (String) -> Unit,
  placeholder: String,
  keyboardType: KeyboardType,
  autoGrow: Boolean,
  autoFocus: Boolean,
  inputBg: Color,
  borderColor: Color,
  textColor: Color,
  placeholderColor: Color
) {
  // Kept across recompositions so the effect below focuses the same requester that is attached to
  // the field.
  val focusRequester = remember { FocusRequester() }
  val keyboardController = LocalSoftwareKeyboardController.current

  // Request focus and show keyboard after a short delay so the layout is in place.
  // requestFocus() may throw when the focus system isn't ready; a failure counts as not focused.
  LaunchedEffect(autoFocus) {
    // The effect is keyed on autoFocus, so switching it from false to true runs the focus request
    // again.
    if (!autoFocus) return@LaunchedEffect
    delay(100)
    val focused = runCatching {
      focusRequester.requestFocus()
    }.getOrDefault(false)
    // The keyboard is shown only when focus was actually gained.
    if (focused) keyboardController?.show()
  }

  // The 18dp outer padding comes before the height bounds, so it sits outside the coloured box.
  // The 10dp inner padding counts inside those bounds.
  BasicTextField(
    value = value,
    onValueChange = onValueChange,
    modifier = Modifier
      .fillMaxWidth()
      .focusRequester(focusRequester)
      .padding(horizontal = 20.dp, vertical = 18.dp)
      .then(
        if (autoGrow) {
          // The bounds include 20dp of vertical inner padding, leaving 22–118dp for text.
          Modifier.heightIn(min = 42.dp, max = 138.dp)
        } else {
          Modifier.height(42.dp)
        }
      )
      .background(inputBg, RoundedCornerShape(8.dp))
      .padding(horizontal = 12.dp, vertical = 10.dp),
    textStyle = TextStyle(
      color = textColor,
      fontSize = getDisplayService().getFontSize(16f).sp,
      lineHeight = getDisplayService().getFontSize(22f).sp
    ),
    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    singleLine = !autoGrow,
    maxLines = if (autoGrow) 6 else 1,
    decorationBox = { innerTextField ->
      Box(contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn only while the value is empty, in the same box as the text.
        if (value.isEmpty()) {
          Text(
            placeholder,
            color = placeholderColor,
            fontSize = getDisplayService().getFontSize(15f).sp
          )
        }
        // Drawn after the placeholder so typed text and the cursor sit on top.
        innerTextField()
      }
    }
  )
}
