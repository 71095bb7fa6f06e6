package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.common.models.BillSaleSubItem

/**
 * Card for one sale sub-item. Every callback takes this child's index so the caller can find it in
 * its list.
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
    // Money that does not parse, including an empty string, counts as 0.0, so only a negative
    // amount marks the child as a refund.
    val isRefund = (child.money.value.toDoubleOrNull() ?: 0.0) < 0.0
    // The add button shows only on the last child, and never on a refund.
    val showAddButton = !isRefund && canAddChild && isLastChild
    // The first child (index 0) can never be deleted.
    val showDeleteButton = index > 0
    Box(
        modifier = Modifier.fillMaxWidth()
            .background(color = colorResource(R.color.white), shape = ButtonDefaults.shape)
            .drawWithContent {
                // Content is drawn first so the dashed border paints on top of it.
                drawContent()
                val strokeWidth = 1.dp.toPx()
                // The rectangle is inset by half the stroke so the line is not clipped at the
                // edges. For example, 1dp at density 3 is 3px, so the inset is 1.5px and each side
                // shrinks by 3px.
                val halfStroke = strokeWidth / 2f
                // The dash pattern is 6dp drawn, then 4dp gap, starting with a dash.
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
        // These come from the same parse as isRefund, so isRefundReason always equals it.
        val amountValue = child.money.value.toDoubleOrNull() ?: 0.0
        val isRefundReason = amountValue < 0.0
        // The reason input is hidden only when the VIN is blank and the amount is zero (or
        // unparsable); a refund always shows it.
        val showOnlyReason = isRefundReason || !(child.vin.value.isBlank() && amountValue == 0.0)
        // The reason row exists only when an action icon is shown.
        if (showAddButton || showDeleteButton) {
            Box(modifier = Modifier.fillMaxWidth()) {
                if (showOnlyReason) {
                    // Delete wins over add. Any child past the first deletes, so add runs only for
                    // the first child when it is also the last and not a refund.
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The spacer is 240dp for refunds and 300dp otherwise, the same as the reason input
            // width.
            if (showAddButton || showDeleteButton) {
                Spacer(
                    modifier = if (isRefundReason) Modifier.width(240.dp) else Modifier.width(
                        300.dp
                    )
                )
            }
            // The field is disabled. A refund shows a fixed label instead of the VIN, and taps go
            // through onFocus.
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
                        // A refund's VIN cannot be edited, so it goes to the read-only handler.
                        onVinReadonlyClick(index)
                    } else {
                        onVinEditClick(index)
                    }
                },
                onClick = onOpenDetail,
                onValueChange = {},
            )
        }
        // This runs only for non-negative amounts, so the isRefund passed below is false.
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
        if (showPrintSwitch) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The switch is scaled to 75% and is locked for refunds.
                SaleSwitch(
                    checked = child.isPrint.value,
                    onCheckedChange = { onPrintChange(index, it) },
                    modifier = Modifier.scale(0.75f),
                    enabled = !isRefundReason,
                )
                // The empty clickable on refunds takes the tap, so tapping the "不打印" label does
                // not reach the card's onOpenDetail.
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
 * Money rows for one sub-item: the received amount, then the service charge.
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
            // Numbering is 1-based, so index 2 gives "第3笔收款".
            if (index == 0) "已收定金(第1笔收款)" else "第${(index + 1)}笔收款"
        }
        // The callbacks are remembered by index and handler, so they stay the same across
        // recompositions and are rebuilt when either changes.
        SaleMoneyRow(
            title = money,
            value = item.money.value,
            isRefund = isRefund,
            canEdit = canEditItemMoney,
            useKeyboard = useCustomKeyboard,
            color = if (isRefund) R.color.color_606060 else R.color.color_C40000,
            showCursor = showAmountCursor,
            onChange = remember(index, onItemMoneyChange) {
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

        val service = item.serviceCharge.value
        // The service charge row never uses refund styling and always uses the keyboard, whatever
        // useCustomKeyboard says.
        SaleMoneyRow(
            title = "刷卡/提现/中介/代办等手续费",
            value = service,
            isRefund = false,
            canEdit = canEditServiceCharge,
            useKeyboard = true,
            color = R.color.color_279F45,
            hint = "-",
            showCursor = showServiceChargeCursor,
            onChange = remember(index, onServiceChargeChange) {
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
