package cn.valrorio.user.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.user.R

// MenuRow composable: a tappable row with an image, a title, an optional value and
// a trailing icon, which shows a pressed colour while touched or when navigationPressed is set.
@Composable
private fun MenuRow(
    image: Int,
    title: String,
    value: String = "",
    height: Float = 50f,
    navigationPressed: Boolean = false,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    var pendingPressed by remember { mutableStateOf(false) }
    // Any of three sources turns the row pressed: this row's own touch tracking, clickable's press
    // state, or the caller forcing it through navigationPressed.
    val backgroundColor = if (pendingPressed || isPressed || navigationPressed) {
        colorResource(id = R.color.color_pressed)
    } else {
        Color.Transparent
    }
    
    // The background comes after pointerInput and before clickable, so the pressed colour fills
    // the whole row. indication is null, so that colour is the only press feedback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height.dp)
            .pointerInput(Unit) {
                // Sets the pressed colour on touch-down itself, without waiting for clickable's
                // press interaction. requireUnconsumed is false because clickable, further inside
                // the chain, may already have consumed this down.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    pendingPressed = true
                    // Returns on either up or cancellation, such as a scroll taking over the
                    // gesture. The flag is cleared in both cases, so the highlight never sticks.
                    waitForUpOrCancellation()
                    pendingPressed = false
                }
            }
            .background(color = backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // 左侧：图标 + 标题
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = image),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(19.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = title,
                modifier = Modifier.padding(start = 12.5.dp),
                color = colorResource(id = R.color.color_333333),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        
        // 右侧：数值 + 图标
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A blank or whitespace-only value shows no text, leaving just the trailing icon.
            if (value.isNotBlank()) {
                Text(
                    text = value,
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
            
            Icon(
                text = "\uEAC3",
                size = 13f,
                color = colorResource(id = R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 8.dp, end = 15.dp)
            )
        }
    }
}
