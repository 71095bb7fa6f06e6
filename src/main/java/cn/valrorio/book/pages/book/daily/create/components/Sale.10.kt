package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R

// Detail panel for a sale record, with its person/date, account, approval and voucher sections.
@Composable
private fun SaleDetailPanel(
    bill: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    canEdit: Boolean,
    isAppring: Boolean,
    isApprer: Boolean,
    showApprovalButton: Boolean,
    showMask: Boolean,
    approvedRecord: CostRefundApprovalRecordItem?,
    booksetName: String,
    onBookkeeperClick: () -> Unit,
    onDateClick: () -> Unit,
    onPayTypeClick: () -> Unit,
    onVoucherFilesClick: () -> Unit,
    onApprovalToggle: () -> Unit,
    onApprovalRemarksChange: (String) -> Unit,
    onApprovalReplyChange: (String) -> Unit,
    onVoucherToggle: () -> Unit,
    onVoucherSubjectClick: (Boolean) -> Unit,
    showVoucherCursor: Boolean,
    onVoucherMoneyEditClick: () -> Unit,
    onBlockedClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        horizontalAlignment = Alignment.End,
    ) {
        // With the parent's Alignment.End, the 0.9 width leaves a 10% gap on the left and pushes
        // the card to the right edge.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .padding(top = 7.5.dp)
                .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp)),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                // This inner Box marks out the part that the dashed border and the mask stamp
                // cover. The decision and voucher areas below stay outside it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
                        .then(if (showMask) dailyDashedApprovalBorder(Modifier) else Modifier),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // When editing is not allowed, clicks go to onBlockedClick instead of
                        // being dropped, so the row still responds.
                        SalePersonDateRow(
                            detail = bill,
                            onBookkeeperClick = if (canEdit) onBookkeeperClick else onBlockedClick,
                            onDateClick = if (canEdit) onDateClick else onBlockedClick,
                        )
                        SaleAccountRow(
                            detail = bill,
                            payTypes = payTypes,
                            showBalance = showBalance,
                            onPayTypeClick = if (canEdit) onPayTypeClick else onBlockedClick,
                        )
                        // This row keeps its own handler whatever the value of canEdit.
                        SalePanelRow(
                            title = "发票或凭证文件",
                            onClick = onVoucherFilesClick,
                        ) {
                            SaleDetailPanelRowContent(bill)
                        }
                        if (showApprovalButton) {
                            // The switch shows as on only when the status matches this literal
                            // string exactly. Any other status, including one with different
                            // spacing, shows it as off.
                            SaleToggleRow(
                                iconRes = R.drawable.approval_icon,
                                title = "申请报销",
                                enabled = bill.approval.status == "待审批",
                                subtitle = bill.approval.flowName,
                                onClick = if (canEdit) onApprovalToggle else onBlockedClick,
                            )
                        }
                        SaleApprovalApplicantArea(
                            detail = bill,
                            canEdit = canEdit,
                            isAppring = isAppring,
                            isApprer = isApprer,
                            onApprovalRemarksChange = onApprovalRemarksChange,
                            onBlockedClick = onBlockedClick,
                        )
                    }
                    // Placed after the Column so it overlays the rows inside this Box. When the
                    // approval is a recheck, the second stamp drawable is used.
                    if (showMask) {
                        Image(
                            painter = painterResource(if (bill.approval.recheck) R.drawable.approval2 else R.drawable.approval),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .padding(top = 60.dp)
                                .size(80.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                SaleApprovalDecisionArea(
                    detail = bill,
                    canEdit = canEdit,
                    isApprer = isApprer,
                    approvedRecord = approvedRecord,
                    onApprovalReplyChange = onApprovalReplyChange,
                    onBlockedClick = onBlockedClick,
                )
                // A blank or whitespace-only money value hides the whole voucher section.
                if (bill.money.isNotBlank()) {
                    SaleVoucherSection(
                        detail = bill,
                        canEdit = canEdit,
                        booksetName = booksetName,
                        onVoucherToggle = onVoucherToggle,
                        onVoucherSubjectClick = onVoucherSubjectClick,
                        showVoucherCursor = showVoucherCursor,
                        onVoucherMoneyEditClick = onVoucherMoneyEditClick,
                        onBlockedClick = onBlockedClick,
                    )
                }
            }
            // The seal is drawn after the inner Column in the same Box, so it sits on top of the
            // rows. It only appears once a record is approved and the approval mask is hidden, so
            // the two stamps, both 60dp from the top, never overlap.
            if (approvedRecord != null && !showMask) {
                Image(
                    painter = painterResource(R.drawable.baoxiao_seal),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 60.dp)
                        .size(75.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
