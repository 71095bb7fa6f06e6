/*
 * Draws a sale bill's sub-items as Compose cards and turns money and date input into fixed text
 * formats. The first SaleDetailItemCard stacks the item's sections in a grey column, then overlays
 * a red right edge and a stamp while the item awaits approval, or a seal once it is agreed. The
 * second SaleDetailItemCard is a compact card with a dashed border: a reason row, a VIN or
 * return-order row, the money rows and an optional print switch. The cards keep almost no state of
 * their own; every edit or tap is reported upward through callbacks that carry the item's index,
 * and the caller owns the values. The private helpers lay out money rows (an input field or plain
 * text plus a drawn cursor), the payee/date row with its date picker, and the voucher-file row,
 * and they clean up typed amounts and picked dates.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.book.components.AutoScalePersonDateLayout
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.DateUtils
import java.util.Calendar
import java.util.Date
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.Icon
import coil.compose.AsyncImage
import androidx.compose.runtime.State

/**
 * Arguments pass straight through to the Child* section composables; this function adds only
 * layout and approval marks. The outer Box is the stacking parent, so stamp images added after the
 * Column are drawn on top of the card content.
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
    // The grey background of the outer column; the inner column and the later sections are drawn
    // over it.
    val lineGrey = colorResource(R.color.color_F0F0F0)
    val pendingRed = colorResource(R.color.color_C40000)
    // The item is still waiting for approval: marked with a red right edge and a stamp.
    val itemPending = showApprSection && isAppring && approvalStatus == "待审批"
    // Only cards after the first get a gap above them: index 0 gets 0dp top padding and index 2
    // gets 7.5dp. Every card is inset from the start by cardLeftInset, 45dp by default.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = cardLeftInset, top = if (index > 0) 7.5.dp else 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The width is cardWidth when given, otherwise the full width. Only the start corners are
        // rounded here, so the card's end edge is square at this level.
        Column(
            modifier =
                Modifier
                    .then(if (cardWidth != null) Modifier.width(cardWidth) else Modifier.fillMaxWidth())
                    .clip(RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp))
                    .background(lineGrey),
        ) {
            // While the item is pending, the end corners of this inner column become square, so
            // the 4dp red strip drawn along the right edge runs flush from top to bottom instead
            // of being cut by a rounded corner.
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
                                // drawContent runs first, so the strip is painted over the
                                // children and covers the rightmost 4dp of them. At density 2 the
                                // strip starts at x = width - 8px and is 8px wide, with 4px corner
                                // radii.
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
                // The arguments are positional, so their order must match ChildMoney's parameter
                // order exactly; swapping two Boolean or two callback arguments would still
                // compile.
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
                // This ChildAppr call sits inside the strip-decorated inner column. It differs
                // from the call below only in the three literal flags (true, false, false here;
                // false, true, true below).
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
            // The second ChildAppr call sits outside the clipped inner column, between it and
            // ChildBookset. It gets the same item data as the first call but the opposite flags.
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
            // ChildBookset receives its arguments positionally as well, including onReadonlyClick
            // as the last one, and is the final section in the grey column.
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
        // The stamp is centred 60dp below the top of the card at 80dp. The drawable depends on
        // item.approval.recheck.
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
        // This check is independent of itemPending, so both images can appear at once. In that
        // case the 75dp seal is drawn after the 80dp stamp, at the same spot, and ends up on top
        // of it.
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

/**
 * The compact card works out refund, add and delete states from the child itself. It writes
 * nothing back; every change goes out through a callback with index.
 */
@Composable
fun SaleDetailItemCard(
    child: BillSaleSubItem,
    index: Int,
    canAddChild: Boolean,
    isLastChild: Boolean,
    canEditVin: Boolean,
    canEditItemMoney: Boolean,
    canEditServiceCharge: Boolean,
    useCustomKeyboard: Boolean,
    showPrintSwitch: Boolean,
    showAmountCursor: Boolean,
    showServiceChargeCursor: Boolean,
    showVinReadonlyHint: Boolean,
    borderColor: Color,
    onOpenDetail: () -> Unit,
    onVinChange: (Int, String) -> Unit,
    onVinEditClick: (Int) -> Unit,
    onVinReadonlyClick: (Int) -> Unit,
    onItemMoneyChange: (Int, String) -> Unit,
    onItemMoneyEditClick: (Int) -> Unit,
    onItemMoneyReadonlyClick: (Int) -> Unit,
    onServiceChargeChange: (Int, String) -> Unit,
    onServiceChargeEditClick: (Int) -> Unit,
    onServiceChargeReadonlyClick: (Int) -> Unit,
    onPrintChange: (Int, Boolean) -> Unit,
    onAddChild: () -> Unit,
    onDeleteChild: (Int) -> Unit
) {
    // A child counts as a refund only if its money text parses to a negative number. "-200" is a
    // refund; "", "abc" and "0" all become 0.0 and are not.
    val isRefund = (child.money.value.toDoubleOrNull() ?: 0.0) < 0.0
    // The add button appears only on the last child, only when adding is allowed, and never on a
    // refund.
    val showAddButton = !isRefund && canAddChild && isLastChild
    // The first child (index 0) can never be deleted; every later child shows a delete action.
    val showDeleteButton = index > 0
    // White rounded background with a dashed outline drawn over the content. The padding comes
    // after clickable, so taps on the padding also open the detail view.
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(color = colorResource(R.color.white), shape = ButtonDefaults.shape)
            .drawWithContent {
                drawContent()
                // The stroke is centred on the rectangle edge, so the rectangle is inset by half a
                // stroke to keep the whole line inside the bounds. At density 3 the stroke is 3px,
                // the inset is 1.5px and the rectangle is width - 3 by height - 3.
                val strokeWidth = 1.dp.toPx()
                val halfStroke = strokeWidth / 2f
                drawRoundRect(
                    color = borderColor,
                    topLeft = Offset(halfStroke, halfStroke),
                    size = Size(
                        width = size.width - strokeWidth,
                        height = size.height - strokeWidth
                    ),
                    cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                    style = Stroke(
                        width = strokeWidth,
                        pathEffect = PathEffect.dashPathEffect(
                            intervals = floatArrayOf(6.dp.toPx(), 4.dp.toPx()),
                            phase = 0f
                        )
                    )
                )
            }
            .clickable { onOpenDetail() }
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        // Parsed the same way as in isRefund above, so isRefundReason always equals isRefund.
        val amountValue = child.money.value.toDoubleOrNull() ?: 0.0
        val isRefundReason = amountValue < 0.0
        // False only when the VIN is blank and the amount is exactly 0.0, which includes
        // unparseable text. A blank VIN with money "" hides the reason row; a blank VIN with money
        // "10", or any refund, shows it.
        val showOnlyReason = isRefundReason || !(child.vin.value.isBlank() && amountValue == 0.0)
        // The reason row needs both an available add or delete action and showOnlyReason;
        // otherwise nothing is drawn here.
        if (showAddButton || showDeleteButton) {
            Box(modifier = Modifier.fillMaxWidth()) {
                if (showOnlyReason) {
                    // The reason field is display-only: edits are ignored and a tap opens the
                    // detail. Delete takes precedence over add, so for index > 0 the action always
                    // deletes, and add can fire only for index 0 when it is also the last child.
                    SaleInput(
                        value = child.annotate.value,
                        placeholder = "点击填写原因",
                        showActionIcon = showAddButton || showDeleteButton,
                        modifier = Modifier.width(300.dp),
                        onActionClick = {
                            if (isRefundReason && index > 0) onDeleteChild(index)
                            else if (showDeleteButton) onDeleteChild(index)
                            else if (showAddButton) onAddChild()
                        },
                        onClick = onOpenDetail,
                        onValueChange = {},
                    )
                }
            }
        }
        // When an action button shows, a fixed Spacer comes before the VIN field: 240dp for a
        // refund, 300dp otherwise.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (showAddButton || showDeleteButton) {
                Spacer(
                    modifier = if (isRefundReason) Modifier.width(240.dp) else Modifier.width(
                        300.dp
                    )
                )
            }
            // A refund row shows the fixed label "退货单" with a "(点击查看)" suffix instead of the VIN.
            // Focusing the field reports a read-only tap for refunds and an edit tap otherwise;
            // the field itself is disabled and drops edits.
            SaleInput(
                value = if (isRefundReason) "退货单" else child.vin.value,
                enabled = false,
                append = if (isRefundReason) {
                    {
                        Text(
                            text = "(点击查看)",
                            fontSize = 14.nsp,
                            lineHeight = 17.nsp,
                            fontFamily = medium,
                            color = colorResource(R.color.black_bottom)
                        )
                    }
                } else null,
                showEditIcon = false,
                showActionIcon = showAddButton || showDeleteButton,
                onActionClick = {
                    if (isRefundReason && index > 0) onDeleteChild(index)
                    else if (showDeleteButton) onDeleteChild(index)
                    else if (showAddButton) onAddChild()
                },
                modifier = Modifier.fillMaxWidth(),
                onFocus = {
                    if (isRefundReason) {
                        onVinReadonlyClick(index)
                    } else {
                        onVinEditClick(index)
                    }
                },
                onClick = onOpenDetail,
                onValueChange = {},
            )
        }
        // Refund children get no money rows. As a result isRefund is always false whenever
        // SaleChildMoneySection is called from here.
        if (!isRefundReason) {
            SaleChildMoneySection(
                item = child,
                index = index,
                isRefund = isRefund,
                canEditItemMoney = canEditItemMoney,
                canEditServiceCharge = canEditServiceCharge,
                useCustomKeyboard = useCustomKeyboard,
                showAmountCursor = showAmountCursor,
                showServiceChargeCursor = showServiceChargeCursor,
                onItemMoneyChange = onItemMoneyChange,
                onServiceChargeChange = onServiceChargeChange,
                onItemMoneyEditClick = onItemMoneyEditClick,
                onItemMoneyReadonlyClick = onItemMoneyReadonlyClick,
                onServiceChargeReadonlyClick = onServiceChargeReadonlyClick,
                onServiceChargeEditClick = onServiceChargeEditClick,
            )
        }
        // Refund rows get a disabled switch with the "不打印" label; other rows get an enabled switch
        // labeled "打印". Toggling reports the new value together with the index.
        if (showPrintSwitch) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                SaleSwitch(
                    checked = child.isPrint.value,
                    onCheckedChange = { onPrintChange(index, it) },
                    modifier = Modifier.scale(0.75f),
                    enabled = !isRefundReason,
                )
                Text(
                    text = if (isRefundReason) "不打印" else "打印",
                    fontSize = 14.nsp,
                    fontFamily = themeVariation,
                    lineHeight = 17.nsp,
                    color = colorResource(R.color.color_928E83),
                    modifier = Modifier
                        .padding(start = 5.dp)
                        .then(if (isRefundReason) Modifier.clickable { } else Modifier)
                )
            }
        }
    }
}

/**
 * Shows two SaleMoneyRows, the item amount and then the handling fee. Each row's callbacks are
 * bound to this item's index.
 */
@Composable
private fun SaleChildMoneySection(
    item: BillSaleSubItem,
    index: Int,
    isRefund: Boolean,
    canEditItemMoney: Boolean,
    canEditServiceCharge: Boolean,
    useCustomKeyboard: Boolean,
    showAmountCursor: Boolean,
    showServiceChargeCursor: Boolean,
    onItemMoneyChange: (Int, String) -> Unit,
    onServiceChargeChange: (Int, String) -> Unit,
    onItemMoneyEditClick: (Int) -> Unit,
    onItemMoneyReadonlyClick: (Int) -> Unit,
    onServiceChargeReadonlyClick: (Int) -> Unit,
    onServiceChargeEditClick: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 退款显示 "第N笔退款"，否则第一笔为定金，其余显示 "第N笔收款"
        val money = if (isRefund) {
            "第${index + 1}笔退款"
        } else {
            // Worked labels: a non-refund at index 0 reads "已收定金(第1笔收款)", a non-refund at index 2
            // reads "第3笔收款", and a refund at index 1 reads "第2笔退款".
            if (index == 0) "已收定金(第1笔收款)" else "第${(index + 1)}笔收款"
        }
        // The remember keys include index and the callback. If a row is reused for another
        // position, the lambda is rebuilt; without the keys, edits would be reported under the old
        // index.
        SaleMoneyRow(
            label = money,
            value = item.money.value,
            isRefund = isRefund,
            editable = canEditItemMoney,
            useCustomKeyboard = useCustomKeyboard,
            valueColor = if (isRefund) R.color.color_606060 else R.color.color_C40000,
            showCursor = showAmountCursor,
            onValueChange = remember(index, onItemMoneyChange) {
                { value: String ->
                    onItemMoneyChange(index, value)
                }
            },
            onEditClick = remember(onItemMoneyEditClick, index) {
                { onItemMoneyEditClick(index) }
            },
            onReadonlyClick = remember(onItemMoneyReadonlyClick, index) {
                { onItemMoneyReadonlyClick(index) }
            }
        )

        // The fee is shown without parsing, so any text the item holds appears as it is.
        val service = item.serviceCharge.value
        // The fee row always passes useCustomKeyboard = true, so it never shows a system-keyboard
        // text field. Its value appears in green with a "-" prefix, and isRefund is fixed to
        // false.
        SaleMoneyRow(
            label = "刷卡/提现/中介/代办等手续费",
            value = service,
            isRefund = false,
            editable = canEditServiceCharge,
            useCustomKeyboard = true,
            valueColor = R.color.color_279F45,
            prefix = "-",
            showCursor = showServiceChargeCursor,
            onValueChange = remember(index, onServiceChargeChange) {
                { value: String ->
                    onServiceChargeChange(index, value)
                }
            },
            onEditClick = remember(onServiceChargeEditClick, index) {
                { onServiceChargeEditClick(index) }
            },
            onReadonlyClick = remember(onServiceChargeReadonlyClick, index) {
                { onServiceChargeReadonlyClick(index) }
            }
        )
    }
}

/**
 * A tap on the row calls onEditClick when the row is editable with the custom keyboard, and
 * onReadonlyClick when it is not editable. An editable row using the system keyboard ignores row
 * taps and takes input through its text field.
 */
@Composable
private fun SaleMoneyRow(
    label: String,
    value: String,
    isRefund: Boolean,
    editable: Boolean,
    useCustomKeyboard: Boolean,
    showCursor: Boolean,
    valueColor: Int,
    prefix: String = "",
    onValueChange: (String) -> Unit,
    onEditClick: () -> Unit,
    onReadonlyClick: () -> Unit
) {
    // This row owns its interaction source, so the pressed state only changes the background
    // colour; indication is null, so no ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(if (isPressed) colorResource(id = R.color.color_pressed) else Color.Transparent)
            .clickable(interactionSource = interactionSource, indication = null, onClick = remember(editable, useCustomKeyboard, onEditClick, onReadonlyClick) {
                {
                    // Editable rows with the custom keyboard open it; read-only rows report the tap
                    if (editable && useCustomKeyboard) {
                        onEditClick()
                    } else if (!editable) {
                        onReadonlyClick()
                    }
                }
            }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(start = 15.dp),
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The weighted inner Row takes all width left after the label, so the value box grows and
        // the "元" unit stays at the end.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A real text field appears only for editable rows without the custom keyboard; every
            // other case shows static text with a drawn cursor.
            if (editable && !useCustomKeyboard) {
                SaleMoneyInputBox(value, isRefund, valueColor, onValueChange)
            } else {
                SaleMoneyTextBox(value, prefix, isRefund, valueColor, showCursor)
            }
            Text(
                text = "元",
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(id = R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
    // The divider is emitted after the Row, as a sibling in the caller's Column, so each money row
    // is followed by a white line.
    SaleWhiteDivider()
}

/**
 * The text field forwards every edit to onValueChange exactly as typed; it does not apply
 * saleMoneyInputChanged. Text is right-aligned, greyed for refunds and uses the decimal keyboard.
 */
@Composable
private fun RowScope.SaleMoneyInputBox(value: String, isRefund: Boolean, valueColor: Int, onValueChange: (String) -> Unit) {
    BasicTextField(
        value = value,
        onValueChange = remember(onValueChange) {
            {
                onValueChange(it)
            }
        },
        modifier = Modifier
            .padding(start = 10.dp, end = 5.dp)
            .height(28.dp)
            .weight(1f)
            .background(color = colorResource(id = R.color.color_FFFFFF), shape = RoundedCornerShape(3.dp))
            .border(0.5.dp, color = colorResource(id = R.color.color_DCDCDC), shape = RoundedCornerShape(3.dp))
            .padding(start = 5.dp, end = 5.dp),
        textStyle = TextStyle(
            color = colorResource(id = if (isRefund) R.color.color_606060 else valueColor),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        decorationBox = { innerTextField -> Row(verticalAlignment = Alignment.CenterVertically) { innerTextField() } },
        singleLine = true
    )
}

/**
 * Cuts the input to 11 characters, sanitizes it, shows a toast if more than two decimals were
 * typed, and always sends the sanitized text. For "12.3456" it toasts and sends "12.34". Because
 * the cut happens first, "123456789012345" becomes "12345678901" before any filtering.
 */
internal fun saleMoneyInputChanged(
    onChange: (String) -> Unit,
    input: String
) {
    // Cap the raw input at 11 characters before sanitizing it.
    val boundedInput = input.take(11)
    // The sanitized value still goes to onChange when the toast fires, so excess decimals are
    // dropped rather than the edit being refused.
    val nextValue = sanitizeSaleMoneyText(boundedInput)
    // The overflow check uses the cut but unsanitized text, so whitespace and later dots are
    // handled the same way sanitizeSaleMoneyText handles them.
    if (hasSaleMoneyPrecisionOverflow(boundedInput)) {
        Uni.showToast("最多精确到小数点后2位数")
    }
    onChange(nextValue)
}

/**
 * Shows the "请输入" placeholder behind the content when value is blank. The content is drawn after
 * it, so it paints on top, and both are aligned to the end.
 */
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
        content()
    }
}

/**
 * Static value display. The cursor is a 2dp by 16dp bar that is always laid out and only changes
 * between the value colour and transparent, so the text does not shift when showCursor toggles.
 */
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
        // A blank value shows the placeholder in smaller, normal-weight text (14); a real value
        // uses 15 and bold.
        val fontSize = getDisplayService().getFontSize(
            if (value.isBlank()) 14f else 15f
        ).sp
        val fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.Bold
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
        Box(
            modifier = Modifier
                .padding(start = 3.dp)
                .width(2.dp)
                .height(16.dp)
                .background(if (showCursor) colorResource(valueColor) else Color.Transparent)
        )
    }
}

/**
 * The prefix is added only to a real value: "30" with "-" gives "-30", while a blank value gives
 * "请输入" with no prefix.
 */
private fun saleMoneyDisplayText(
    value: String,
    prefix: String
): String {
    if (value.isBlank()) {
        return "请输入"
    }
    return "$prefix$value"
}

/**
 * The checks run in order: blank shows placeholder grey first, then refund grey, and only then the
 * caller's valueColor.
 */
@Composable
private fun saleMoneyTextColor(value: String, isRefund: Boolean, valueColor: Int): Color {
    return when {
        value.isBlank() -> colorResource(R.color.color_8B8B8B)
        isRefund -> colorResource(R.color.color_606060)
        else -> colorResource(valueColor)
    }
}

/**
 * Shows the payee/date row and opens a date picker for the pay date. The chosen date is reported
 * only after it passes normalizeSaleDateText.
 */
@Composable
private fun SaleChildPersonSection(
    item: BillSaleSubItem,
    index: Int,
    isRefund: Boolean,
    onPayPersonClick: (Int) -> Unit,
    onPayDatePick: (Int, String) -> Boolean
) {
    // The dialog flag is keyed by itemId and index, so it resets to closed when this slot starts
    // showing a different item.
    var showPayDateDialog by remember(item.itemId, index) { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPayPersonAndDatePressed = interactionSource.collectIsPressedAsState().value

    // A refused probe returns before the keyboard is hidden, so nothing visible changes. On
    // success the keyboard is hidden before the dialog flag is set.
    fun openPayDatePicker() {
        // onPayDatePick with an empty date tells whether the picker may be opened
        if (!onPayDatePick(index, "")) return
        Uni.hideKeyboard()
        showPayDateDialog = true
    }

    // The dialog is closed before validation, so it also closes when the picked text cannot be
    // normalized. In that case onPayDatePick is not called at all.
    fun onPayDateConfirm(result: DatePickerSingleResult) {
        showPayDateDialog = false
        val dateResult = normalizeSaleDateText(result.date)
        if (dateResult.isBlank()) return
        onPayDatePick(index, dateResult)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(34.dp)
                .background(if (isPayPersonAndDatePressed) colorResource(R.color.color_pressed) else Color.Transparent)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onPayPersonClick(index) }
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (isRefund) "付款人/日期" else "收款人/日期",
                modifier = Modifier.padding(start = 15.dp),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(13f).sp
            )
            // Only the part of receiptDate before the first space is shown. A value with a time
            // keeps just its date part, and an empty receiptDate gives empty text.
            val payPersonAndDateAndDateTime = item.receiptDate.split(" ").firstOrNull() ?: ""
            val hasPayeeAvatar = hasPayeePortrait(item)
            // Allowing for the avatar, the name gets 83dp when a portrait is shown and 56dp
            // otherwise.
            val payeeNameWidthDp = if (hasPayeeAvatar) 83.dp else 56.dp
            AutoScalePersonDateLayout(
                person = item.payee.name,
                dateText = payPersonAndDateAndDateTime,
                nameFontSize = displayService.getFontSize(14f),
                dateFontSize = displayService.getFontSize(14f),
                nameMaxWidth = payeeNameWidthDp,
                modifier = Modifier
                    .weight(1f)
                    .height(34.dp),
                autoScale = true,
                content = { panelWidth ->
                    SalePayPersonAndDateCell(
                        name = item.payee.name,
                        dateText = payPersonAndDateAndDateTime,
                        receiptAvatar = customerPortraitSource(item),
                        showFullDate = panelWidth >= 112f,
                        onClick = { onPayPersonClick(index) },
                        onDateClick = { openPayDatePicker() }
                    )
                }
            )
        }
        SaleWhiteDivider()
        if (showPayDateDialog) {
            // The picker covers the years from 1999 through next year and opens on today's date.
            val payDateYear = Calendar.getInstance().get(Calendar.YEAR) + 1
            DatePickerSingle(
                startYear = 1999,
                endYear = payDateYear,
                initialDate = DateUtils.formatDate(Date()),
                dateFormat = "yyyy-MM-dd",
                tip = if (isRefund) "付款日期" else "收款日期",
                onConfirm = ::onPayDateConfirm,
                onCancel = { showPayDateDialog = false }
            )
        }
    }
}

/**
 * The avatar is shown only when both name and portrait are non-blank. Text sizes are multiplied by
 * textScale: with a scale of 0.8 the name uses getFontSize(14f) * 0.8.
 */
@Composable
private fun SalePayeeSelector(
    modifier: Modifier = Modifier,
    item: BillSaleSubItem,
    index: Int,
    textScale: Float,
    onPayPersonClick: (Int) -> Unit
) {
    val showPayeePortrait = hasPayeePortrait(item)
    // The click lambda is remembered with index and callback as keys, so it is rebuilt only when
    // either changes.
    val onClick = remember(index, onPayPersonClick) { { onPayPersonClick(index) } }
    Row(
        modifier = modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showPayeePortrait) {
            AsyncImage(
                model = item.payee.portrait,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                contentScale = ContentScale.Crop
            )
        }
        Text(
            text = item.payee.name,
            modifier = Modifier.weight(1f),
            color = colorResource(
                if (item.payee.name.isBlank()) R.color.color_8B8B8B else R.color.color_333333
            ),
            fontSize = (displayService.getFontSize(14f) * textScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (displayService.getFontSize(16f) * textScale).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        Icon(
            symbol = "\ueab5",
            iconSize = 13f,
            iconColor = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp)
        )
    }
}

/**
 * A 34dp clickable row with the date text and a trailing icon. Its size is scaled by textScale the
 * same way as the payee selector.
 */
@Composable
private fun SaleDateSelector(
    dateText: String,
    textScale: Float,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .height(34.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = dateText,
            modifier = Modifier.padding(start = 5.dp),
            color = colorResource(id = R.color.color_333333),
            fontSize = (getDisplayService().getFontSize(14f) * textScale).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (getDisplayService().getFontSize(16f) * textScale).sp,
            softWrap = false,
            maxLines = 1,
        )
        Icon(
            symbol = "\ueab5",
            iconSize = 13f,
            iconColor = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 5.dp, end = 15.dp),
        )
    }
}

/**
 * Shows how many voucher files the item has. A tap on the row reports the item's index through
 * onVoucherFiles.
 */
@Composable
private fun SaleChildFilesSection(
    item: BillSaleSubItem,
    index: Int,
    onVoucherFiles: (Int) -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()

    val fileNumber = item.voucher.files.size

    // 按下时显示按压背景色
    val rowColor = if (isPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(rowColor)
            .clickable(interactionSource = interactionSource, indication = null) {
                onVoucherFiles(index)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "发票或凭证文件",
            modifier = Modifier
                .padding(start = 15.dp),
            color = colorResource(id = R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp,
        )
        Spacer(modifier = Modifier.weight(1f))
        // No files shows "上传文件" in grey; three files show "3个文件" in black.
        val fileName =
            if (fileNumber == 0) "上传文件" else fileNumber.toString() + "个文件"
        val fileColor =
            if (fileNumber == 0) R.color.color_8B8B8B else R.color.color_000000
        Text(
            text = fileName,
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(id = fileColor),
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Icon(
            symbol = "\ueac3",
            iconSize = 13f,
            iconColor = colorResource(id = R.color.color_8B8B8B),
            modifier = Modifier.padding(end = 15.dp),
        )
    }
    SaleWhiteDivider()
}

/**
 * A 0.5dp white line that separates rows inside the grey card.
 */
@Composable
private fun SaleWhiteDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
    )
}

/**
 * Both the name and the portrait must be non-blank after trimming. A portrait with a blank name
 * shows no avatar.
 */
private fun hasPayeePortrait(item: BillSaleSubItem): Boolean {
    return item.payee.name.trim().isNotEmpty() && item.payee.portrait.trim().isNotEmpty()
}

// Keeps only digits and the first dot, and cuts the fraction to two digits.
private fun sanitizeSaleMoneyText(value: String): String {
    // All whitespace is removed, including inside the text, so "1 2.5" becomes "12.5".
    val raw = value.trim().replace(Regex("\\s"), "")
    if (raw.isEmpty()) return ""

    // Anything other than digits and dots is dropped, including a minus sign, so "-12" becomes
    // "12" and the result is never negative.
    val filtered = raw.replace(Regex("[^0-9.]"), "")
    // firstDotIndex is taken from the filtered text, and the same index splits it below. The first
    // dot is kept and every later dot is removed: "1.2.3" becomes "1.23".
    val firstDotIndex = filtered.indexOf('.')
    val merged = if (firstDotIndex >= 0) {
        val left = filtered.substring(0, firstDotIndex + 1)
        val right = filtered.substring(firstDotIndex + 1).replace(".", "")
        left + right
    } else {
        filtered
    }

    // Input with no digits, or a lone ".", gives an empty string.
    if (merged.isEmpty() || merged == ".") return ""

    // Extra decimals are cut, not rounded: "12.345" gives "12.34". ".5" and "5." are returned as
    // they are, because their fraction has two digits or fewer.
    return if (firstDotIndex >= 0) {
        val parts = merged.split(".")
        if (parts.size > 1 && parts[1].length > 2) {
            "${parts[0]}.${parts[1].substring(0, 2)}"
        } else {
            merged
        }
    } else {
        merged
    }
}

/**
 * Reports more than two characters after the first dot, ignoring whitespace and later dots.
 * "12.345" is true; "12.3.4" becomes fraction "34" and is false; text without a dot is always
 * false.
 */
private fun hasSaleMoneyPrecisionOverflow(value: String): Boolean {
    val raw = value.trim().replace(Regex("\\s"), "")
    val dotIndex = raw.indexOf('.')
    if (dotIndex < 0) return false
    val fraction = raw.substring(dotIndex + 1).replace(".", "")
    return fraction.length > 2
}

/**
 * Turns a picked date into zero-padded year-month-day with dashes, or "" when it does not match.
 * Slashes become dashes, anything after the first space is dropped, and a form such as yyyy/M/d
 * becomes yyyy-MM-dd.
 */
private fun normalizeSaleDateText(dateText: String): String {
    val raw = dateText.trim().replace("/", "-").split(" ").firstOrNull().orEmpty()
    // The pattern requires exactly four year digits and one or two digits each for month and day.
    // Text before or after the date, for example a leftover time, makes the match fail.
    val match = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").matchEntire(raw) ?: return ""
    val year = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return ""
    val month = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return ""
    val day = match.groupValues.getOrNull(3)?.toIntOrNull() ?: return ""
    // The month and day are checked against 1..12 and 1..31 separately, with no per-month check of
    // the day.
    if (month !in 1..12 || day !in 1..31) return ""
    // The year always has four digits after the match, so only month and day need the zero padding
    // ("3" becomes "03").
    return year.toString().padStart(4, '0') + "-" +
        month.toString().padStart(2, '0') + "-" +
        day.toString().padStart(2, '0')
}

/**
 * Reads the state's current value. Reading it during composition subscribes the caller to later
 * changes.
 */
private fun readSaleMoneyRowFlag(state: State<Boolean>): Boolean = state.value

private fun readSaleChildPersonFlag(state: State<Boolean>): Boolean = state.value

private fun readSaleChildFilesFlag(state: State<Boolean>): Boolean = state.value
