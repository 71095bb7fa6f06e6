package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

@Composable
private fun SaleRefundMainRow(
    title: String,
    value: String,
    valueColorRes: Int,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    // The whole row is clickable but never edits anything. It only passes overviewAuth and closed
    // to showReadonlyTip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { showReadonlyTip(overviewAuth, closed) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 113dp width includes the 15dp start padding, so titles line up across both row
        // kinds.
        Text(
            modifier = Modifier
                .width(113.dp)
                .padding(start = 15.dp),
            text = title,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold
        )
        // The weight lets the value take whatever width the title and icon leave. With one line
        // and an ellipsis, a long value cannot push the trailing icon off screen.
        Text(
            modifier = Modifier.weight(1f),
            text = value,
            color = colorResource(valueColorRes),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            modifier = Modifier.padding(start = 8.dp, end = 15.dp),
            text = "\ueac3",
            color = colorResource(R.color.color_000000),
            size = 12f
        )
    }
    // The divider is emitted beside the Row, not inside it, so the caller's layout puts it below
    // each row.
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}

@Composable
private fun SaleRefundMoneyRow(
    money: String,
    overviewAuth: Boolean,
    closed: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable { showReadonlyTip(overviewAuth, closed) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier
                .width(113.dp)
                .padding(start = 15.dp),
            text = "收入金额",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold
        )
        // The spacer absorbs the free width, so the fixed 150dp amount sits flush against the
        // unit.
        Spacer(Modifier.weight(1f))
        Text(
            modifier = Modifier.width(150.dp),
            text = money,
            color = colorResource(if (money.isBlank()) R.color.color_8B8B8B else R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Text(
            modifier = Modifier.padding(start = 8.dp, end = 15.dp),
            text = "元",
            color = colorResource(R.color.color_C40000),
            fontSize = getDisplayService().getFontSize(17.0f).sp,
            fontWeight = FontWeight.Bold
        )
    }
    HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
}
