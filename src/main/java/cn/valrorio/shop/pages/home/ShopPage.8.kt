package cn.valrorio.shop.pages.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import kotlinx.coroutines.delay

// One tab with its press feedback and selection indicator.
@Composable
private fun ShopTabItem(
    title: String,
    index: Int,
    currentIndex: Int,
    onClick: (Int) -> Unit
) {
    // Keyed by title, so a tab given a new title starts unpressed with a zero counter.
    val pressed = remember(title) { mutableStateOf(false) }
    // A counter rather than a flag, so every click changes the effect key and restarts the clear
    // timer, even on repeated clicks while still highlighted.
    val pressClickSignal = remember(title) { mutableIntStateOf(0) }
    // The first tab has square left corners and rounded right ones; its press effect below uses
    // the same left position and right side.
    val leftTabShape = if (index == 0) {
        RoundedCornerShape(
            topStart = 0.dp,
            bottomStart = 0.dp,
            topEnd = 3.dp,
            bottomEnd = 3.dp
        )
    } else {
        RoundedCornerShape(3.dp)
    }

    // Clears the press highlight shortly after each click.
    LaunchedEffect(pressClickSignal.intValue) {
        // Skips the first composition, where the counter is still 0 and no click has happened.
        if (pressClickSignal.intValue > 0) {
            // A click within these 120 ms cancels this wait and starts a new one, so the highlight
            // clears 120 ms after the last click.
            delay(120)
            pressed.value = false
        }
    }

    Column(
        modifier = Modifier
            .width(55.dp)
            .height(38.dp)
            .background(
                color = if (pressed.value) {
                    colorResource(R.color.color_pressed)
                } else {
                    Color.Transparent
                },
                shape = leftTabShape
            )
            .pressEffectClickable(
                if (index == 0) PressPosition.Left else PressPosition.Normal,
                if (index == 0) setOf(PressSide.Right) else emptySet(),
                if (index == 0) 15.dp else 0.dp,
                onClick = remember(onClick, index, pressed, pressClickSignal) {
                    {
                        pressed.value = true
                        pressClickSignal.intValue += 1
                        onClick(index)
                    }
                }
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = if (currentIndex == index) {
                colorResource(R.color.color_000000)
            } else {
                colorResource(R.color.color_606060)
            },
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = if (currentIndex == index) FontWeight.Bold else FontWeight.Normal
        )
        // The bar is always laid out, so selection changes only its color, never the tab's height.
        Box(
            modifier = Modifier
                .padding(top = 4.dp)
                .size(30.dp, 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(
                    if (currentIndex == index) {
                        Color(0xFFC40000)
                    } else {
                        colorResource(R.color.color_FFFFFF)
                    }
                )
        )
    }
}
