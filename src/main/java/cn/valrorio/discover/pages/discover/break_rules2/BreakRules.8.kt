package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import cn.valrorio.discover.R

/**
 * Fully opaque red, used for the protocol link.
 */
private val BreakRulesRed = Color(0xFFC40000)

@Composable
private fun BreakRulesDivider() {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(colorResource(R.color.color_DCDCDC)))
}

// Agreement row: the toggle icon and the leading label both toggle, the protocol link opens the protocol.
@Composable
private fun BreakRulesProtocolRow(checked: Boolean, onToggle: () -> Unit, onProtocol: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller owns the checked state; this row only swaps the drawable and reports taps.
        Image(
            painterResource(if (checked) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(17.dp).clickable(onClick = onToggle)
        )
        // The padding comes before clickable, so the 6dp gap after the icon does not respond to
        // taps. Only the label text toggles.
        Text(
            "使用本服务表明您已同意",
            modifier = Modifier.padding(start = 6.dp).clickable(onClick = onToggle),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp
        )
        Text(
            "《用户协议》",
            modifier = Modifier.clickable(onClick = onProtocol),
            color = BreakRulesRed,
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

/**
 * The caller's modifier is applied first, so its width or weight wraps the fixed 44dp height and
 * the clipping.
 */
@Composable
private fun BreakRulesButton(
    text: String,
    background: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the 6dp rounded corners. Moving clip after them would draw square corners.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = displayService.getFontSize(14f).sp, fontWeight = FontWeight.Bold)
    }
}
