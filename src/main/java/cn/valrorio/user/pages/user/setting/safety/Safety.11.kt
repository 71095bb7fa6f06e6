package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.CommandMode
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.userPrimaryColor

// Compact on/off switch drawn as a rounded track with a sliding thumb.
@Composable
private fun SafetySwitch(checked: Boolean) {
    // The 18.dp travel is the track's inner width minus the thumb: 44 − 2×2 padding = 40, and 40 −
    // 22 = 18, so the thumb ends flush right.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 18.dp else 0.dp,
        animationSpec = tween(durationMillis = 160),
        label = "safetySwitchThumb",
    )
    val trackColor = if (checked) userPrimaryColor else colorResource(R.color.color_C4C4C4)
    val thumbColor = colorResource(R.color.color_FFFFFF)
    // A 13.dp corner is half the 26.dp height, giving a pill shape. Padding comes after background
    // so the track colour also fills the 2.dp rim around the thumb.
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(trackColor)
            .padding(2.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The 22.dp thumb equals 26 − 2×2, filling the padded height exactly.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset)
                .size(22.dp)
                .clip(CircleShape)
                .background(thumbColor),
        )
    }
}

private fun MutableState<String>.updateString(value: String) {
    this.value = value
}

private fun MutableState<List<String>>.updateStringList(value: List<String>) {
    this.value = value
}

private fun MutableState<String>.updateSecondString(value: String) {
    this.value = value
}

private fun MutableState<CommandMode>.updateCommandMode(value: CommandMode) {
    this.value = value
}
