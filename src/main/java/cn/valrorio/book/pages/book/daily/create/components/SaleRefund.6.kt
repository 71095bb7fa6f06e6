package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

/**
 * Must be called inside a Row, because the inner Row takes weight(1f) from RowScope and fills the
 * space the caller leaves.
 */
@Composable
private fun RowScope.saleRefundAccountRowContent(
    detail: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean
) {
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blank or whitespace-only payType falls back to a fixed label, so the cell is never
        // empty.
        val accountText = detail.payType.takeIf { it.isNotBlank() } ?: "其他"
        // With weight(1f) and one ellipsized line, a long account name shrinks so the balance and
        // icon keep their full width.
        Text(
            text = accountText,
            modifier = Modifier.weight(1f),
            color = colorResource(cn.valrorio.book.R.color.color_333333),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            softWrap = false,
        )
        val balanceText = balanceText(detail, payTypes, showBalance)
        // A blank balance drops both the text and its 4dp start gap.
        if (balanceText.isNotBlank()) {
            Text(
                balanceText,
                modifier = Modifier.padding(start = 4.dp),
                color = colorResource(cn.valrorio.book.R.color.color_606060),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
        }
        // The 15dp end padding matches the other rows' trailing elements, so their right edges
        // line up.
        Icon(
            "\ueac3",
            10f,
            colorResource(cn.valrorio.book.R.color.color_000000),
            null,
            Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

@Composable
private fun SaleRefundVoucherFilesRow(
    detail: CostRefundDailyBillDetail,
    showed: Boolean,
    onClick: () -> Unit
) {
    SaleRefundPanelRow(
        title = "发票或凭证文件",
        showed = showed,
        closed = detail.closed,
        onClick = onClick
    ) {
        // Zero files shows an upload prompt; otherwise the count, e.g. 3 files gives "3个文件".
        val text = if (detail.voucher.files.isEmpty()) "上传文件" else "${detail.voucher.files.size}个文件"
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = colorResource(cn.valrorio.book.R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Icon(
            "\ueac3",
            10f,
            colorResource(cn.valrorio.book.R.color.color_000000),
            null,
            Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}

@Composable
private fun SaleRefundApprovalToggleRow(
    detail: CostRefundDailyBillDetail,
    showed: Boolean
) {
    SaleRefundPanelRow(
        title = "",
        showed = showed,
        closed = detail.closed,
        divider = false,
        content = {
        }
    ) {
        // A blank flowName gets a weighted Spacer instead, so the image stays pinned to the right
        // edge.
        if (detail.approval.flowName.isNotBlank()) {
            Text(
                "(${detail.approval.flowName.trim()})",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 5.dp),
                color = colorResource(cn.valrorio.book.R.color.color_C4C4C4),
                fontSize = getDisplayService().getFontSize(12f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        } else {
            Spacer(Modifier.weight(1f))
        }
        // The status must equal "待审批" exactly; any other value, including empty, shows toggle1.
        Image(
            painterResource(if (detail.approval.status == "待审批") cn.valrorio.book.R.drawable.toggle2 else cn.valrorio.book.R.drawable.toggle1),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 15.dp)
                .size(38.dp, 23.dp)
        )
    }
}
