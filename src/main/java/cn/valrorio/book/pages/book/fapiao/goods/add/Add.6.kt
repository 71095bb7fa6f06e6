package cn.valrorio.book.pages.book.fapiao.goods.add

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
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
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * One 50dp row that edits the goods field named by key. The row holds no text state, so typed text
 * appears only after the caller applies onChange to goods.
 */
@Composable
private fun GoodsInputRow(
    label: String,
    key: String,
    placeholder: String,
    required: Boolean,
    goods: GoodsAddInfo,
    onChange: (key: String, value: String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RequiredTitle(label = label, required = required)

        // Reads from and reports to the same key, so every row can share one onChange handler.
        BasicTextField(
            value = goods.fieldText(key),
            onValueChange = { onChange(key, it) },
            modifier = Modifier
                .weight(weight = 1f)
                .padding(start = 15.dp, end = 15.dp),
            textStyle = TextStyle(
                color = colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End,
                lineHeight = displayService.getFontSize(17f).sp,
            ),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Done,
                keyboardType = keyboardType,
            ),
            cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
            decorationBox = {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The placeholder takes the place of the inner text field while the value is
                    // empty, so the two are never drawn together.
                    if (goods.fieldText(key).isEmpty()) {
                        Text(
                            text = placeholder,
                            fontSize = displayService.getFontSize(15f).sp,
                            color = colorResource(id = R.color.color_999999)
                        )
                    } else {
                        it()
                    }
                }
            }
        )
    }
    // This is emitted after the Row, so the caller's layout places it as a separate item below the
    // row.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(id = R.color.color_DCDCDC),
    )
}

@Composable
private fun RequiredTitle(
    label: String,
    required: Boolean,
    height: Dp = 50.dp,
) {
    // The default height matches GoodsInputRow's 50dp, which keeps the title vertically centred
    // with the field.
    Row(
        modifier = Modifier.height(height = height),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long labels are cut to one ellipsized line rather than wrapping and growing the row.
        Text(
            modifier = Modifier.padding(start = 15.dp),
            text = label,
            fontSize = displayService.getFontSize(14f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            color = colorResource(id = R.color.color_000000),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (required) {
            // Drawn only for required fields, 2dp higher than the label's vertical centre.
            Text(
                modifier = Modifier
                    .padding(start = 7.5.dp)
                    .offset(y = (-2).dp),
                text = "*",
                fontSize = displayService.getFontSize(20f).sp,
                lineHeight = displayService.getFontSize(22f).sp,
                color = colorResource(id = R.color.color_C40000),
            )
        }
    }
}
