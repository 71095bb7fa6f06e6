/*
 * Plays a one-time sideways shake on its content each time a new positive trigger stamp arrives
 * while the box is active. One collector starts on first composition and watches the trigger and
 * active values. For each frame it sets a target offset and duration from the two tables, and an
 * animated float follows that target with a linear tween. ReturnShakeRuntime is asked before each
 * shake starts and told when it finishes.
 */
package cn.valrorio.common.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// 每一帧的水平偏移（dp）与该帧动画时长（毫秒），按下标一一对应。
internal val ReturnShakeOffsets = floatArrayOf(10f, -10f, 8f, -8f, 6f, -6f, 3f, -3f, 0f)
/**
 * The tables are read only up to the shorter length. The waits add up to 100+100+80+80+50+50+20+20
 * plus a final 10, so 510 ms per shake.
 */
internal val ReturnShakeDurations = intArrayOf(100, 100, 80, 80, 50, 50, 20, 20, 10)

/**
 * 通用返回震动盒子：偏移与震动状态只在内部维护，不把局部 offset/shaking 传回页面。
 *
 * @param trigger 震动触发时间戳。
 * @param active 当前条目是否允许执行震动。
 * @param dedupeKey 震动去重键。
 * @param modifier 外部布局修饰符。
 * @param onShakeStart 震动开始回调。
 * @param onShakeEnd 震动结束回调。
 * @param content 子内容。
 */
@Composable
fun ReturnShakeBox(
    trigger: Long,
    active: Boolean,
    dedupeKey: String = "",
    modifier: Modifier = Modifier,
    onShakeStart: () -> Unit = {},
    onShakeEnd: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val latestTrigger by rememberUpdatedState(trigger)
    val latestActive by rememberUpdatedState(active)
    val latestDedupeKey by rememberUpdatedState(dedupeKey)
    val latestDensity by rememberUpdatedState(density)
    val latestOnShakeStart by rememberUpdatedState(onShakeStart)
    val latestOnShakeEnd by rememberUpdatedState(onShakeEnd)
    // Each stamp is handled once. A stamp that arrives while inactive is still recorded, so later
    // setting active alone does not replay it.
    var lastObservedTrigger by remember { mutableLongStateOf(0L) }
    var shaking by remember { mutableStateOf(false) }
    var targetOffsetX by remember { mutableFloatStateOf(0f) }
    var shakeDuration by remember { mutableIntStateOf(ReturnShakeDurations.first()) }

    val shakeOffset by animateFloatAsState(
        targetValue = targetOffsetX,
        animationSpec = tween(
            durationMillis = shakeDuration,
            easing = LinearEasing,
        ),
        label = "ReturnShakeOffset",
    )

    // 只订阅一次；外部参数通过 rememberUpdatedState 同步到执行点。
    LaunchedEffect(Unit) {
        snapshotFlow { latestTrigger to latestActive }
            .collect { (stamp, isActive) ->
                if (stamp <= 0L || stamp == lastObservedTrigger) return@collect
                lastObservedTrigger = stamp
                if (!isActive || shaking) return@collect
                val shakeKey = latestDedupeKey
                // The shake runs only if ReturnShakeRuntime.tryStart accepts this key and stamp;
                // the same pair is passed to finish.
                if (!ReturnShakeRuntime.tryStart(shakeKey, stamp)) return@collect

                shaking = true
                latestOnShakeStart()
                try {
                    val frameCount = minOf(ReturnShakeOffsets.size, ReturnShakeDurations.size)
                    shakeDuration = 0
                    targetOffsetX = 0f
                    // Each frame's tween lasts as long as the wait before the next frame. For
                    // example, frame 0 moves to 10 dp over 100 ms, then after 100 ms the target
                    // becomes -10 dp.
                    for (index in 0 until frameCount) {
                        if (index > 0) delay(ReturnShakeDurations[index - 1].toLong())
                        // The offset is converted from dp to pixels with the current density on
                        // every frame.
                        targetOffsetX = with(latestDensity) { ReturnShakeOffsets[index].dp.toPx() }
                        shakeDuration = ReturnShakeDurations[index]
                    }
                    // This wait lets the last tween, back to 0 over 10 ms, finish before the end
                    // callback.
                    delay(ReturnShakeDurations[frameCount - 1].toLong())
                } finally {
                    shaking = false
                    ReturnShakeRuntime.finish(shakeKey, stamp)
                    latestOnShakeEnd()
                }
            }
    }

    Box(
        modifier = modifier.graphicsLayer {
            // The translation is applied in the graphics layer, so it moves only the drawing and
            // not the layout.
            translationX = shakeOffset
        },
    ) {
        content()
    }
}
