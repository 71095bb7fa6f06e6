package cn.valrorio.payment.pages.payment.live_streaming

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.payment.R

private val LiveRed = Color(0xFFC40000)

// Agreement row: a divider, a tappable agree toggle with its label, and a tappable protocol link.
@Composable
private fun LiveAgreementRow(
    text: String,
    isAgree: Boolean,
    cardBackground: Color,
    primaryTextColor: Color,
    dividerColor: Color,
    onAgreeToggle: () -> Unit,
    onProtocol: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().background(cardBackground)) {
        HorizontalDivider(color = dividerColor, thickness = 0.5.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .padding(end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon and the agree label share one click target, so tapping either one flips the
            // toggle. The link sits outside this Row, so tapping it opens the protocol without
            // changing isAgree.
            Row(
                modifier = Modifier.clickable { onAgreeToggle.invoke() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(if (isAgree) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp)
                        .size(17.dp)
                )

                Text(
                    text = "我已阅读并同意",
                    modifier = Modifier.padding(start = 8.dp),
                    color = primaryTextColor,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    maxLines = 1
                )
            }

            // weight(1f) gives the link only the width left after the toggle and the closing
            // period. A long protocol title is then cut off with an ellipsis instead of pushing
            // "。" out of the row. Since clickable comes after padding, the 6dp gap before the link
            // does not respond to taps.
            Text(
                text = text,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .weight(1f)
                    .clickable { onProtocol.invoke() },
                color = LiveRed,
                fontSize = getDisplayService().getFontSize(13f).sp,
                textDecoration = TextDecoration.Underline,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            // The period is kept out of the link text so it is not underlined or tappable.
            Text(text = "。", color = primaryTextColor, fontSize = getDisplayService().getFontSize(14f).sp)
        }
    }
}
