package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.components.AutoScalePersonDateLayout
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import coil.compose.AsyncImage

@Composable
private fun SaleRefundPersonDateRow(bill: CostRefundDailyBillDetail, overviewAuth: Boolean) {
    SaleRefundPanelRow("收款人/日期", overviewAuth, bill.closed) {
        // Read once so the width that is measured and the name that is drawn are the same string.
        val name = bill.bookkeeperName()
        val hasPortrait = bill.bookkeeperInfo.portrait.isNotBlank()
        // The reserved widths differ by 27dp, which is the 22dp avatar plus its 5dp end padding.
        // Keep them in step if either size changes.
        AutoScalePersonDateLayout(
            name,
            bill.date,
            displayService.getFontSize(15f),
            displayService.getFontSize(15f),
            // Leave room for the avatar when the bookkeeper has one
            if (hasPortrait) 72.dp else 45.dp,
            Modifier
                .weight(1f)
                .height(33.dp)
                .padding(end = 15.dp),
        ) { textScale ->
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar, name and icon are grouped so they stay together as one block, placed
                // before the date in the right-aligned row.
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is drawn only under the same hasPortrait check that chose the
                    // wider reservation. Changing one without the other makes the text overflow or
                    // leaves a gap.
                    if (hasPortrait) {
                        AsyncImage(
                            model = bill.bookkeeperInfo.portrait,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 5.dp)
                                .size(22.dp)
                                .clip(CircleShape)
                                .border(0.5.dp, colorResource(R.color.color_DCDCDC), CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // Font size and line height use the same textScale as the date, scaling the
                    // 15f/17f base sizes, so both texts shrink together to fit.
                    Text(
                        name,
                        color = colorResource(
                            if (bill.hasBookkeeperName()) R.color.color_333333 else R.color.color_8B8B8B
                        ),
                        fontSize = (displayService.getFontSize(15f) * textScale).sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = (displayService.getFontSize(17f) * textScale).sp,
                        maxLines = 1,
                    )
                    Icon(
                        "\ueab5",
                        14f,
                        colorResource(R.color.color_000000),
                        modifier = Modifier.padding(start = 6.dp, end = 5.dp),
                    )
                }
                Text(
                    bill.date,
                    modifier = Modifier.padding(end = 6.dp),
                    color = colorResource(R.color.color_333333),
                    fontSize = (displayService.getFontSize(15f) * textScale).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (displayService.getFontSize(17f) * textScale).sp,
                    maxLines = 1,
                )
                Icon("\ueab5", 14f, colorResource(R.color.color_000000))
            }
        }
    }
}

@Composable
private fun SaleRefundAccountRow(
    bill: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    overviewAuth: Boolean,
) {
    // Uses the same panel wrapper as the payee/date row, passing the same overviewAuth and closed
    // flags.
    SaleRefundPanelRow("收入账户", overviewAuth, bill.closed) {
        SaleRefundAccountRowContent(bill, payTypes, showBalance)
    }
}
