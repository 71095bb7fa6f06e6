package cn.valrorio.payment.pages.payment.sms

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.R

private val SmsRed = Color(0xFFC40000)

private val SmsWhite = Color(0xFFFFFFFF)

/**
 * Bottom bar for the SMS payment page, with an agreement row above a pay button. isAgree only
 * picks the checkbox image. Whether paying is enabled depends on selected alone.
 */
@Composable
private fun SmsBottomBar(
    isAgree: Boolean,
    payText: String,
    selected: Boolean,
    agreeOffset: Dp,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    selectedColor: Color,
    onToggleAgree: () -> Unit,
    onProtocolClick: () -> Unit,
    onPayClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // navigationBarsPadding sits after background, so the card colour also fills the area behind
    // the navigation bar while the content stays above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBackground)
            .navigationBarsPadding()
    ) {
        // The whole agreement row is shifted horizontally by agreeOffset. The offset changes only
        // where it is drawn, not its layout space, so a nonzero value can move content past the
        // edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .offset(x = agreeOffset)
                .background(cardBackground),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox image and the "我已阅读并同意" label share one press target, so tapping either
            // calls onToggleAgree.
            Row(
                modifier = Modifier.pressEffectClickable(PressPosition.Normal, onClick = onToggleAgree),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(
                        if (isAgree) R.drawable.toggle_check else R.drawable.toggle_bg
                    ),
                    contentDescription = null,
                    modifier = Modifier.padding(start = 25.dp, end = 8.dp).size(17.dp)
                )
                // Font sizes go through getDisplayService().getFontSize before conversion to sp,
                // so the base values 13, 14 and 18 here are scaled there.
                Text(
                    text = "我已阅读并同意",
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            }
            // The protocol title is the only child with a weight, and fill = false lets it shrink
            // without stretching. A long title ellipsizes on one line instead of pushing the
            // closing "。" off the row. It has its own click handler, separate from the agree
            // toggle.
            Text(
                text = "《示例抽奖功能使用协议》",
                color = SmsRed,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .padding(start = 2.dp)
                    .weight(1f, fill = false)
                    .pressEffectClickable(PressPosition.Normal, onClick = onProtocolClick),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "。",
                color = primaryTextColor,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }

        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(cardBackground),
            contentAlignment = Alignment.Center
        ) {
            // Pay button width is 0.867 of the bar; height 42 with corner radius 21 gives fully
            // rounded ends. It only responds when selected is true, and otherwise shows the grey
            // color_A9A9A9 fill, so the colour and the click state always change together.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.867f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(
                        if (selected) selectedColor
                        else colorResource(R.color.color_A9A9A9)
                    )
                    .clickable(enabled = selected) { onPayClick() },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = payText,
                    color = SmsWhite,
                    fontSize = getDisplayService().getFontSize(18f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
