/*
 * Wraps content in a pull-to-refresh box that moves the content down as the user drags, with a
 * status header shown in the gap above it. Refresher reads the pull state's distanceFraction and
 * turns it into a dp offset through calculateRefreshOffset, or uses the fixed REFRESH_HEIGHT while
 * refreshing. It gives that value to RefresherHeader as its height and to the content as its
 * downward shift. RefresherHeader picks its symbol and label from three states: pulling below the
 * threshold, pulled past it, and refreshing.
 */
package cn.valrorio.common.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R
import cn.valrorio.common.services.displayService

import kotlin.math.roundToInt

/**
 * 下拉刷新容器
 * @param refreshing 是否正在刷新
 * @param onRefresh 刷新回调
 * @param modifier 修饰符
 */
@Composable
fun Refresher(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    onPullingChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val state = rememberPullToRefreshState()
    // True while refreshing or while any drag distance remains; keying LaunchedEffect on it
    // reports only the first value and each flip, not every frame of the drag.
    val pulling = refreshing || state.distanceFraction > 0f
    LaunchedEffect(pulling) {
        onPullingChange(pulling)
    }
    Box(
        modifier = modifier
            .pullToRefresh(
                isRefreshing = refreshing,
                state = state,
                onRefresh = onRefresh
            )
    ) {
        // 刷新状态使用固定下移距离，保持头部停留；松手前保持 0~2H。
        val refreshOffset = if (refreshing) REFRESH_HEIGHT else calculateRefreshOffset(state.distanceFraction)
        // The header's height equals the content's shift, so it fills exactly the gap opened above
        // the content.
        RefresherHeader(
            refreshing = refreshing,
            progress = state.distanceFraction,
            modifier = Modifier
                .fillMaxWidth()
                .height(refreshOffset.dp)
                .align(Alignment.TopCenter)
        )
        // offset shifts the content without resizing it, so its lower part is pushed past the
        // bottom edge by refreshOffset.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = refreshOffset.dp),
        ) {
            content()
        }
    }
}

@Composable
fun RefresherHeader(
    refreshing: Boolean,
    progress: Float,
    modifier: Modifier = Modifier
) {
    // Returning here skips creating the infinite transition, so no rotation runs while the header
    // has no height.
    if (!refreshing && progress <= 0f) return
    // A fraction of 1 or more means the drag has passed the threshold; this order must match the
    // label choice below so symbol and text agree.
    val icon = when {
        refreshing -> "\uE614"
        progress >= 1f -> "\uEAB6"
        else -> "\uEAB5"
    }
    val transition = rememberInfiniteTransition(label = "RefresherLoading")
    val loadingRotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 850, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "RefresherLoadingRotation"
    )
    val text = when {
        refreshing -> "正在刷新..."
        progress >= 1f -> "松开刷新"
        else -> "下拉刷新"
    }
    Row(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            symbol = icon,
            iconSize = 16f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = if (refreshing) Modifier.rotate(loadingRotation) else Modifier
        )
        Spacer(modifier = Modifier.size(8.dp, 1.dp))
        Text(
            text = text,
            color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(13f).sp
        )
    }
}

/**
 * Follows the finger up to one header height, then moves at 0.45 of the drag, capped at
 * MAX_DRAG_HEIGHT: 0.5 gives 30, 2 gives 60 + 27 = 87, and 4 gives 141, which is capped to 120.
 */
private fun calculateRefreshOffset(progress: Float): Int {
    if (progress <= 0f) return 0
    if (progress <= 1f) {
        return (progress * REFRESH_HEIGHT).roundToInt()
    }
    return (REFRESH_HEIGHT + (progress - 1f) * REFRESH_HEIGHT * 0.45f)
        .roundToInt()
        .coerceAtMost(MAX_DRAG_HEIGHT)
}

/**
 * Values are in dp; they are converted with .dp where used.
 */
private const val REFRESH_HEIGHT = 60
private const val MAX_DRAG_HEIGHT = REFRESH_HEIGHT * 2
