package cn.valrorio.finance.pages.bookset.manage.create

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
import androidx.compose.foundation.layout.padding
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * ToggleChoice only draws state and has no click handling, so taps must come through the caller's
 * modifier.
 */
@Composable
private fun ToggleChoice(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The adjacent text labels the row, so the icon needs no content description.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(17.5.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 7.5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
    }
}

@Composable
private fun BottomCreateBar(
    modifier: Modifier,
    text: String,
    enabled: Boolean,
    cardBg: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    // Background is applied before navigationBarsPadding, so the card colour reaches under the
    // navigation bar while the content stays above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding()
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The divider sits inside the padded column, so it is inset 15dp from each side.
        DividerLine(color = dividerColor)
        // Clip comes before background and clickable, so both the fill and the press ripple follow
        // the rounded shape. When enabled is false, taps are ignored and the fill turns grey.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(colorResource(if (enabled) R.color.color_C40000 else R.color.color_A9A9A9))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = colorResource(R.color.color_keyboard_confirm_text),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun DividerLine(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}
