package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * Shows the send-to-bookset toggle. Subject, amount and note rows appear only while
 * detail.voucher.send is true.
 */
@Composable
private fun SaleVoucherSection(
    detail: CostRefundDailyBillDetail,
    canEdit: Boolean,
    booksetName: String,
    onVoucherToggle: () -> Unit,
    onVoucherSubjectClick: (Boolean) -> Unit,
    showVoucherCursor: Boolean,
    onVoucherMoneyEditClick: () -> Unit,
    onBlockedClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_FFFFFF))
        // Without edit rights, tapping the toggle calls onBlockedClick and leaves the send flag
        // unchanged.
        SaleToggleRow(
            R.drawable.bookset_link,
            "发送到账套（会计专用）",
            detail.voucher.send,
            onClick = if (canEdit) onVoucherToggle else onBlockedClick
        )
        if (detail.voucher.send) {
            val fontSize = displayService.getFontSize(10f).sp
            val noteStyle = TextStyle(
                fontSize = fontSize,
                lineHeight = displayService.getFontSize(12f).sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
            // The status line height equals the font size, so it sits tighter than the note above
            // it, which uses a 12 line height.
            val statusStyle = noteStyle.copy(lineHeight = fontSize)
            // Keyed on onVoucherSubjectClick so the wrapper lambda keeps its identity across
            // recompositions until the callback changes. The 借方科目 row passes true and the 贷方科目 row
            // passes false.
            val jieClick = if (canEdit) remember(onVoucherSubjectClick) { { onVoucherSubjectClick(true) } } else onBlockedClick
            val daiClick = if (canEdit) remember(onVoucherSubjectClick) { { onVoucherSubjectClick(false) } } else onBlockedClick
            HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_FFFFFF))
            SaleSubjectRow("借方科目", detail.voucher.jieName, jieClick)
            SaleSubjectRow("贷方科目", detail.voucher.daiName, daiClick)
            // The amount stays editable only while vid is 0L. Any nonzero vid sends taps to
            // voucherMoneyBlocked instead.
            val voucherMoneyEditable = canEdit && detail.voucher.vid == 0L
            // Recorded vouchers can no longer be changed, so the money row only shows a hint
            val voucherMoneyBlocked = if (canEdit) {
                // Remembered without a key because the toast never changes. Users who cannot edit
                // get onBlockedClick instead of this hint.
                remember { { Uni.showToast("该凭证已被记录，无法修改") } }
            } else {
                onBlockedClick
            }
            SaleVoucherMoneyRow(
                detail.voucher.money,
                voucherMoneyEditable,
                showVoucherCursor,
                onVoucherMoneyEditClick,
                voucherMoneyBlocked
            )
            Text(
                text = "注：以上信息仅发送到账套 “待记凭证”中，会计需在“待记凭证”中做进一步处理。",
                modifier = Modifier.fillMaxWidth().padding(start = 40.dp, top = 5.dp, end = 15.dp),
                color = colorResource(R.color.color_C40000),
                textAlign = TextAlign.Start,
                style = noteStyle
            )
            val statusText = detail.voucherStatusText(booksetName)
            // A blank status hides the whole row, including its bottom padding.
            if (statusText.isNotBlank()) {
                Text(
                    text = statusText,
                    modifier = Modifier.fillMaxWidth().padding(start = 40.dp, top = 4.dp, end = 15.dp, bottom = 5.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    textAlign = TextAlign.Start,
                    style = statusStyle
                )
            }
        }
    }
}

@Composable
private fun SaleSubjectRow(title: String, value: String, onClick: () -> Unit) {
    SalePanelRow(title = title, onClick = onClick, height = 40.dp) {
        // The weighted spacer pushes the value and the icon to the end of the row.
        Spacer(Modifier.weight(1f))
        // A blank subject shows the grey placeholder 请选择.
        Text(
            text = value.ifBlank { "请选择" },
            modifier = Modifier.widthIn(max = 180.dp),
            color = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            icon = "\ueac3",
            size = 10f,
            tint = colorResource(R.color.color_000000),
            modifier = Modifier.padding(start = 8.dp, end = 15.dp)
        )
    }
}
