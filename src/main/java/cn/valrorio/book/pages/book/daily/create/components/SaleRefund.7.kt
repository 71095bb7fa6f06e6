package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * Builds the voucher block for the bookset. Only the toggle row shows until `detail.voucher.send`
 * is true. Every row is disabled once `detail.closed` is set.
 */
@Composable
private fun SaleRefundBooksetSection(
    detail: CostRefundDailyBillDetail,
    overviewAuth: Boolean,
    booksetName: String
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(id = R.color.color_FFFFFF)
        )

        // This row has an empty title and empty title content, so it holds only the toggle image
        // pushed to the end.
        SaleRefundPanelRow(
            title = "",
            overviewAuth = overviewAuth,
            disabled = detail.closed,
            extendBottom = false,
            titleContent = {}
        ) {
            Spacer(modifier = Modifier.weight(1f))
            // Toggle image reflects whether the voucher is sent to the bookset
            Image(
                painter = painterResource(id = if (detail.voucher.send) R.drawable.toggle2 else R.drawable.toggle1),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(38.dp, 23.dp)
            )
        }

        // The subject rows, the money row and both notes are left out entirely when the voucher is
        // not sent.
        if (detail.voucher.send) {
            SaleRefundSubjectRow("借方科目", detail.voucher.jieName, overviewAuth, detail.closed)
            SaleRefundSubjectRow("贷方科目", detail.voucher.daiName, overviewAuth, detail.closed)
            SaleRefundVoucherMoneyRow(detail, overviewAuth)

            Text(
                text = "注：以上信息仅发送到账套 “待记凭证”中，会计需在“待记凭证”中做进一步处理。",
                modifier = Modifier.padding(start = 40.dp, top = 5.dp, end = 15.dp),
                color = colorResource(id = R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(10f).sp
            )
            // A blank status adds no line, so the red note then ends the block without bottom
            // padding.
            val status = detail.voucherStatusText(booksetName)
            if (status.isNotBlank()) {
                Text(
                    text = status,
                    modifier = Modifier.padding(start = 40.dp, top = 4.dp, end = 15.dp, bottom = 5.dp),
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(10f).sp
                )
            }
        }
    }
}

@Composable
private fun SaleRefundSubjectRow(
    title: String,
    value: String,
    overviewAuth: Boolean,
    closed: Boolean
) {
    SaleRefundPanelRow(
        title = title,
        overviewAuth = overviewAuth,
        disabled = closed,
        horizontalPadding = 40.dp
    ) {
        // A blank or whitespace-only value shows the grey "请选择" placeholder. Any other value is
        // shown in black.
        val text = value.ifBlank { "请选择" }
        // The weight plus single-line ellipsis truncates long subject names so the trailing icon
        // keeps its place.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(id = if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            value = "\ueac3",
            fontSize = 10f,
            color = colorResource(id = R.color.color_000000),
            modifier = Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

@Composable
private fun SaleRefundVoucherMoneyRow(
    detail: CostRefundDailyBillDetail,
    overviewAuth: Boolean
) {
    SaleRefundPanelRow(
        title = "凭证金额",
        overviewAuth = overviewAuth,
        disabled = detail.closed,
        horizontalPadding = 40.dp
    ) {
        Spacer(modifier = Modifier.weight(1f))
        // The amount is shown through plain string interpolation, with no number formatting.
        Text(
            text = "${detail.voucher.money}",
            modifier = Modifier.padding(end = 15.dp)
        )
    }
}
