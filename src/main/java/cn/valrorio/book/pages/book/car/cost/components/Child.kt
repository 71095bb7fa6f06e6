/*
 * Renders one sub-item of a cost bill as a card made of stacked sections for amount, payer,
 * account, voucher files, approval and bookset, plus overlay stamps. CostDetailItemCard receives
 * every flag and callback from its caller and passes them down unchanged through thin private
 * wrappers to ChildMoney, ChildPerson, ChildAccount, ChildFiles, ChildAppr and ChildBookset. Each
 * callback that takes an Int gets the card's index, so the caller can tell which item was touched.
 * State is not kept here: the approval getters are lambdas, read during composition. The remaining
 * private helpers build labelled rows, an approver row and thin dividers.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.services.getDisplayService
import coil.compose.AsyncImage

@Composable
fun CostDetailItemCard(
    amountInputModifier: Modifier = Modifier,
    item: BillCostSubItem = BillCostSubItem(),
    index: Int = 0,
    costId: Long = 0,
    isRefund: Boolean = false,
    isApprer: Boolean = false,
    isAppring: Boolean = false,
    modifyAuth: Boolean = false,
    overviewAuth: Boolean = true,
    canModifyInfo: Boolean = true,
    cardWidth: Dp? = null,
    cardLeftInset: Dp = 45.dp,
    cardRightBorderX: Dp = 0.dp,
    costApprovalId: Long = 0,
    canEditItemMoney: Boolean = false,
    canEditVoucherFiles: Boolean = false,
    useCustomAmountKeyboard: Boolean = false,
    showAmountCursor: Boolean = false,
    useCustomVoucherKeyboard: Boolean = false,
    showVoucherCursor: Boolean = false,
    balanceText: String = "",
    showFilesSection: Boolean = true,
    showApprSection: Boolean = true,
    showBooksetSection: Boolean = true,
    showApprBtn: () -> Boolean = { false },
    isItemAgreed: () -> Boolean = { false },
    getApprRemarks: () -> String = { "" },
    getApprReply: () -> String = { "" },
    getApprHandleTime: () -> String = { "" },
    getApprApproverName: () -> String = { "" },
    getApprApproverPortrait: () -> String = { "" },
    voucherSendText: String = "",
    onItemMoneyChange: (Int, String) -> Unit = { _, _ -> },
    onItemMoneyEditClick: (Int) -> Unit = {},
    onItemMoneyReadonlyClick: (Int) -> Unit = {},
    onPayPersonClick: (Int) -> Unit = {},
    onPayDatePick: (Int, String) -> Boolean = { _, _ -> true },
    onPayTypeClick: (Int) -> Unit = {},
    onVoucherFiles: (Int) -> Unit = {},
    onItemApproval: (Int) -> Unit = {},
    onItemVoucher: (Int) -> Unit = {},
    onVoucherSubject: (Int, Boolean) -> Unit = { _, _ -> },
    onVoucherInput: (Int, String) -> Unit = { _, _ -> },
    onVoucherEditClick: (Int) -> Unit = {},
    onVoucherMoneyBlockedClick: (Int) -> Unit = {},
    onReadonlyClick: () -> Unit = {}
) {
    val colorF0 = colorResource(R.color.color_F0F0F0)
    val colorC40000 = colorResource(R.color.color_C40000)
    // The approval view applies only when the section is enabled, isAppring is set and the item's
    // status equals the literal 待审批; all three must hold, or the dashed outline and approval stamp
    // stay hidden.
    val showAppr = showApprSection && isAppring && item.approval.status == "待审批"
    // Read once per composition, so a change to the agreed state shows only when something else
    // triggers recomposition of this card.
    val itemAgreed = isItemAgreed()
    // Dashed red outline marking an item that is still awaiting approval
    val dashedBorder = remember(colorC40000) {
        // Keyed on the colour alone, so the same Modifier instance is reused across
        // recompositions. The outline is drawn after drawContent, which keeps it above the section
        // backgrounds.
        Modifier.drawWithContent {
            drawContent()
            val strokeWidth = 1.dp.toPx()
            // The stroke is centred on the rectangle edge, so the rectangle is inset by half the
            // stroke width to keep the full line inside the bounds. For example, at density 2 the
            // stroke is 2px, and the rectangle starts at (1,1) with size width-2 by height-2.
            val half = strokeWidth / 2f
            val dashLength = 6.dp.toPx()
            val gapLength = 4.dp.toPx()
            // The 6dp dash and 4dp gap repeat along the whole rounded outline, starting at phase
            // 0.
            drawRoundRect(
                color = colorC40000,
                topLeft = Offset(half, half),
                size = Size(size.width - strokeWidth, size.height - strokeWidth),
                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                style = Stroke(
                    width = strokeWidth,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, gapLength), 0f)
                )
            )
        }
    }
    // Cards after the first get 7.5dp of top padding as spacing between them. The start inset
    // shifts the whole card and its stamps right by cardLeftInset.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = cardLeftInset, top = if (index > 0) (7.5).dp else 0.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // While the approval view is active, the inner block loses its right-hand corner rounding,
        // so its right side is square.
        val rightRadius = if (showAppr) 0.dp else 4.dp

        Column(
            Modifier
                .then(if (cardWidth != null) Modifier.width(cardWidth) else Modifier.fillMaxWidth())
                .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                .background(colorF0),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = rightRadius, bottomEnd = rightRadius, bottomStart = 4.dp))
                    .then(if (showAppr) Modifier.then(dashedBorder) else Modifier)
            ) {
                // The money section gets the caller's amountInputModifier, so the caller can
                // attach focus or positioning to the amount input.
                CostChildMoneySection(
                    modifier = amountInputModifier,
                    item = item,
                    index = index,
                    isRefund = isRefund,
                    canEditItemMoney = canEditItemMoney,
                    useCustomAmountKeyboard = useCustomAmountKeyboard,
                    showAmountCursor = showAmountCursor,
                    onItemMoneyChange = onItemMoneyChange,
                    onItemMoneyEditClick = onItemMoneyEditClick,
                    onItemMoneyReadonlyClick = onItemMoneyReadonlyClick
                )
                CostChildPersonSection(
                    item = item,
                    index = index,
                    isRefund = isRefund,
                    onPayPersonClick = onPayPersonClick,
                    onPayDatePick = onPayDatePick
                )
                CostChildAccountSection(
                    item = item,
                    index = index,
                    isRefund = isRefund,
                    balanceText = balanceText,
                    onPayTypeClick = onPayTypeClick
                )
                // Unlike the other sections, this one is left out of composition when hidden,
                // rather than being passed a show flag.
                if (showFilesSection) {
                    CostChildFilesSection(
                        item = item,
                        index = index,
                        canEdit = canEditVoucherFiles,
                        onVoucherFiles = onVoucherFiles
                    )
                }
                // The first of two ChildAppr calls draws only the header and applicant part. It
                // sits inside the inner column, so that part falls within the dashed outline.
                CostChildApprovalSection(
                    item = item,
                    index = index,
                    showSection = showApprSection,
                    isApprer = isApprer,
                    isAppring = isAppring,
                    overviewAuth = overviewAuth,
                    canModifyInfo = canModifyInfo,
                    costApprovalId = costApprovalId,
                    showApprBtn = showApprBtn,
                    isItemAgreed = isItemAgreed,
                    getApprRemarks = getApprRemarks,
                    getApprReply = getApprReply,
                    getApprHandleTime = getApprHandleTime,
                    getApprApproverName = getApprApproverName,
                    getApprApproverPortrait = getApprApproverPortrait,
                    showHeaderAndApplicantPart = true,
                    showPendingApproverPart = false,
                    showAgreedPart = false,
                    onItemApproval = onItemApproval,
                    onReadonlyClick = onReadonlyClick
                )
            }
            // The second ChildAppr call draws the pending-approver and agreed parts outside the
            // outlined block. Between them, the two calls split the approval section across the
            // border.
            CostChildApprovalSection(
                item = item,
                index = index,
                showSection = showApprSection,
                isApprer = isApprer,
                isAppring = isAppring,
                overviewAuth = overviewAuth,
                canModifyInfo = canModifyInfo,
                costApprovalId = costApprovalId,
                showApprBtn = showApprBtn,
                isItemAgreed = isItemAgreed,
                getApprRemarks = getApprRemarks,
                getApprReply = getApprReply,
                getApprHandleTime = getApprHandleTime,
                getApprApproverName = getApprApproverName,
                getApprApproverPortrait = getApprApproverPortrait,
                showHeaderAndApplicantPart = false,
                showPendingApproverPart = true,
                showAgreedPart = true,
                onItemApproval = onItemApproval,
                onReadonlyClick = onReadonlyClick
            )
            CostChildBooksetSection(
                item = item,
                index = index,
                costId = costId,
                showSection = showBooksetSection,
                modifyAuth = modifyAuth,
                overviewAuth = overviewAuth,
                useCustomVoucherKeyboard = useCustomVoucherKeyboard,
                showVoucherCursor = showVoucherCursor,
                voucherSendText = voucherSendText,
                onItemVoucher = onItemVoucher,
                onVoucherSubject = onVoucherSubject,
                onVoucherInput = onVoucherInput,
                onVoucherEditClick = onVoucherEditClick,
                onVoucherMoneyBlockedClick = onVoucherMoneyBlockedClick,
                onReadonlyClick = onReadonlyClick
            )
        }
        // Both stamps are drawn after the Column in the same Box, so they paint over the card
        // content, centred 60dp below the top of the card.
        if (showAppr) {
            Image(
                painter = painterResource(if (item.approval.recheck) R.drawable.approval2 else R.drawable.approval),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopCenter).offset(y = (60).dp).size(80.dp)
            )
        }
        // This check is separate from showAppr, so both stamps can appear together. In that case
        // the 75dp seal, drawn last, lies on top of the 80dp approval image.
        if (itemAgreed) {
            Image(
                painter = painterResource(R.drawable.baoxiao_seal),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopCenter).offset(y = (60).dp).size(75.dp)
            )
        }
    }
}

@Composable
private fun CostChildMoneySection(
    modifier: Modifier,
    item: BillCostSubItem,
    index: Int,
    isRefund: Boolean,
    canEditItemMoney: Boolean,
    useCustomAmountKeyboard: Boolean,
    showAmountCursor: Boolean,
    onItemMoneyChange: (Int, String) -> Unit,
    onItemMoneyEditClick: (Int) -> Unit,
    onItemMoneyReadonlyClick: (Int) -> Unit
) {
    // Forwards all arguments by position in the same order as its own parameters, so ChildMoney's
    // parameter order must match.
    cn.valrorio.book.pages.book.car.cost.components.ChildMoney(
        modifier,
        item,
        index,
        isRefund,
        canEditItemMoney,
        useCustomAmountKeyboard,
        showAmountCursor,
        onItemMoneyChange,
        onItemMoneyEditClick,
        onItemMoneyReadonlyClick
    )
}

@Composable
private fun CostChildPersonSection(
    item: BillCostSubItem,
    index: Int,
    isRefund: Boolean,
    onPayPersonClick: (Int) -> Unit,
    onPayDatePick: (Int, String) -> Boolean
) {
    // Passes the arguments on by position, including the date-pick callback that returns a
    // Boolean.
    cn.valrorio.book.pages.book.car.cost.components.ChildPerson(item, index, isRefund, onPayPersonClick, onPayDatePick)
}

@Composable
private fun CostChildAccountSection(
    item: BillCostSubItem,
    index: Int,
    isRefund: Boolean,
    balanceText: String,
    onPayTypeClick: (Int) -> Unit
) {
    cn.valrorio.book.pages.book.car.cost.components.ChildAccount(item, index, isRefund, balanceText, onPayTypeClick)
}

@Composable
private fun CostChildFilesSection(
    item: BillCostSubItem,
    index: Int,
    canEdit: Boolean,
    onVoucherFiles: (Int) -> Unit
) {
    cn.valrorio.book.pages.book.car.cost.components.ChildFiles(item, index, canEdit, onVoucherFiles)
}

@Composable
private fun CostChildApprovalSection(
    item: BillCostSubItem,
    index: Int,
    showSection: Boolean,
    isApprer: Boolean,
    isAppring: Boolean,
    overviewAuth: Boolean,
    canModifyInfo: Boolean,
    costApprovalId: Long,
    showApprBtn: () -> Boolean,
    isItemAgreed: () -> Boolean,
    getApprRemarks: () -> String,
    getApprReply: () -> String,
    getApprHandleTime: () -> String,
    getApprApproverName: () -> String,
    getApprApproverPortrait: () -> String,
    showHeaderAndApplicantPart: Boolean,
    showPendingApproverPart: Boolean,
    showAgreedPart: Boolean,
    onItemApproval: (Int) -> Unit,
    onReadonlyClick: () -> Unit
) {
    // The three show-part flags decide which parts of ChildAppr this call renders. The two named
    // callbacks come at the end, after the positional arguments.
    cn.valrorio.book.pages.book.car.cost.components.ChildAppr(item, index, showSection, isApprer, isAppring, overviewAuth, canModifyInfo, costApprovalId, showApprBtn, isItemAgreed, getApprRemarks, getApprReply, getApprHandleTime, getApprApproverName, getApprApproverPortrait, showHeaderAndApplicantPart, showPendingApproverPart, showAgreedPart, onItemApproval = onItemApproval, onReadonlyClick = onReadonlyClick)
}

@Composable
private fun CostApprovalApproverRow(portrait: String, name: String, time: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-blank portrait string is loaded as an image model. Blank or whitespace-only values
        // fall back to an initial badge.
        if (!portrait.isBlank()) {
            AsyncImage(
                model = portrait,
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
            )
        } else {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.color_DCDCDC)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = name.take(1),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp
                )
            }
        }
        Column(Modifier.padding(start = 8.dp)) {
            Text(
                text = name,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13f).sp
            )
            Text(
                text = time,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(11f).sp
            )
        }
    }
}

@Composable
private fun CostChildBooksetSection(
    item: BillCostSubItem,
    index: Int,
    costId: Long,
    showSection: Boolean,
    modifyAuth: Boolean,
    overviewAuth: Boolean,
    useCustomVoucherKeyboard: Boolean,
    showVoucherCursor: Boolean,
    voucherSendText: String,
    onItemVoucher: (Int) -> Unit,
    onVoucherSubject: (Int, Boolean) -> Unit,
    onVoucherInput: (Int, String) -> Unit,
    onVoucherEditClick: (Int) -> Unit,
    onVoucherMoneyBlockedClick: (Int) -> Unit,
    onReadonlyClick: () -> Unit
) {
    // Forwards all fifteen arguments by position, so their order must match ChildBookset's
    // parameters exactly.
    cn.valrorio.book.pages.book.car.cost.components.ChildBookset(item, index, costId, showSection, modifyAuth, overviewAuth, useCustomVoucherKeyboard, showVoucherCursor, voucherSendText, onItemVoucher, onVoucherSubject, onVoucherInput, onVoucherEditClick, onVoucherMoneyBlockedClick, onReadonlyClick)
}

@Composable
private fun CostVoucherLine(label: String, value: String, enabled: Boolean, onClick: () -> Unit) {
    // When enabled is false, a null onClick is passed, so the row gets no click handling at all
    // rather than a handler that does nothing.
    CostInfoRow(label = label, onClick = if (enabled) onClick else null) {
        // A blank value is replaced by the placeholder literal in grey; otherwise the value shows
        // in black. Long values are cut to one line with an ellipsis.
        val text = if (value.isBlank()) "请选择" else value
        val textColor = colorResource(if (value.isBlank()) R.color.color_8B8B8B else R.color.color_000000)
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = textColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun CostInfoRow(
    label: String,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .height((44).dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(14f).sp,
            maxLines = 1
        )
        Spacer(Modifier.width(12.dp))
        // The weighted Box takes all width left after the label and the 12dp spacer, so content
        // aligned to CenterEnd sits against the right padding.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
            content()
        }
    }
    // The divider is emitted as a sibling after the Row, so it stacks beneath the row only when
    // the caller places CostInfoRow in a Column.
    CostDivider()
}

@Composable
private fun CostDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height((0.5).dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}
