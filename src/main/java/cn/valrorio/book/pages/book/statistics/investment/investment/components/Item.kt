/*
 * Draws one investment record as a tappable white card on a grey band, with an optional "总计" total
 * pinned to its top-right corner. The public row resolves colours and the money colour, title
 * colour, status text and status colour once, then passes them to the private header, the
 * balance-change line, the content line and the footer. Each piece of text and colour comes from
 * small pure helpers that branch on itemType, saleStatus, refund and itemMoney. Tap and check
 * callbacks are only forwarded, so the caller must update the item for changes to appear.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

/**
 * 投资记录行
 */
@Composable
fun InvestmentRecordRow(
    item: InvestmentListItem = InvestmentListItem(),
    dateType: String = "记账日期",
    accountId: Long = 0L,
    onTap: () -> Unit = {},
    onCheckTap: () -> Unit = {},
) {
    // colorResource is composable, so colours are resolved here and passed down as values; the
    // plain helper functions below cannot read resources themselves.
    val bookBlue = colorResource(id = R.color.color_C40000)
    val bookGreen = colorResource(id = R.color.color_279F45)
    val bookBlack = colorResource(id = R.color.color_000000)
    val bookText3 = colorResource(id = R.color.color_8B8B8B)
    val bookText6 = colorResource(id = R.color.color_A9A9A9)
    val bookWhite = colorResource(id = R.color.color_FFFFFF)
    val bookBackground = colorResource(id = R.color.color_F0F0F0)
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val pressedColor = colorResource(id = R.color.color_DCDCDC)
    // The remembered source is shared with the clickable below, so the pressed state swaps the
    // card background; with indication = null, that swap is the only visual press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Order matters: titleColor reuses the money colour, and payStatusColor needs payStatusText,
    // because "未收清"/"未付清" keep the money colour.
    val itemMoneyColor = investmentAmountColor(item, bookBlue, bookGreen, bookBlack)
    val titleColor = if (item.itemType != "余额变动") itemMoneyColor else bookText6
    val payStatusText = investmentPayStatusText(item)
    val payStatusColor = investmentPayStatusColor(item, payStatusText, itemMoneyColor, bookText3)
    // A Box lets the total row at the end overlay the card; the grey outer column plus the 5dp
    // spacer leave a gap band above each white card.
    Box(modifier = Modifier.fillMaxWidth().background(bookWhite)) {
        Column(modifier = Modifier.fillMaxWidth().background(bookBackground)) {
            Spacer(modifier = Modifier.height(5.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (pressed) pressedColor else bookWhite)
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onTap)
                    .padding(top = 12.dp),
            ) {
                // Line1
                InvestmentRecordHeader(item, itemMoneyColor, titleColor, payStatusColor, payStatusText)

                // Line2 (仅余额变动)
                if (item.itemType == "余额变动") {
                    // accountId only matters here; when it is above 0 the pay-type text is blank
                    // and just the after-change balance shows.
                    InvestmentBalanceChangeLine(item, accountId, bookText3)
                }

                // Line3
                Text(
                    text = item.content,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    color = bookText3,
                    modifier = Modifier
                        .padding(start = 15.dp, top = 5.dp, end = 15.dp)
                        .fillMaxWidth(0.92f),
                    softWrap = false,
                    maxLines = 1,
                    lineHeight = getDisplayService().getFontSize(14f + 7f).sp,
                )

                // Line4
                InvestmentRecordFooter(item, dateType, dividerColor, bookText3, bookBlue, onCheckTap)
            }
        }

        // It is declared after the column, so it draws on top of the card near its top-right edge.
        // It is hidden for the four excluded types and when allMoney is blank or whitespace.
        if (investmentShowTotalLine(item)) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 3.dp, end = 17.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "总计",
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    color = bookText3,
                )
                Text(
                    text = item.allMoney + "元",
                    fontSize = getDisplayService().getFontSize(10f).sp,
                    color = bookText3,
                    modifier = Modifier.padding(start = 5.dp),
                )
            }
        }
    }
}

/**
 * The name sits left, capped at 175dp and ellipsized, and the weighted spacer pushes the count,
 * status and amount to the right edge.
 */
@Composable
private fun InvestmentRecordHeader(
    item: InvestmentListItem,
    amountColor: Color,
    titleColor: Color,
    payStatusColor: Color,
    payStatusText: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A refund (refund == 2) appends "(退款)" to the name before ellipsizing, so long names may
        // hide the marker.
        Text(
            text = item.itemName + if (item.refund == 2) "(退款)" else "",
            fontSize = getDisplayService().getFontSize(14f + 2f).sp,
            overflow = TextOverflow.Ellipsis,
            color = titleColor,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .padding(start = 15.dp)
                .widthIn(max = 175.dp),
        )
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This is often empty, in which case only the status text shows before the amount.
            Text(
                text = investmentMoneyCountText(item),
                fontSize = getDisplayService().getFontSize(11f).sp,
                color = payStatusColor,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = payStatusText,
                fontSize = getDisplayService().getFontSize(11f).sp,
                color = payStatusColor,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(end = 5.dp),
            )
            // The sign comes only from investmentAmountPrefix, and itemMoneyStr is printed as
            // given after it.
            Text(
                text = investmentAmountPrefix(item) + item.itemMoneyStr + "元",
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = amountColor,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Used only for "余额变动" items: pay type on the left, balance after the change on the right.
 */
@Composable
private fun InvestmentBalanceChangeLine(
    item: InvestmentListItem,
    accountId: Long,
    grayColor: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = investmentPayTypeText(item, accountId),
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = grayColor,
            modifier = Modifier.padding(start = 15.dp),
            lineHeight = getDisplayService().getFontSize(16f).sp,
        )
        Spacer(modifier = Modifier.weight(1f))
        // allMoney is reused here as the post-change balance; the total overlay skips "余额变动", so
        // it never shows twice.
        Text(
            text = "变动后余额 " + item.allMoney + "元",
            fontSize = getDisplayService().getFontSize(12f).sp,
            color = grayColor,
            modifier = Modifier.padding(start = 5.dp, end = 15.dp),
            lineHeight = getDisplayService().getFontSize(16f).sp,
        )
    }
}

@Composable
private fun InvestmentRecordFooter(
    item: InvestmentListItem,
    dateType: String,
    dividerColor: Color,
    grayColor: Color,
    redColor: Color,
    onCheckTap: () -> Unit,
) {
    // The Box overlays the check image at CenterEnd, and the 64dp spacer keeps the 58dp-wide image
    // from covering the text.
    Box(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 15.dp, top = 5.dp, end = 15.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            HorizontalDivider(
                thickness = 0.5.dp,
                color = dividerColor,
            )
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(top = 9.dp, bottom = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An edited record (isUpt) gets a "修改" tag in the red-passed colour before the
                // person and date text.
                if (item.isUpt) {
                    Text(
                        text = "修改",
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = redColor,
                    )
                }
                // Balance changes show "变动人:" plus person and date; other types show their type
                // label followed by the role title.
                if (item.itemType == "余额变动") {
                    Text(
                        text = "变动人:" + investmentPersonText(item) + " " + investmentDateText(item, dateType),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = grayColor,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    Text(
                        text = item.itemType + ": ",
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = grayColor,
                    )
                    // weight(1f) lets this line shrink and ellipsize instead of pushing into the
                    // reserved image space.
                    Text(
                        text = investmentPersonTitle(item, dateType) + " " + investmentPersonText(item) + " " +
                            investmentDateText(item, dateType),
                        fontSize = getDisplayService().getFontSize(11f).sp,
                        color = grayColor,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(modifier = Modifier.width(64.dp))
            }
        }

        // The drawable is picked from item.checked: false shows book_checked, true shows
        // book_check_bg. Tapping only calls onCheckTap.
        Image(
            painter = painterResource(
                if (!item.checked) R.drawable.book_checked
                else R.drawable.book_check_bg
            ),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(width = 58.dp, height = 23.dp)
                .clickable { onCheckTap() },
        )
    }
}

/**
 * Branch order decides the result: type checks run before saleStatus. For example, "合车利润" with
 * itemMoney -5 gives black and 5 gives green; a "收入" refund gives green; a non-income refund gives
 * red.
 */
private fun investmentAmountColor(
    item: InvestmentListItem,
    redColor: Color,
    greenColor: Color,
    blackColor: Color,
): Color = when {
    item.itemType == "临时合车设置" -> redColor
    item.itemType == "合车利润" -> if (item.itemMoney < 0) blackColor else greenColor
    item.saleStatus == "收入" -> if (item.refund == 2 || item.itemType == "手续费") greenColor else redColor
    else -> if (item.refund == 2) redColor else greenColor
}

/**
 * This mirrors investmentAmountColor branch for branch: red always pairs with "+", green with "-",
 * and the black negative "合车利润" case with "+".
 */
private fun investmentAmountPrefix(item: InvestmentListItem): String =
    if (item.itemType == "临时合车设置") "+" else
        if (item.itemType == "合车利润") (if (item.itemMoney < 0) "+" else "-") else
            if (item.saleStatus == "收入") (if (item.refund == 2 || item.itemType == "手续费") "-" else "+") else
                (if (item.refund == 2) "+" else "-")

/**
 * The count shows only for types outside the four listed and for non-refunds; for example, itemNum
 * 3 gives "第3笔". Refunds carry the number in the status text instead.
 */
private fun investmentMoneyCountText(item: InvestmentListItem): String {
    if (item.itemType != "余额变动" && item.itemType != "合车利润" && item.itemType != "日常记账" &&
        item.itemType != "投资款" && item.refund != 2
    ) {
        return "第" + item.itemNum + "笔"
    }
    return ""
}

/**
 * Checks run top to bottom: a refund of a general type with itemNum 2 returns "第2笔退款" before
 * payStatus is looked at. A whitespace-only payStatus falls back to "收款"/"付款".
 */
private fun investmentPayStatusText(item: InvestmentListItem): String {
    if (item.itemType == "余额变动") {
        return "变动差额"
    }
    if (item.itemType == "合车利润") {
        return if (item.itemMoney < 0) "收款" else "付款"
    }
    if (item.itemType != "日常记账" && item.itemType != "投资款") {
        if (item.refund == 2) {
            return "第" + item.itemNum + "笔退款"
        }
        if (item.payStatus.trim().isNotEmpty()) {
            return item.payStatus
        }
        return if (item.saleStatus == "收入") "收款" else "付款"
    }
    if (item.itemType == "投资款") {
        return if (item.saleStatus == "收入") "投入" else "转出"
    }
    return if (item.saleStatus == "收入") "已收" else "已付"
}

/**
 * General types get grey unless their status is "未收清" or "未付清", which can only arrive through
 * payStatus. "余额变动" is not excluded, so it is grey, while "临时合车设置" and the other listed types keep
 * the money colour.
 */
private fun investmentPayStatusColor(
    item: InvestmentListItem,
    payStatusText: String,
    amountColor: Color,
    grayColor: Color,
): Color {
    if (item.itemType != "临时合车设置" && item.itemType != "合车利润" && item.itemType != "日常记账" &&
        item.itemType != "投资款" && payStatusText != "未收清" && payStatusText != "未付清"
    ) {
        return grayColor
    }
    return amountColor
}

/**
 * The three car-sharing types always get "合车人" whatever dateType is. Otherwise dateType "记账日期"
 * forces "记账人" before saleStatus is checked.
 */
private fun investmentPersonTitle(item: InvestmentListItem, dateType: String): String = when {
    item.itemType == "临时合车设置" || item.itemType == "合车利润" || item.itemType == "合车退还金额" -> "合车人"
    dateType == "记账日期" -> "记账人"
    item.itemType == "投资款" -> if (item.saleStatus == "收入") "投入人" else "转出人"
    item.itemType == "日常记账" -> if (item.saleStatus == "收入") "收款人" else "支出人"
    else -> if (item.saleStatus == "收入") "收款人" else "付款人"
}

/**
 * "余额变动" always shows the full updateTime. The listed types keep only the text before the first
 * space, and only when dateType is not "记账日期".
 */
private fun investmentDateText(item: InvestmentListItem, dateType: String): String {
    if (item.itemType == "余额变动") {
        return item.updateTime
    }
    if (dateType != "记账日期" && (
            item.itemType == "车辆记账" || item.itemType == "临时合车设置" ||
                item.itemType == "合车退还金额" || item.itemType == "日常记账" || item.itemType == "投资款"
            )
    ) {
        // Only the date part before the first space
        val first = item.updateTime.split(" ").firstOrNull() ?: ""
        // A leading space makes the first token blank, for example " x" gives "", so the full
        // updateTime is returned instead of an empty date.
        return if (first.isBlank()) item.updateTime else first
    }
    return item.updateTime
}

/**
 * The name is trimmed, then cut to 4 characters plus "..."; a 6-character name becomes its first 4
 * plus "...", and a 4-character name stays unchanged. Length counts UTF-16 units.
 */
private fun investmentPersonText(item: InvestmentListItem): String {
    val person = item.person.trim()
    return if (person.length > 4) person.substring(0, 4) + "..." else person
}

/**
 * Only "余额变动" with a positive accountId gives an empty string; every other case returns payType
 * unchanged.
 */
private fun investmentPayTypeText(item: InvestmentListItem, accountId: Long): String {
    if (item.itemType != "余额变动") {
        return item.payType
    }
    if (accountId > 0L) {
        return ""
    }
    return item.payType
}

// 非 余额变动/合车利润/日常记账/投资款 且总计非空时显示总计
private fun investmentShowTotalLine(item: InvestmentListItem): Boolean =
    item.itemType != "合车利润" && item.itemType != "投资款" && item.itemType != "日常记账" &&
        item.itemType != "余额变动" && item.allMoney.trim().isNotEmpty()
