package cn.valrorio.discover.pages.discover.battery_report.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

private val BatteryRed = Color(0xFFC40000)

@Composable
private fun AddExternalMemberBar(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Navigation bar padding is added after the background and border, so the white bar reaches
    // under the system navigation bar while the button stays above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PressableAddButton(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            onClick = onClick
        )
    }
}

@Composable
private fun PressableAddButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // The pressed state is read from the same source given to clickable below, so the color
    // follows real presses. A separately remembered source would leave isPressed always false.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Clipping comes before background so the fill takes the rounded shape. A 21dp radius is half
    // of the 42dp height given by the bar, which makes both ends fully round.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            // Pressed feedback is drawn through the background color instead of an indication
            .background(if (isPressed) colorResource(R.color.color_pressed) else BatteryRed)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the text beside it already names the action.
        Image(
            painter = painterResource(R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(15.dp)
        )
        Text(
            text = "添加其他账本成员",
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            lineHeight = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}
