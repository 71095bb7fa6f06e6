/*
 * Renders the purchase controls of a contract-package payment screen: a selectable card that shows
 * a package's count and formatted price, and a bottom bar holding an agreement toggle, a protocol
 * link and a pay button. All state is hoisted. The caller passes selection, agreement, colors and
 * text, and these composables only draw them and forward taps through the given callbacks. The
 * card's price text goes through formatContractMoney. The pay button's enabled state and color
 * follow `selected` alone. `isAgree` only picks the toggle icon.
 */
package cn.valrorio.payment.pages.payment.contract

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.payment.models.ContractItem
import java.math.BigDecimal
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.R

/**
 * Used for the text on a selected card and for the pay button label, both of which sit on
 * `selectedColor`.
 */
private val ContractWhite = Color(0xFFFFFFFF)

@Composable
internal fun ContractPackageCard(
    item: ContractItem,
    selected: Boolean,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When selected, the card is filled with `selectedColor`, so both text lines switch to white.
    // Otherwise the count line uses the primary color and the price line uses the secondary one.
    val contentColor = if (selected) ContractWhite else primaryTextColor
    val capacityColor = if (selected) ContractWhite else secondaryTextColor
    // Order matters: `clip` comes before `background` so the fill has rounded corners, and the
    // border reuses the same 15dp shape to line up with it. `clickable` comes last, so its ripple
    // is bounded by the earlier clip. A selected card's border takes the fill color, so it does
    // not show as a separate edge.
    Column(
        modifier = modifier
            .height(70.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) selectedColor else cardBackground)
            .border(
                width = 1.dp,
                color = if (selected) selectedColor else dividerColor,
                shape = RoundedCornerShape(15.dp)
            )
            .clickable { onClick() },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The count and its suffix are separate Texts, so the suffix can get its own 3dp start
        // gap. Both are bottom-aligned within the row.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = item.count.toString(),
                color = contentColor,
                fontSize = displayService.getFontSize(19f).sp,
                lineHeight = displayService.getFontSize(21f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = "\u4efd",
                color = contentColor,
                fontSize = displayService.getFontSize(19f).sp,
                lineHeight = displayService.getFontSize(21f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(start = 3.dp)
            )
        }
        // Shows the price, for example money " 12.50 " gives "12.5" plus the currency suffix. It
        // is limited to one line with an ellipsis so long amounts cannot grow the fixed 70dp card.
        Text(
            text = formatContractMoney(item.money) + "\u5143",
            color = capacityColor,
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}

// Whole amounts drop the decimal part; others lose trailing zeros. Non-numeric input is returned trimmed.
internal fun formatContractMoney(money: String): String {
    // Trimming first lets padded input like " 30 " parse as a number.
    val value = money.trim()
    val number = value.toDoubleOrNull() ?: return value
    // A value is whole when a round trip through Long keeps it unchanged: 30.0 gives 30 and prints
    // "30". A value past the Long range fails this check, because toLong clamps. For example, 1e20
    // clamps to Long.MAX_VALUE, which differs from 1e20, so it goes to the BigDecimal branch and
    // prints as "100000000000000000000".
    return if (number == number.toLong().toDouble()) {
        number.toLong().toString()
    } else {
        // Building from `number.toString()` keeps the short decimal form rather than the double's
        // full binary expansion. `toPlainString` avoids exponent notation, so 1.5E-7 prints as
        // "0.00000015".
        BigDecimal(number.toString()).stripTrailingZeros().toPlainString()
    }
}

/**
 * Color of the underlined protocol link.
 */
private val ContractRed = Color(0xFFC40000)

// Bottom bar with the agreement toggle, the protocol link and the pay button.
@Composable
internal fun ContractBottomBar(
    isAgree: Boolean,
    payText: String,
    selected: Boolean,
    agreeOffset: Dp,
    cardBackground: Color,
    primaryTextColor: Color,
    selectedColor: Color,
    onToggleAgree: () -> Unit,
    onProtocolClick: () -> Unit,
    onPayClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background is applied before `navigationBarsPadding`, so the system navigation bar inset
    // is also filled with `cardBackground`.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBackground)
            .navigationBarsPadding()
    ) {
        // `offset` moves the agreement row's drawing sideways by `agreeOffset` without changing
        // the space it takes in the layout.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .offset(x = agreeOffset)
                .background(cardBackground),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the prompt text share one press target, so tapping either calls
            // `onToggleAgree`. The link next to them has its own target.
            Row(
                modifier = Modifier.pressEffectClickable(
                    position = PressPosition.Normal,
                    onClick = onToggleAgree
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(
                        if (isAgree) R.drawable.toggle_check else R.drawable.toggle_bg
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 25.dp, end = 8.dp)
                        .size(17.dp),
                )
                Text(
                    text = "我已阅读并同意",
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14.0f).sp
                )
            }
            // A separate press target that only calls `onProtocolClick`, so tapping the link does
            // not toggle agreement.
            Text(
                text = "《恒远电子合同服务协议》",
                modifier = Modifier
                    .padding(start = 2.dp)
                    .pressEffectClickable(
                        position = PressPosition.Normal,
                        onClick = onProtocolClick
                    ),
                color = ContractRed,
                textDecoration = TextDecoration.Underline,
                fontSize = getDisplayService().getFontSize(13.0f).sp
            )
            Text(
                text = "。",
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14.0f).sp
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(cardBackground),
            contentAlignment = Alignment.Center
        ) {
            // A 0.5dp grey line along the top edge of the pay area separates it from the agreement
            // row.
            HorizontalDivider(
                modifier = Modifier.align(Alignment.TopCenter),
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
            // Keyed on `onPayClick`, so the wrapper lambda is only recreated when the caller
            // passes a new callback. Otherwise the same instance is kept across recompositions.
            val onPayClickHandler = androidx.compose.runtime.remember(onPayClick) {
                { onPayClick() }
            }
            // The button spans 86.7% of the width. Its corner radius of 21dp is half of its 42dp
            // height, which gives fully rounded ends. When nothing is selected, it turns grey and
            // `enabled = false` ignores taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        if (selected) selectedColor
                        else colorResource(R.color.color_A9A9A9)
                    )
                    .clickable(
                        enabled = selected,
                        onClick = onPayClickHandler
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The caller-supplied label is limited to one line and ellipsized to stay inside
                // the 42dp button.
                Text(
                    text = payText,
                    color = ContractWhite,
                    fontWeight = FontWeight.Bold,
                    fontSize = getDisplayService().getFontSize(18.0f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

// Builds a payment callback id from the current time and a random suffix.
internal fun buildPaymentCallbackId(): String =
    "contract-payment-${System.currentTimeMillis()}-${(0..9999).random()}"
