package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.models.BillSaleSubItem

/**
 * Shows one sale sub-item as a card. Every callback receives index so the caller can tell which
 * item fired it. The defaults are no-ops, except onPayDatePick, which returns false.
 */
@Composable
fun SaleDetailItemCard(
    amountInputModifier: Modifier = Modifier,
    serviceChargeInputModifier: Modifier = Modifier,
    item: BillSaleSubItem = BillSaleSubItem(),
    index: Int = 0,
    saleId: Long = 0,
    isRefund: Boolean = false,
    isApprer: Boolean = false,
    isAppring: Boolean = false,
    modifyAuth: Boolean = false,
    overviewAuth: Boolean = true,
    canModifyInfo: Boolean = true,
    cardWidth: Dp? = null,
    cardLeftInset: Dp = 45.dp,
    cardRightBorderX: Dp = 0.dp,
    saleApprovalId: Long = 0,
    canEditItemMoney: Boolean = false,
    canEditVoucherFiles: Boolean = false,
    useCustomAmountKeyboard: Boolean = false,
    showAmountCursor: Boolean = false,
    showServiceChargeCursor: Boolean = false,
    useCustomVoucherKeyboard: Boolean = false,
    showVoucherCursor: Boolean = false,
    balanceText: String = "",
    showApprSection: Boolean = true,
    showBooksetSection: Boolean = true,
    showApprBtn: Boolean = false,
    approvalStatus: String = "",
    isItemAgreed: Boolean = false,
    apprRemarks: String = "",
    apprReply: String = "",
    apprHandleTime: String = "",
    apprApproverName: String = "",
    apprApproverPortrait: String = "",
    voucherSendText: String = "",
    canEditServiceCharge: Boolean = false,
    onItemMoneyChange: (Int, String) -> Unit = { _, _ -> },
    onServiceChargeChange: (Int, String) -> Unit = { _, _ -> },
    onItemMoneyEditClick: (Int) -> Unit = {},
    onItemMoneyReadonlyClick: (Int) -> Unit = {},
    onServiceChargeReadonlyClick: (Int) -> Unit = {},
    onPayPersonClick: (Int) -> Unit = {},
    onPayDatePick: (Int, String) -> Boolean = { _, _ -> false },
    onPayTypeClick: (Int) -> Unit = {},
    onVoucherFiles: (Int) -> Unit = {},
    onItemApproval: (Int) -> Unit = {},
    onItemVoucher: (Int) -> Unit = {},
    onVoucherSubject: (Int, Boolean) -> Unit = { _, _ -> },
    onVoucherInput: (Int, String) -> Unit = { _, _ -> },
    onVoucherEditClick: (Int) -> Unit = {},
    onServiceChargeEditClick: (Int) -> Unit = {},
    onVoucherMoneyBlockedClick: (Int) -> Unit = {},
    onReadonlyClick: () -> Unit = {},
) {
    val lineGrey = colorResource(R.color.color_F0F0F0)
    val pendingRed = colorResource(R.color.color_C40000)
    // The item is still waiting for approval: marked with a red right edge and a stamp.
    val itemPending = showApprSection && isAppring && approvalStatus == "待审批"
    // Only cards after the first get 7.5dp of top spacing, so the first card sits flush at the top
    // of the list.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = cardLeftInset, top = if (index > 0) 7.5.dp else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The outer column clips only the start corners and paints the grey background behind all
        // sections. Without cardWidth it fills the width left after cardLeftInset.
        Column(
            modifier =
                Modifier
                    .then(if (cardWidth != null) Modifier.width(cardWidth) else Modifier.fillMaxWidth())
                    .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                    .background(lineGrey),
        ) {
            // When pending, the right corners are made square so the 2dp-rounded stripe meets the
            // card edge instead of being cut by the 4dp corner rounding. The left corners stay
            // rounded in both states.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(
                            RoundedCornerShape(
                                topStart = 4.dp,
                                topEnd = if (itemPending) 0.dp else 4.dp,
                                bottomEnd = if (itemPending) 0.dp else 4.dp,
                                bottomStart = 4.dp,
                            ),
                        ).then(
                            if (itemPending) {
                                // The stripe is drawn after drawContent so it sits on top of the
                                // children. It is 4dp wide and spans the full height at the right
                                // edge. For example, on a 300px-wide card with 4dp = 12px, it
                                // starts at x = 288.
                                Modifier.drawWithContent {
                                    drawContent()
                                    drawRoundRect(
                                        color = pendingRed,
                                        topLeft = Offset(size.width - 4.dp.toPx(), 0f),
                                        size = Size(4.dp.toPx(), size.height),
                                        cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                                    )
                                }
                            } else {
                                Modifier
                            },
                        ),
            ) {
                ChildMoney(
                    amountInputModifier,
                    serviceChargeInputModifier,
                    item,
                    index,
                    isRefund,
                    canEditItemMoney,
                    canEditServiceCharge,
                    useCustomAmountKeyboard,
                    showAmountCursor,
                    showServiceChargeCursor,
                    onItemMoneyChange,
                    onItemMoneyEditClick,
                    onServiceChargeChange,
                    onItemMoneyReadonlyClick,
                    onServiceChargeReadonlyClick,
                    onServiceChargeEditClick,
                )
                ChildPerson(
                    item,
                    index,
                    isRefund,
                    onPayPersonClick,
                    onPayDatePick,
                )
                ChildAccount(
                    item,
                    index,
                    isRefund,
                    balanceText,
                    onPayTypeClick,
                )
                ChildFiles(
                    item,
                    index,
                    canEditVoucherFiles,
                    onVoucherFiles,
                )
                // ChildAppr is called twice with the last three flags flipped. This call sits
                // inside the striped column, so whatever it draws gets the pending stripe.
                ChildAppr(
                    item,
                    index,
                    showApprSection,
                    isApprer,
                    isAppring,
                    overviewAuth,
                    canModifyInfo,
                    saleApprovalId,
                    showApprBtn,
                    approvalStatus,
                    isItemAgreed,
                    apprRemarks,
                    apprReply,
                    apprHandleTime,
                    apprApproverName,
                    apprApproverPortrait,
                    true,
                    false,
                    false,
                    onItemApproval,
                    onReadonlyClick = onReadonlyClick,
                )
            }
            // The second ChildAppr sits outside the striped column, as does ChildBookset below it,
            // so neither gets the red edge or the square right corners.
            ChildAppr(
                item,
                index,
                showApprSection,
                isApprer,
                isAppring,
                overviewAuth,
                canModifyInfo,
                saleApprovalId,
                showApprBtn,
                approvalStatus,
                isItemAgreed,
                apprRemarks,
                apprReply,
                apprHandleTime,
                apprApproverName,
                apprApproverPortrait,
                false,
                true,
                true,
                onItemApproval,
                onReadonlyClick = onReadonlyClick,
            )
            ChildBookset(
                item,
                index,
                saleId,
                showBooksetSection,
                modifyAuth,
                overviewAuth,
                useCustomVoucherKeyboard,
                showVoucherCursor,
                voucherSendText,
                onItemVoucher,
                onVoucherSubject,
                onVoucherInput,
                onVoucherEditClick,
                onVoucherMoneyBlockedClick,
                onReadonlyClick,
            )
        }
        // The stamps are declared after the column, so they are drawn over the card content,
        // centred 60dp from the top. A recheck approval uses a different stamp image.
        if (itemPending) {
            Image(
                painter =
                    painterResource(
                        if (item.approval.recheck) R.drawable.approval2 else R.drawable.approval,
                    ),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 60.dp)
                        .size(80.dp),
            )
        }
        // This does not depend on itemPending. If both conditions hold, both stamps are drawn and
        // this one lies on top.
        if (isItemAgreed) {
            Image(
                painter = painterResource(R.drawable.baoxiao_seal),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .offset(y = 60.dp)
                        .size(75.dp),
            )
        }
    }
}
