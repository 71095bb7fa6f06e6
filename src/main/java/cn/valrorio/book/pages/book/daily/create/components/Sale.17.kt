package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import kotlin.text.isBlank
import kotlin.text.take

/**
 * Defaults to true, so the field can take focus unless an ancestor provides false.
 */
internal val LocalSaleSystemInputFocusEnabled = compositionLocalOf { true }

@Composable
private fun SaleEditableBox(
    value: String,
    placeholder: String,
    enabled: Boolean,
    maxLength: Int,
    onValueChange: (String) -> Unit,
    onBlockedClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When false, focusProperties stops the field from gaining focus, so tapping it does not start
    // text editing.
    val systemInputFocusEnabled = LocalSaleSystemInputFocusEnabled.current
    val textStyle = TextStyle(
        color = colorResource(id = cn.valrorio.book.R.color.color_333333),
        fontSize = displayService.getFontSize(13f).sp,
        lineHeight = displayService.getFontSize(15f).sp
    )
    // Clicks are only handled while the field is disabled.
    val sharedModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 50.dp)
        .focusProperties { canFocus = systemInputFocusEnabled }
        .clickable(enabled = enabled.not(), onClick = { onBlockedClick() })

    // Input is cut to maxLength: pasting 12 characters with maxLength 10 keeps the first 10. A
    // maxLength of 0 always yields an empty string, and a negative one makes take throw.
    BasicTextField(
        value = value,
        onValueChange = { next -> onValueChange(next.take(maxLength)) },
        modifier = sharedModifier,
        enabled = enabled,
        textStyle = textStyle,
        decorationBox = { innerTextField ->
           Box(
              modifier = Modifier
                  .fillMaxWidth()
                  .heightIn(min = 50.dp)
                  .background(
                      color = colorResource(id = cn.valrorio.book.R.color.color_FFFFFF),
                      shape = RoundedCornerShape(4.dp)
                  )
                  .padding(10.dp),
              contentAlignment = Alignment.TopStart
           ) {
               // isBlank also counts whitespace-only values, so the placeholder stays visible
               // under spaces.
               if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(id = cn.valrorio.book.R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(13f).sp,
                        lineHeight = displayService.getFontSize(15f).sp
                    )
                }
                // Called after the placeholder so the text field is drawn above it in the Box.
                innerTextField()
            }
       }
    )
}
