package cn.valrorio.payment.pages.payment.sms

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
import cn.valrorio.payment.models.SmsItem

private val SmsWhite = Color(0xFFFFFFFF)

// Draws one selectable SMS package with its message count and price.
@Composable
private fun SmsPackageCard(
    item: SmsItem,
    selected: Boolean,
    selectedColor: Color,
    cardBackground: Color,
    primaryTextColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Selected cards swap to the filled selectedColor background, so both text colours switch to
    // white to stay readable on it.
    val contentColor = if (selected) SmsWhite else primaryTextColor
    val subTextColor = if (selected) SmsWhite else secondaryTextColor

    // Clipping before background keeps the fill inside the 15dp rounded corners, and the border
    // reuses the same shape so the outline matches; the selected border takes selectedColor so it
    // blends into the fill.
    Column(
        modifier = modifier
            .height(70.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(if (selected) selectedColor else cardBackground)
            .border(
                1.dp,
                if (selected) selectedColor else dividerColor,
                RoundedCornerShape(15.dp)
            )
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Bottom alignment keeps the count and the unit character on a shared baseline edge inside
        // this row.
        Row(verticalAlignment = Alignment.Bottom) {
            // Font sizes are passed through displayService.getFontSize, so the 19/21 and 13/15
            // values are inputs to that scaling rather than final sizes.
            Text(
                text = item.count.toString(),
                color = contentColor,
                fontSize = displayService.getFontSize(19f).sp,
                lineHeight = displayService.getFontSize(21f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = "条",
                color = contentColor,
                fontSize = displayService.getFontSize(19f).sp,
                lineHeight = displayService.getFontSize(21f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(start = 3.dp)
            )
        }
        // The price line alone gets an ellipsis on overflow; the count row only caps itself at one
        // line, so a long count is clipped rather than shortened.
        Text(
            text = formatSmsMoney(item.money) + "元",
            color = subTextColor,
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}
