package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService

// Shows the paid, refunded and unpaid amounts of a line item, skipping blank ones.
@Composable
private fun ComplexLinePaymentRows(
    item: StatStatisticsLineItem,
    paidTitle: String,
    unpaidTitle: String,
    grayColor: Color
) {
    // Values that are empty or only whitespace skip the row. Other values are shown as given, with
    // 元 appended.
    if (item.paid.trim().isNotEmpty()) {
        ComplexAuditValueRow(
            label = paidTitle,
            value = item.paid + "元",
            color = grayColor,
            labelWidth = 68.dp,
            valueWidth = 22.dp
        )
    }

    // The refund label is fixed here, while the paid and unpaid labels come from the caller.
    if (item.refund.trim().isNotEmpty()) {
        ComplexAuditValueRow(
            label = "已退款",
            value = item.refund + "元",
            color = grayColor,
            labelWidth = 68.dp,
            valueWidth = 22.dp
        )
    }

    if (item.unpaid.trim().isNotEmpty()) {
        ComplexAuditValueRow(
            label = unpaidTitle,
            value = item.unpaid + "元",
            color = grayColor,
            labelWidth = 68.dp,
            valueWidth = 22.dp
        )
    }
}

@Composable
private fun ComplexSectionTitle(
    text: String,
    blackColor: Color,
    dashedColor: Color
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = text,
            color = blackColor,
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(start = 10.dp)
        )

        // The weighted dashed line is measured after the title and takes whatever width is left. A
        // title long enough to fill the row leaves the line no room, and the title is cut to one
        // line with an ellipsis.
        ComplexDashedHorizontalLine(
            color = dashedColor,
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)
        )
    }
}

@Composable
private fun ComplexNoDataText(
    text: String,
    grayColor: Color
) {
    // The fixed 120dp height keeps the empty-state block the same size, with the text centred both
    // ways.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(120.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = text,
            color = grayColor,
            fontSize = displayService.getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun ComplexRightTitleText(
    text: String,
    color: Color
) {
    // Filling the width lets TextAlign.End push the text to the right edge.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        color = color,
        fontSize = displayService.getFontSize(11f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
