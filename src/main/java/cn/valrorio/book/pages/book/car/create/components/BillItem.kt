/*
 * Renders one bill entry as a Compose row and supplies the value converters and id-matched amount
 * lookups it relies on. BillItem packs its parameters into a BillItemState and passes that state
 * to every private composable, which reads what it needs from it and decides on its own whether to
 * draw anything. The top part stacks the title, refund-difference, info, salesperson and remarks
 * rows. Under it sit either seal overlays or one detail row per detail item, depending on legacy
 * mode and hideItem. A separator closes the entry unless it is the last one. The top-level
 * extension functions turn loosely typed values into text, doubles and approval info.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.models.BillApprovalInfo
import cn.valrorio.common.models.BillCostSubItem
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.models.PersonInfo
import cn.valrorio.common.services.displayService

import coil.compose.AsyncImage

import kotlin.math.abs

/**
 * Default for the type parameter. It is passed unchanged into BillItemState.
 */
private const val BILL_ITEM_COST_TYPE = "支出"

private const val BILL_ITEM_FULL_SALE = "全款销售"

/**
 * Every parameter has a default, so callers pass only what differs. showLine picks a 4dp grey
 * spacer instead of DividerLine as the separator. isLast removes that separator and is also passed
 * to the detail rows. onItemClick is shared by the top row and by every detail row.
 */
@Composable
fun BillItem(
    type: String = BILL_ITEM_COST_TYPE,
    cost: CommonCostItem = createDefaultCostItem(),
    sale: CommonSaleItem = createDefaultSaleItem(),
    saleType: BillItemSaleTypeView = BillItemSaleTypeView(),
    salePerson: String = "",
    salePersonPortrait: String = "",
    saleDate: String = "",
    index: Int = -1,
    showLine: Boolean = false,
    isLast: Boolean = false,
    list: List<Any?> = emptyList(),
    name: String = "",
    amount: Any? = "",
    date: Any? = "",
    personName: String = "",
    remarks: String = "",
    checkStatus: Boolean = true,
    onItemClick: () -> Unit = {},
    onOffClick: () -> Unit = {},
) {
    // The state is built with a plain constructor call rather than remember, so each recomposition
    // rebuilds it from the current parameters.
    val billItemState =
        BillItemState(
            type = type,
            cost = cost,
            sale = sale,
            saleType = saleType,
            salePerson = salePerson,
            salePersonPortrait = salePersonPortrait,
            saleDate = saleDate,
            list = list,
            name = name,
            amount = amount,
            date = date,
            personName = personName,
            remarks = remarks,
            checkStatus = checkStatus,
        )
    // The list is read once, so the loop and its lastIndex check see the same list.
    val detailItems = billItemState.detailItems
    Column(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
    ) {
        // Center alignment makes any seal overlays drawn after the top content sit centred on top
        // of it.
        Box(
            modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            BillItemTopContent(
                billItemState = billItemState,
                onItemClick = onItemClick,
            )
            // Seals go over the top content only when the details are collapsed (hideItem) in
            // non-legacy mode. When details are expanded, each detail row draws its own seals
            // instead.
            if (!billItemState.isLegacyMode() && billItemState.hideItem) {
                BillItemStatusOverlays(
                    award = billItemState.approvalStatus,
                    isResubmit = billItemState.approvalRecheck,
                    refund = billItemState.currentRefund(),
                    middleSize = 55,
                    smallSize = 50,
                )
            }
        }
        // This is the opposite case of the overlay branch: non-legacy with details expanded. The
        // rows sit on the F0F0F0 grey background.
        if (!billItemState.isLegacyMode() && !billItemState.hideItem) {
            Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_F0F0F0))) {
                // Every row receives the same currentRefund() value, so all rows of one bill share
                // the refund label and the refund seal.
                detailItems.forEachIndexed { detailIndex, detailItem ->
                    BillItemDetailRow(
                        item = detailItem,
                        index = detailIndex,
                        lastDetailItem = detailIndex == detailItems.lastIndex,
                        isLastBill = isLast,
                        isCostType = billItemState.isCostType,
                        bill = billItemState.currentRefund(),
                        onItemClick = onItemClick,
                    )
                }
            }
        }
        // A separator is added only when no detail rows were drawn: legacy mode, collapsed
        // details, or an empty list. When rows are shown they draw their own thin white lines, and
        // none at all after a non-last bill.
        if (!isLast && (billItemState.isLegacyMode() || billItemState.hideItem || detailItems.isEmpty())) {
            if (showLine) {
                Spacer(modifier = Modifier.fillMaxWidth().height(4.dp).background(colorResource(R.color.color_F0F0F0)))
            } else {
                DividerLine()
            }
        }
    }
}

/**
 * Tapping shows no ripple because indication is null. Instead, the pressed state from
 * collectIsPressedWithQuickTapAsState swaps the background to color_pressed.
 */
@Composable
private fun BillItemTopContent(
    billItemState: BillItemState,
    onItemClick: () -> Unit,
) {
    // remember keeps one interaction source across recompositions. The same source is given to
    // clickable, so the pressed state reflects touches on this row only.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .background(colorResource(if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF))
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onItemClick,
                )
                .padding(top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The five sub-rows always appear in this order. Each one returns early, or draws nothing,
        // when its own condition is not met.
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
            BillItemTitleRow(billItemState = billItemState)
            BillItemRemainRefundRow(billItemState = billItemState)
            BillItemSimpleInfoRow(billItemState = billItemState)
            BillItemSalePersonRow(billItemState = billItemState)
            BillItemRemarks(billItemState = billItemState)
        }
    }
}

/**
 * The name text uses weight(1f, fill = false), so it takes only its own width. When space runs
 * short it ellipsizes, while the picture and pay-status icons stay right after it. The amount sits
 * outside the weighted Row, so it is never squeezed. It is built from symbol, topAmountText and
 * the 元 suffix.
 */
@Composable
private fun BillItemTitleRow(
    billItemState: BillItemState,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = billItemState.topName,
                modifier = Modifier.padding(start = 15.dp).weight(1f, fill = false),
                color = colorResource(billItemState.titleColorRes()),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (billItemState.showImageIcon()) {
                Image(
                    painter = painterResource(R.drawable.pic),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 10.dp).width(20.dp).height(17.5.dp),
                    contentScale = ContentScale.Fit,
                )
            }
            if (billItemState.showPayStatusIcon()) {
                Image(
                    painter = painterResource(billItemState.payStatusIconRes()),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 12.dp).width(40.dp).height(16.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        Text(
            text = "${billItemState.symbol}${billItemState.topAmountText}元",
            modifier = Modifier.padding(end = 15.dp),
            color = colorResource(billItemState.titleColorRes()),
            fontSize = displayService.getFontSize(17f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Shows the original amount and how far the refund differs from it. For example, with remainRefund
 * = -20.0 and currentAmount() = 80.0, the row reads 原款 formatAmount(100.0) 元 and 多退
 * formatAmount(20.0) 元. A positive remainRefund uses 少退 instead, and remainRefundColorRes picks
 * the colour from the sign.
 */
@Composable
private fun BillItemRemainRefundRow(
    billItemState: BillItemState,
) {
    val remainRefund = billItemState.remainRefund
    // Only a value of exactly 0.0 hides the row. Any non-zero difference, however small, shows it.
    if (remainRefund == 0.0) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 4.dp, end = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "原款" + billItemState.formatAmount(abs(remainRefund) + billItemState.currentAmount()) + "元",
            modifier = Modifier.padding(end = 5.dp),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = (if (remainRefund < 0.0) "多退" else "少退") + billItemState.formatAmount(abs(remainRefund)) + "元",
            color = colorResource(billItemState.remainRefundColorRes(remainRefund)),
            fontSize = displayService.getFontSize(11f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Date and payer line, shown only while details are collapsed. Non-cost entries where isXsj() is
 * true skip it, because BillItemSalePersonRow draws their information under exactly that
 * condition. That row also ignores hideItem.
 */
@Composable
private fun BillItemSimpleInfoRow(
    billItemState: BillItemState,
) {
    if (!billItemState.hideItem) return
    if (!billItemState.isCostType && billItemState.isXsj()) return
    Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        BillItemSecondaryText(
            text = billItemState.topDateText,
            modifier = Modifier.padding(start = 15.dp),
        )
        BillItemSecondaryText(
            text = billItemState.topPayerName,
            modifier = Modifier.padding(start = 5.dp),
            maxLines = 1,
        )
    }
}

/**
 * Drawn only for non-cost entries where isXsj() is true. It emits two children into the caller's
 * Column: the salesperson row and an incomeTip line. The incomeTip line is drawn even when its
 * text is empty.
 */
@Composable
private fun BillItemSalePersonRow(
    billItemState: BillItemState,
) {
    if (billItemState.isCostType || !billItemState.isXsj()) return
    Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            BillItemSecondaryText("销售人", modifier = Modifier.padding(start = 15.dp))
            // An empty portrait string skips the image, so the name moves left without a blank
            // 15dp gap. Coil's AsyncImage loads the model string and crops it into a circle.
            if (billItemState.salePersonPortraitText.isNotEmpty()) {
                AsyncImage(
                    model = billItemState.salePersonPortraitText,
                    contentDescription = null,
                    modifier = Modifier.padding(start = 5.dp).size(15.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            Text(
                text = billItemState.salePerson,
                modifier = Modifier.padding(start = 5.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(19f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // substringBefore keeps the text before the first space, or the whole string if there
            // is none. For example, "A B" becomes "A", which is then handed to formatDateWithWeek.
            Text(
                text = billItemState.formatDateWithWeek(billItemState.saleDate.substringBefore(" ")),
                modifier = Modifier.padding(start = 6.dp),
                color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp,
                lineHeight = displayService.getFontSize(19f).sp,
                maxLines = 1,
            )
        }
        // The service charge is shown as a negative amount, for example "-5元" when
        // incomeServiceChargeValue is 5.
        if (billItemState.incomeServiceChargeShow) {
            Text(
                text = "-${billItemState.incomeServiceChargeValue}元",
                modifier = Modifier.padding(end = 15.dp),
                color = colorResource(R.color.color_279F45),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
    Text(
        text = billItemState.incomeTip,
        modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 2.dp),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(14f).sp,
        lineHeight = displayService.getFontSize(19f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * An empty remarks string draws nothing. Otherwise the text is held to a single ellipsized line,
 * with softWrap off and maxLines 1. The line height is two sp above the scaled font size. Cost
 * entries get no top padding, while other entries get 2dp.
 */
@Composable
private fun BillItemRemarks(
    billItemState: BillItemState,
) {
    val remarks = billItemState.topRemarks
    if (remarks.isEmpty()) return
    val fontSize = displayService.getFontSize(14f)
    Text(
        text = remarks,
        modifier = Modifier.fillMaxWidth().padding(
            start = 15.dp,
            top = if (billItemState.isCostType) 0.dp else 2.dp,
            end = 15.dp,
        ),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = fontSize.sp,
        lineHeight = (fontSize + 2f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * One payment record under an expanded bill. A 15/85 weight split indents the content. The first
 * line has the remainder label and value on the left and the payment number and money on the
 * right. The date and person line is right-aligned below.
 */
@Composable
private fun BillItemDetailRow(
    item: BillItemDetail,
    index: Int,
    lastDetailItem: Boolean,
    isLastBill: Boolean,
    isCostType: Boolean,
    bill: Double,
    onItemClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .background(if (isPressed.value) colorResource(R.color.color_pressed) else Color.Transparent)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onItemClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.weight(15f))
                Column(modifier = Modifier.weight(85f).padding(top = 8.dp, bottom = 8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = item.remainderLabel,
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(14f).sp,
                            )
                            Text(
                                text = "${item.remainder}元",
                                modifier = Modifier.padding(start = 6.dp),
                                color =
                                    colorResource(
                                        when {
                                            // A remainder labelled 余款 stays grey. Any other label
                                            // is green for cost entries and red otherwise.
                                            item.remainderLabel == "余款" -> R.color.color_A9A9A9
                                            isCostType -> R.color.color_279F45
                                            else -> R.color.color_C40000
                                        },
                                    ),
                                fontSize = displayService.getFontSize(14f).sp,
                            )
                        }
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            Spacer(modifier = Modifier.weight(1f))
                            // index is zero-based, so it is shown as index + 1. A positive bill
                            // wins over the type. For example, index 0 of a cost entry with bill
                            // 0.0 reads 第1笔付款, and the same row with bill 5.0 reads 第1笔退款.
                            Text(
                                text = "第${index + 1}笔${if (bill > 0.0) "退" else if (isCostType) "付" else "收"}款",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(14f).sp,
                            )
                            Text(
                                text = "${item.money}元",
                                modifier = Modifier.padding(start = 6.dp, end = 15.dp),
                                color = colorResource(item.moneyColorRes),
                                fontSize = displayService.getFontSize(16f).sp,
                            )
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 1.dp, end = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                        Spacer(modifier = Modifier.weight(1f))
                        Text(
                            text = item.date,
                            modifier = Modifier.padding(end = 5.dp),
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(12.5f).sp,
                            lineHeight = displayService.getFontSize(14.5f).sp,
                        )
                        Text(
                            text = item.personName,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = displayService.getFontSize(12.5f).sp,
                            lineHeight = displayService.getFontSize(14.5f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                }
            }
            // Rows other than the last get a 0.5dp white line under the 85% column only. The last
            // row gets a full-width line, and only when the bill itself is the last one.
            if (!lastDetailItem) {
                Row(modifier = Modifier.fillMaxWidth()) {
                    Spacer(modifier = Modifier.weight(15f))
                    Spacer(modifier = Modifier.weight(85f).height(0.5.dp).background(colorResource(R.color.color_FFFFFF)))
                }
            } else if (isLastBill) {
                Spacer(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_FFFFFF)))
            }
        }
        // These are the same seals as on the top content, but smaller (45/40 against 55/50). They
        // use the row's own approval fields and the bill-wide refund value.
        BillItemStatusOverlays(
            award = item.approvalStatus,
            isResubmit = item.approvalRecheck,
            refund = bill,
            middleSize = 45,
            smallSize = 40,
        )
    }
}

/**
 * Both seals are emitted into the caller's centred Box, so they overlap. An award string other
 * than the three listed draws no approval seal. A resubmitted pending approval uses the approval2
 * drawable.
 */
@Composable
private fun BillItemStatusOverlays(
    award: String,
    isResubmit: Boolean,
    refund: Double,
    middleSize: Int,
    smallSize: Int,
) {
    // Approval seal first, then the refund seal on top of it.
    when (award) {
        "待审批" -> BillItemOverlayImage(drawableRes = if (isResubmit) R.drawable.approval2 else R.drawable.approval, sizeDp = middleSize)
        "已拒绝" -> BillItemOverlayImage(drawableRes = R.drawable.refuse_seal, sizeDp = middleSize)
        "已同意" -> BillItemOverlayImage(drawableRes = R.drawable.baoxiao_seal, sizeDp = middleSize)
    }
    // Only a strictly positive refund shows the refund seal. Zero or negative values draw nothing.
    if (refund > 0.0) {
        BillItemOverlayImage(drawableRes = R.drawable.refund, sizeDp = smallSize)
    }
}

/**
 * Draws a square image, with the integer size used as dp for both width and height.
 */
@Composable
private fun BillItemOverlayImage(
    drawableRes: Int,
    sizeDp: Int,
) {
    Image(
        painter = painterResource(drawableRes),
        contentDescription = null,
        modifier = Modifier.size(sizeDp.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * Shared grey 14/19 text style. maxLines defaults to Int.MAX_VALUE, so the text wraps unless the
 * caller limits it.
 */
@Composable
private fun BillItemSecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(R.color.color_A9A9A9),
        fontSize = displayService.getFontSize(14f).sp,
        lineHeight = displayService.getFontSize(19f).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Defaults hold one empty sub item and an empty PersonInfo, so readers of the first items
 * entry or of person get objects rather than null.
 */
private fun createDefaultCostItem(): CommonCostItem =
    CommonCostItem(
        items = listOf(BillCostSubItem()),
        person = PersonInfo(),
    )

/**
 * Sale counterpart of createDefaultCostItem, holding one BillSaleSubItem and an empty PersonInfo.
 */
private fun createDefaultSaleItem(): CommonSaleItem =
    CommonSaleItem(
        items = listOf(BillSaleSubItem()),
        person = PersonInfo(),
    )

/**
 * null becomes an empty string rather than the text "null". Strings are returned as they are, and
 * anything else goes through toString.
 */
internal fun Any?.toBillItemText(): String =
    when (this) {
        null -> ""
        is String -> this
        is Number -> toString()
        else -> toString()
    }

// Thousands separators are stripped before parsing; unparsable values count as 0.
internal fun Any?.asBillItemDouble(): Double =
    when (this) {
        // For example, "1,234.50 " becomes "1234.50" and then 1234.5. "abc" becomes 0.0, and a
        // Number is converted directly without any text handling.
        null -> 0.0
        is Number -> toDouble()
        is String -> this.replace(",", "").trim().toDoubleOrNull() ?: 0.0
        else -> this.toString().replace(",", "").trim().toDoubleOrNull() ?: 0.0
    }

/**
 * Sub items return their own approval field. Any other receiver, null included, gets a newly built
 * default BillApprovalInfo.
 */
internal fun Any?.asApprovalInfo(): BillApprovalInfo? =
    when (this) {
        is BillCostSubItem -> approval
        is BillSaleSubItem -> approval
        else -> BillApprovalInfo()
    }

/**
 * Returns null when the receiver's costId differs or the receiver is neither type, so null means
 * no match. For ListItemRef, costAmount is used only when allMoney or its value is null. An
 * unparsable value gives 0.0, because asBillItemDouble never returns null.
 */
internal fun Any?.costRefAmount(costId: Long): Double? =
    when (this) {
        is ListItemRef ->
            if (this@costRefAmount.costId == costId) {
                allMoney?.value?.asBillItemDouble() ?: costAmount
            } else {
                null
            }

        is CommonCostItem ->
            if (this@costRefAmount.costId == costId) {
                // An empty allMoney text falls back to costAmount's text, and either one is parsed
                // by asBillItemDouble.
                allMoney.value.ifEmpty { costAmount.toString() }.asBillItemDouble()
            } else {
                null
            }

        else -> null
    }

/**
 * Mirrors costRefAmount, matching on saleId and falling back to saleAmount. It returns null for a
 * different id or an unsupported receiver.
 */
internal fun Any?.saleRefAmount(saleId: Long): Double? =
    when (this) {
        is ListItemRef ->
            if (this@saleRefAmount.saleId == saleId) {
                allMoney?.value?.asBillItemDouble() ?: saleAmount
            } else {
                null
            }

        is CommonSaleItem ->
            if (this@saleRefAmount.saleId == saleId) {
                // An empty allMoney text falls back to saleAmount's text. Unparsable text yields
                // 0.0.
                allMoney.value.ifEmpty { saleAmount.toString() }.asBillItemDouble()
            } else {
                null
            }

        else -> null
    }
