package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

// Voucher cell: shows the attachment count, or an upload prompt when there are no files.
@Composable
fun RowScope.SaleVoucherContent(detail: CostRefundDailyBillDetail) {
    // An empty file list shows the upload prompt; otherwise the count is shown, e.g. three files
    // give "3个文件".
    val text = if (detail.voucher.files.isEmpty()) "上传文件" else "${detail.voucher.files.size}个文件"
    // weight(1f) takes the row's leftover width, so the end-aligned text sits against the icon.
    Text(
        fontSize = displayService.getFontSize(15f).sp,
        modifier = Modifier.weight(1f),
        text = text,
        color = colorResource(id = R.color.color_000000),
        textAlign = TextAlign.End,
        fontWeight = FontWeight.Bold,
    )
    // Icon size stays fixed at 10f, unlike the text, which is scaled through displayService.
    Icon(
        icon = "\ueac3",
        fontSize = 10f,
        color = colorResource(id = R.color.color_000000),
        modifier = Modifier.padding(start = 8.dp, end = 15.dp)
    )
}
