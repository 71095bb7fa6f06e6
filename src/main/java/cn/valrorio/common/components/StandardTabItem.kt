/*
 * Draws one clickable tab for a horizontal tab row: a single-line title, a red underline when
 * selected, and an optional count badge at its top-end corner. The pressed tint comes from two
 * sources, either of which turns it on: the live pressed state of the interaction source, and a
 * tap-feedback flag. A click sets that flag, and a launched effect clears it after a fixed delay,
 * so even a very quick tap shows the tint. Sizes and colours come from the private constants at
 * the end of the file, and font sizes pass through displayService.getFontSize.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R
import cn.valrorio.common.services.displayService

import kotlinx.coroutines.delay

/**
 * How long, in milliseconds, the pressed tint stays after a click before the effect clears it.
 */
private val StandardTabPressFeedbackMillis = 100L

@Composable
fun StandardTabItem(
    title: String,
    selected: Boolean,
    indicatorWidth: Dp,
    startPadding: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minWidth: Dp? = null,
    first: Boolean = false,
    badgeCount: Int = 0,
    selectedTextColor: Color? = null,
    textOffsetY: Dp = 0.dp
) {
    // Keyed on title, so a tab whose title changes gets a fresh interaction source and fresh
    // feedback state.
    val interactionSource = remember(title) { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // True while the post-click tint should show, alongside the live pressed state.
    val tapFeedback = remember(title) { mutableStateOf(false) }
    // Click counter used only as the LaunchedEffect key; incrementing it restarts the effect even
    // when tapFeedback is already true.
    val tapFeedbackSignal = remember(title) { mutableIntStateOf(0) }
    val itemShape = if (first) {
        RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 3.dp,
            bottomEnd = 3.dp,
            bottomStart = 0.dp
        )
    } else {
        RoundedCornerShape(3.dp)
    }

    // Keep the pressed tint visible briefly after a tap.
    LaunchedEffect(tapFeedbackSignal.intValue) {
        // The guard skips the first composition, where the counter is 0. A new click restarts the
        // effect and cancels a pending delay, so two taps 60 ms apart keep the tint until 100 ms
        // after the second.
        if (tapFeedbackSignal.intValue > 0) {
            delay(StandardTabPressFeedbackMillis)
            tapFeedback.value = false
        }
    }

    // Background and clickable come before padding, so the tint and the touch area cover the whole
    // tab, padding included. The first tab is drawn above its neighbours, where its square left
    // edge meets the row start.
    Box(
        modifier = modifier
            .then(if (minWidth != null) Modifier.widthIn(min = minWidth) else Modifier)
            .height(StandardTabHeight)
            .zIndex(if (first) 1f else 0f)
            .background(
                color = if (isPressed || tapFeedback.value) colorResource(R.color.color_pressed) else Color.Transparent,
                shape = itemShape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                // The flag and counter are set before onClick, so the tint shows whatever the
                // callback does.
                tapFeedback.value = true
                tapFeedbackSignal.intValue += 1
                onClick()
            }
            .padding(start = startPadding, end = StandardTabEndPadding)
    ) {
        // The text box (31 dp) plus the indicator (4 dp) fill exactly the 35 dp tab height, so
        // with top arrangement the indicator sits on the bottom edge.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .height(StandardTabHeight),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .height(StandardTabTextHeight)
                    .offset(y = textOffsetY),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = title,
                    color = if (selected) {
                        // With no selectedTextColor, selected text uses the same red as the
                        // indicator.
                        selectedTextColor ?: TabIndicatorColor
                    } else {
                        colorResource(R.color.color_606060)
                    },
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1
                )
            }
            if (selected) {
                Box(
                    modifier = Modifier
                        .width(indicatorWidth)
                        .height(StandardTabIndicatorHeight)
                        .background(
                            color = TabIndicatorColor,
                            shape = RoundedCornerShape(StandardTabIndicatorRadius)
                        )
                )
            }
        }
        // A zero or negative count shows no badge, so StandardTabBadge only receives positive
        // counts.
        if (badgeCount > 0) {
            StandardTabBadge(
                count = badgeCount,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = StandardTabBadgeOffsetX, y = StandardTabBadgeOffsetY)
                    .zIndex(1f)
            )
        }
    }
}

@Composable
private fun StandardTabBadge(
    count: Int,
    modifier: Modifier = Modifier
) {
    val text = if (count > 99) "99+" else count.toString()
    // Width follows digit count: 5 gives a 19 dp square, which the 9.5 dp radius turns into a
    // circle; 42 gives 25 dp; 150 shows "99+" at 32 dp.
    val badgeSizeModifier = when {
        count < 10 -> modifier.size(StandardTabBadgeHeight)
        count > 99 -> modifier.width(32.dp).height(StandardTabBadgeHeight)
        else -> modifier.width(25.dp).height(StandardTabBadgeHeight)
    }
    Box(
        modifier = badgeSizeModifier
            .background(
                color = TabBadgeColor,
                shape = RoundedCornerShape(StandardTabBadgeRadius)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = displayService.getFontSize(12f).sp,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Shared by the outer box and the inner column, so both have the same height.
 */
private val StandardTabHeight = 35.dp
private val StandardTabTextHeight = 31.dp
private val StandardTabEndPadding = 5.dp

private val TabIndicatorColor = Color(0xFFC40000)
private val TabBadgeColor = Color(0xFFFF0000)
private val StandardTabIndicatorHeight = 4.dp
private val StandardTabIndicatorRadius = 2.dp
private val StandardTabBadgeHeight = 19.dp
/**
 * Half the 19 dp badge height, which makes the badge ends fully round.
 */
private val StandardTabBadgeRadius = 9.5.dp
private val StandardTabBadgeOffsetX = 5.dp
/**
 * The negative y lifts the badge 4 dp above the tab's top edge, while x pushes it 5 dp further
 * toward the end edge.
 */
private val StandardTabBadgeOffsetY = (-4).dp
