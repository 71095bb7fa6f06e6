package cn.valrorio.discover.pages.discover.car_maintain_record.permission

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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

private val MaintainRecordRed = Color(0xFFC40000)

@Composable
private fun AddExternalMemberBar(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Background and border come before both paddings, so the white fill also covers the
    // navigation bar inset added last.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp)
            //  底部安全区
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
private fun PressableAddButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same source is passed to clickable below. A separate instance would leave pressed always
    // false, and with the indication set to null this color swap is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Clip comes first so the background and the click area follow the rounded shape. A 21dp
    // radius on the 42dp height set by the caller gives fully round ends.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(if (pressed) colorResource(R.color.color_pressed) else MaintainRecordRed)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(15.dp)
        )
        // Sizes go through displayService so the text follows its font scaling.
        Text(
            text = "添加其他账本成员",
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = displayService.getFontSize(16f).sp
        )
    }
}
