package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

internal fun saleMoneyInputChanged(
    onChange: (String) -> Unit,
    input: String
) {
    // Cap the raw input at 11 characters before sanitizing it.
    val boundedInput = input.take(11)
    val nextValue = sanitizeSaleMoneyText(boundedInput)
    // The check runs on the capped raw text, not the sanitized value. The sanitized value is still
    // passed to onChange, so the toast does not block the update.
    if (hasSaleMoneyPrecisionOverflow(boundedInput)) {
        Uni.showToast("最多精确到小数点后2位数")
    }
    onChange(nextValue)
}

@Composable
private fun saleMoneyInputContent(
    value: String,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        if (value.isBlank()) {
            Text(
                text = "请输入",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        // The content is drawn after the placeholder, so it sits on top of it.
        content()
    }
}

@Composable
private fun RowScope.SaleMoneyTextBox(
    value: String,
    prefix: String,
    isRefund: Boolean,
    valueColor: Int,
    showCursor: Boolean
) {
    val boxShape = RoundedCornerShape(3.dp)
    Row(
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .height(28.dp)
            .weight(1f)
            .background(colorResource(R.color.color_FFFFFF), boxShape)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), boxShape)
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val displayText = saleMoneyDisplayText(value, prefix)
        val textColor = saleMoneyTextColor(value, isRefund, valueColor)
        val fontSize = getDisplayService().getFontSize(
            if (value.isBlank()) 14f else 15f
        ).sp
        val fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold
        // The weight lets long values ellipsize on one line instead of pushing the cursor out of
        // the row.
        Text(
            text = displayText,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The cursor always keeps its 2dp width and is only made transparent when hidden, so the
        // text does not shift when showCursor toggles.
        Box(
            modifier = Modifier
                .padding(start = 3.dp)
                .width(2.dp)
                .height(16.dp)
                .background(if (showCursor) colorResource(valueColor) else Color.Transparent)
        )
    }
}

private fun saleMoneyDisplayText(
    value: String,
    prefix: String
): String {
    // The prefix appears only with a value, never on the placeholder.
    if (value.isBlank()) {
        return "请输入"
    }
    return "$prefix$value"
}

@Composable
private fun saleMoneyTextColor(value: String, isRefund: Boolean, valueColor: Int): Color {
    // Order matters: a blank value always gets the placeholder grey, even for refunds, and
    // isRefund overrides valueColor.
    return when {
        value.isBlank() -> colorResource(R.color.color_8B8B8B)
        isRefund -> colorResource(R.color.color_606060)
        else -> colorResource(valueColor)
    }
}
