package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

@Composable
fun RowScope.SaleRefundVoucherMoneyRow(detail: CostRefundDailyBillDetail) {
    // Text and colour both test isBlank, so the grey placeholder and the red amount never mix.
    Text(
        text = detail.voucher.money.ifBlank { "请输入" },
        modifier = Modifier
            .width(130.dp)
            .height(28.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(3.dp))
            .padding(
                end = 4.dp
            ),
        color = colorResource(if (detail.voucher.money.isBlank()) R.color.color_8B8B8B else R.color.color_C40000),
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End
    )
    // The 15dp end padding mirrors the default 15dp title start padding.
    Text(
        text = "元",
        modifier = Modifier.padding(
            start = 6.dp,
            end = 15.dp
        ),
        color = colorResource(R.color.color_000000),
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun SaleRefundPanelRow(
    title: String,
    overviewAuth: Boolean,
    closed: Boolean,
    divider: Boolean = true,
    titleStartPadding: Dp = 15.dp,
    leading: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clickable {
                // Without a handler the row is read-only and only explains why
                if (onClick != null) {
                    onClick()
                } else {
                    // The overviewAuth and closed flags only matter here, when no onClick is
                    // supplied.
                    showReadonlyTip(overviewAuth, closed)
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A leading composable replaces the title entirely, so title and titleStartPadding are
        // ignored when it is given.
        if (leading != null) {
            leading()
        } else {
            Text(
                text = title,
                modifier = Modifier.padding(start = titleStartPadding),
                color = colorResource(R.color.color_606060),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        content()
    }
    // The divider sits outside the Row, so it adds 1dp below the 34dp row and is not part of the
    // click area.
    if (divider) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.color_FFFFFF)
        )
    }
}

@Composable
private fun SaleRefundRemarkBox(text: String) {
    // Padding comes before background, so the white rounded card is inset 15dp from each edge.
    // Swapping the two would paint the card full width.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 15.dp)
            .background(
                colorResource(R.color.color_FFFFFF),
                RoundedCornerShape(4.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both sizes go through getFontSize, so line height scales together with the 13sp text.
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(10.dp),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13f).sp,
            lineHeight = displayService.getFontSize(15f).sp
        )
    }
}
