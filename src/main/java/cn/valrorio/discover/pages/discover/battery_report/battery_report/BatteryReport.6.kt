package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.GifResourceImage
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

// Composable rows used on the battery report page: one for the VIN confirmation field
// and one for the protocol agreement.
private val BatteryRed = Color(0xFFC40000)

/**
 * Agreement line with a check icon, a label and an underlined protocol link.
 */
@Composable
private fun ProtocolAgreeRow(
    checked: Boolean,
    textColor: Color,
    modifier: Modifier = Modifier,
    onToggle: () -> Unit,
    onProtocol: () -> Unit
) {
    // The whole row toggles the checkbox. The protocol link below has its own clickable, which
    // takes the tap first, so tapping the link opens the protocol without toggling.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp)
            .clickable { onToggle() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(
                if (checked) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 5.dp)
                .size(16.dp)
        )
        Text(
            text = "我已经阅读并同意",
            color = textColor,
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
        Text(
            text = "《历史车况查询服务协议》",
            color = BatteryRed,
            fontSize = getDisplayService().getFontSize(12f).sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable { onProtocol() }
        )
    }
}

/**
 * Tappable VIN field. It shows the VIN or a placeholder, a divider and an optional cursor.
 */
@Composable
private fun VinConfirmRow(
    vin: String,
    isVinVerify: Boolean,
    showCursor: Boolean,
    textColor: Color,
    borderColor: Color,
    dividerColor: Color,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // clip comes before background and clickable so the fill and ripple stay inside the rounded
    // corners. Padding comes after clickable, so the padded edges still take taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(6.dp))
            .border(0.5.dp, borderColor, RoundedCornerShape(6.dp))
            .background(backgroundColor)
            .clickable { onClick() }
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.vin_icon),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(22.dp),
            contentScale = ContentScale.Fit
        )
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .width(1.dp)
                .height(18.dp)
                .background(dividerColor)
        )
        // isBlank treats a whitespace-only VIN as empty, so it shows the placeholder.
        val displayText = vin.ifBlank { "输入车架号" }
        // The colour depends only on isVinVerify, so the placeholder also turns red when
        // verification is false.
        Text(
            text = displayText,
            modifier = Modifier.weight(1f),
            color = if (isVinVerify) textColor else BatteryRed,
            fontSize = getDisplayService().getFontSize(if (vin.isBlank()) 16f else 18f).sp,
            fontWeight = if (vin.isBlank()) FontWeight.Normal else FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The blinking cursor GIF is drawn only while showCursor is true. When hidden, it takes no
        // space.
        if (showCursor) {
            GifResourceImage(
                resId = R.drawable.cursor,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .width(1.dp)
                    .height(24.dp),
            )
        }
    }
}
