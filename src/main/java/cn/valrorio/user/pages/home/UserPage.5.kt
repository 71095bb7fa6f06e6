package cn.valrorio.user.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.models.UserInfo

// Trade summary card: lays out the real-name, corporate, coin and VIP metrics,
// plus the invoice row when finance is not shown.
@Composable
private fun UserTradeCard(
    user: UserInfo,
    myCoin: Int,
    corps: List<Map<String, Any?>>,
    invoices: List<Map<String, Any?>>,
    showFinance: Boolean,
    onIdcardClick: () -> Unit,
    onCorpClick: () -> Unit,
    onCoinClick: () -> Unit,
    onVipClick: () -> Unit,
    onInvoiceClick: () -> Unit
) {
    // One shape serves both clip and background so their corners line up.
    val shape = RoundedCornerShape(10.dp)

    // Card height must track the content below: 97.5dp fits the metrics row alone, while 138dp
    // leaves 48dp under the 90dp row for the divider and invoice row.
    Box(
        modifier = Modifier
            .padding(start = 15.dp, top = 15.dp, end = 15.dp)
            .fillMaxWidth()
            .height(if (showFinance) 97.5.dp else 138.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFFAEAC4),
                        Color(0xFFEFC47C),
                    )
                ),
                shape = shape
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // When finance is shown this row is as tall as the card, so the metrics centre
            // vertically in the whole card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (showFinance) 97.5.dp else 90.dp)
                    .padding(start = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only this exact status text counts as completed; any other value shows as
                // incomplete.
                RealNameMetric(
                    completed = user.identity.status == "已实名",
                    onClick = onIdcardClick,
                    modifier = Modifier.weight(1f)
                )

                // Approved when any entry has status 1; an empty list is never approved.
                CorpMetric(
                    statusText = corpStatusText(corps),
                    approved = corps.any { it["status"].asInt() == 1 },
                    onClick = onCorpClick,
                    modifier = Modifier.weight(1f)
                )

                CoinMetric(
                    coin = myCoin,
                    onClick = onCoinClick,
                    modifier = Modifier.weight(1f)
                )

                VipMetric(
                    userInfo = user,
                    onClick = onVipClick,
                    modifier = Modifier.weight(1f)
                )
            }

            // Adding or removing children here needs a matching change to the card height above,
            // or the invoice row gets clipped.
            if (!showFinance) {
                // Limits the divider to 92% of the card width.
                Box(
                    modifier = Modifier.fillMaxWidth(0.92f),
                    contentAlignment = Alignment.TopStart
                ) {
                    DividerLine(
                        start = 20.dp,
                        alpha = 0.5f,
                        color = Color(0xFFFFEAC4)
                    )
                }

                InvoiceRow(
                    userInfo = user,
                    rechargeRecords = invoices,
                    onInvoice = onInvoiceClick
                )
            }
        }
    }
}
