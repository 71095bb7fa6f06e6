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

private val ContractWhite = Color(0xFFFFFFFF)

@Composable
private fun ContractPackageCard(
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
    // A selected card fills with selectedColor, so all of its text switches to white to stay
    // readable; unselected text keeps the two separate theme colours.
    val contentColor = if (selected) ContractWhite else primaryTextColor
    val capacityColor = if (selected) ContractWhite else secondaryTextColor
    // The border uses the same shape as the clip so the outline follows the rounded corners; when
    // selected, the border matches the fill and does not show.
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
        // Bottom alignment keeps the count and its unit on one baseline even if their scaled sizes
        // differ.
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
        // The amount line may be long, so it is limited to one line with an ellipsis to fit the
        // fixed 70dp card height.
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
private fun formatContractMoney(money: String): String {
    val value = money.trim()
    // Text that does not parse as a number is shown as it is, only trimmed, instead of failing.
    val number = value.toDoubleOrNull() ?: return value
    // Equality with its own Long conversion marks a whole amount, so "50.00" prints as "50".
    // Values beyond the Long range clamp, so they do not compare equal and fall to the BigDecimal
    // branch.
    return if (number == number.toLong().toDouble()) {
        number.toLong().toString()
    } else {
        // Building the BigDecimal from number.toString() keeps the shortest decimal text of the
        // double, so "12.50" becomes "12.5" rather than a long binary expansion. toPlainString
        // avoids scientific notation after stripping zeros.
        BigDecimal(number.toString()).stripTrailingZeros().toPlainString()
    }
}
