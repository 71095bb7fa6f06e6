package cn.valrorio.book.pages.book.customer.sold_records.sale

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * 可点击展示项行。
 */
@Composable
private fun SaleClickableRow(
    title: String,
    value: String,
    valueColorRes: Int,
    showArrow: Boolean,
    onClick: () -> Unit
) {
    // The wrapper lambda is rebuilt only when onClick changes.
    val onRowClick = remember(onClick) {
        {
            onClick()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onRowClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SaleRowTitle(title)
        // weight(1f) gives the value all width left after the title and trailing slot, and it
        // ellipsizes on one line instead of pushing the arrow out.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Blank or whitespace-only values show the grey "请选择" prompt, and valueColorRes is
            // ignored until a real value exists.
            val displayValue = value.ifBlank { "请选择" }
            val valueColor = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else valueColorRes)
            Text(
                text = displayValue,
                color = valueColor,
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
        }
        if (showArrow) {
            Icon(
                "\uEAC3",
                12f,
                colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        } else {
            // Keeps the same 15dp right edge as the arrow's end padding, so values line up with or
            // without an arrow.
            Spacer(modifier = Modifier.width(15.dp))
        }
    }
    // The divider is a sibling of the Row, so it appears beneath it only when the caller places
    // this row in a vertical layout.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * 可输入展示项行。
 */
@Composable
private fun SaleEditableRow(
    title: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    onDisabledClick: () -> Unit
) {
    val onDisabledRowClick = remember(onDisabledClick) {
        {
            onDisabledClick()
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(enabled = !enabled, onClick = onDisabledRowClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SaleRowTitle(title)
        Spacer(modifier = Modifier.weight(1f))
        val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
        val textStyle = TextStyle(
            color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_333333),
            fontSize = getDisplayService().getFontSize(19f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        // The 216dp width includes the 15dp end padding, leaving 201dp for text.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .width(216.dp)
                .padding(end = 15.dp),
            enabled = enabled,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            textStyle = textStyle,
            decorationBox = { innerTextField ->
                saleEditableRowDecoration(
                    value = value,
                    placeholder = placeholder,
                    inner = innerTextField
                )
            }
        )
    }
    HorizontalDivider(
        thickness = 0.5.dp,
        color = colorResource(R.color.color_DCDCDC)
    )
}

/**
 * 构建输入框装饰层
 * 在占位状态下显示淡色文本，否则交给内部输入控件绘制
 */
@Composable
private fun saleEditableRowDecoration(
    value: String,
    placeholder: String,
    inner: @Composable () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // isBlank is also true for whitespace-only text, so a value of spaces still shows the
        // placeholder, and the inner field is composed only once the value has a non-blank
        // character.
        if (value.isBlank()) {
            Text(
                text = placeholder,
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                softWrap = false
            )
        } else {
            inner()
        }
    }
}
