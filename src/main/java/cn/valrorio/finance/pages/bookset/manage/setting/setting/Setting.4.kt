package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * Single-line labelled input whose text is owned by the caller. Edits reach onValueChange already
 * cut to maxLength characters, so pasted overflow is dropped rather than rejected. A maxLength of
 * 0 always yields "", and a negative one makes take throw.
 */
@Composable
private fun SettingInputRow(
    title: String,
    value: String,
    placeholder: String,
    maxLength: Int,
    topMargin: Dp = 0.dp,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit
) {
    // Top padding comes before background so the gap above stays uncoloured, while the start
    // padding comes after it so the 15dp inset is still filled white.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin)
            .height(52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .settingDivider(colorResource(id = R.color.color_F0F0F0))
            .padding(start = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingTitle(title)
        // weight(1f) gives the field all width left after the title.
        BasicTextField(
            value = value,
            onValueChange = { newValue ->
                // Input longer than maxLength is cut off
                onValueChange(newValue.take(maxLength))
            },
            modifier = Modifier
                .weight(1f)
                .height(52.dp)
                .padding(start = 15.dp,end = 15.dp),
            readOnly = false,
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(14F).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Keyed on the caller's value, so the placeholder disappears only once the new
                    // value is passed back in.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorResource(id = R.color.color_C4C4C4),
                            fontSize = displayService.getFontSize(14F).sp,
                            textAlign = TextAlign.End,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Must be called on every path, even when empty, or the field is neither drawn
                    // nor editable.
                    innerTextField()
                }
            },
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000))
        )
    }
}
