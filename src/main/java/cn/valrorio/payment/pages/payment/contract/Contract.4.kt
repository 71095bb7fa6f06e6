package cn.valrorio.payment.pages.payment.contract

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.R

// This part of the contract screen holds the gold and white colours and the
// ContractHeader composable that draws the top banner with its balance and settings link.
private val ContractGold = Color(0xFFF6E0C7)
private val ContractWhite = Color(0xFFFFFFFF)

@Composable
private fun ContractHeader(
    remainingCount: Int,
    bookCount: Int,
    canSetOmit: Boolean,
    statusBarTop: Dp,
    onBack: () -> Unit,
    onRecord: () -> Unit,
    onSettingClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val navHeight = 44.dp + statusBarTop
    val headerHeight = 195.dp
    // Clamped at zero because a status bar taller than 151dp would make navHeight exceed the 195dp
    // header and give a negative height. With statusBarTop = 24dp, navHeight is 68dp and
    // contentHeight is 127dp.
    val contentHeight = (headerHeight - navHeight).coerceAtLeast(0.dp)
    Box(modifier = modifier.fillMaxWidth().height(headerHeight)) {
        // FillBounds stretches the image to the box in both directions, ignoring its aspect ratio.
        Image(
            painter = painterResource(R.drawable.contract_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // A transparent background lets the banner image show behind the nav bar.
        NavBar(
            title = "电子合同充值",
            backgroundColor = Color.Transparent,
            titleColor = ContractGold,
            iconColor = ContractWhite,
            onBack = onBack,
            rightActions = {
                NavBarAction("合同记录", onClick = onRecord, color = ContractWhite, textColor = ContractWhite)
            }
        )
        // The top padding comes before height, so the column spans navHeight + contentHeight,
        // which is the full 195dp when not clamped, and its content is centred only in the area
        // below the nav bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = navHeight)
                .height(contentHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Bottom alignment plus the 5dp bottom padding on the two small labels keeps them low
            // beside the large count.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Center) {
                Text(
                    "剩余",
                    color = ContractGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp,
                    modifier = Modifier.padding(end = 4.dp, bottom = 5.dp)
                )
                // The count uses a fixed 37.5sp, unlike the labels, which go through the display
                // service's font scaling.
                Text(
                    remainingCount.toString(),
                    color = ContractGold,
                    fontSize = 37.5.sp,
                    lineHeight = 37.5.sp,
                    modifier = Modifier.padding(horizontal = 10.dp)
                )
                Text(
                    "份",
                    color = ContractGold,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    lineHeight = getDisplayService().getFontSize(17.5f).sp,
                    modifier = Modifier.padding(bottom = 5.dp)
                )
            }
            // When canSetOmit is false the pill is not drawn, so bookCount is never shown and
            // onSettingClick can never fire.
            if (canSetOmit) {
                // Order matters here: clip comes before background and clickable so the gold fill
                // and the touch ripple follow the rounded pill, and the inner padding comes last
                // so the whole pill, padding included, is clickable.
                Row(
                    modifier = Modifier
                        .padding(top = 15.dp)
                        .height(30.dp)
                        .clip(RoundedCornerShape(22.5.dp))
                        .background(ContractGold)
                        .clickable { onSettingClick() }
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "已设置${bookCount}个账本可使用",
                        color = Color(0xFF272727),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Icon("\ueac3", size = 14f, color = Color(0xFF272727), modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
