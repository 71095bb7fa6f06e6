/*
 * Makes an element clickable, adds an optional pressed-background highlight, and pads its content
 * according to where the element sits in a rounded group. When the effect is on, a pointerInput on
 * the Initial pass turns each gesture into Press, then Release or Cancel, on its own interaction
 * source. The indication draws from that source, using a shape picked from the PressPosition.
 * clickable keeps a separate source and draws nothing itself. Padding comes after clickable, so it
 * sits inside the click and highlight area.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.shape.AbsoluteRoundedCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R

/**
 * 下沉分组内元素的标准按下效果点击扩展，使用统一的圆角和内边距尺寸。
 *
 * @param position 当前元素在圆角分组中的位置。
 * @param tightSides 需要额外加上内容内边距的边。
 * @param edgeContentInset 指定边下内容额外向背景内侧收缩的距离。
 * @param showPressEffect 是否展示按下背景动画。
 * @param enabled 是否可点击。
 * @param onClickLabel 无障碍点击标签。
 * @param role 无障碍语义角色，例如 Role.Button。
 * @param onClick 点击回调。
 */
@Composable
fun Modifier.pressEffectClickable(
    position: PressPosition = PressPosition.Normal,
    tightSides: Set<PressSide> = emptySet(),
    edgeContentInset: Dp = 0.dp,
    showPressEffect: Boolean = true,
    minimumPressDurationMillis: Long = PressEffectDefaults.QuickTapDurationMillis,
    enabled: Boolean = true,
    onClickLabel: String? = null,
    role: Role? = null,
    onClick: () -> Unit
): Modifier {
    val pressedColor = colorResource(R.color.color_pressed)
    // The shape is rebuilt only when position changes. The indication below is rebuilt only when
    // the color or the shape changes.
    val pressEffectShape = remember(position) { position.toPressEffectShape() }
    val pressBackgroundIndication = remember(pressedColor, pressEffectShape) {
        PressBackgroundIndication(
            color = pressedColor,
            shape = pressEffectShape
        )
    }
    // This source is kept apart from clickInteractionSource, so the highlight follows this gesture
    // loop's cancel rules and not the ones clickable uses.
    val pressInteractionSource = remember { MutableInteractionSource() }

    // 按压反馈由单独的 InteractionSource 驱动：
    // 1) 展示按压效果时，clickable 不使用 indication，由自定义背景 indication 负责反馈。
    // 2) 按下后若发生明显滑动或事件被消费，则发出 Cancel 取消按压反馈。
    val clickInteractionSource = remember { MutableInteractionSource() }
    // With the custom effect on, passing null stops clickable from drawing a second highlight over
    // the custom one.
    val clickIndication = if (showPressEffect) null else LocalIndication.current

    val paddingSize = PressEffectDefaults.ContentPadding
    // The inset only pads the outer edge: Left pads the left side and Right pads the right side.
    // For example, Left with a 4.dp inset and PressSide.Left in tightSides gives a left padding of
    // 4.dp plus ContentPadding.
    val visualStartInset = if (position == PressPosition.Left) edgeContentInset else 0.dp
    val visualEndInset = if (position == PressPosition.Right) edgeContentInset else 0.dp
    return this
        .then(
            if (showPressEffect) {
                Modifier
                    // 在 Initial Pass 监听按下和释放（不消费事件），通过 InteractionSource 发出 Press/Release 供 indication 响应
                    .pointerInput(enabled, pressInteractionSource) {
                        // The block is keyed on enabled, so it restarts when enabled is toggled.
                        // While disabled, no press is ever emitted.
                        if (!enabled) return@pointerInput
                        awaitEachGesture {
                            // Reading the Initial pass with requireUnconsumed = false sees the
                            // down before any child does, even if a child consumes it. Nothing is
                            // consumed here, so clickable still receives the events.
                            val down =
                                awaitFirstDown(
                                    requireUnconsumed = false,
                                    pass = PointerEventPass.Initial
                                )
                            val pressInteraction = PressInteraction.Press(down.position)
                            pressInteractionSource.tryEmit(pressInteraction)
                            var totalDrag = Offset.Zero
                            // 已发出 Release 或 Cancel 时为 true，避免重复发出 Cancel
                            var pressEnded = false
                            try {
                                while (true) {
                                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                                    // If the tracked pointer is missing from an event, the loop
                                    // ends and the finally block emits Cancel.
                                    val change = event.changes.firstOrNull { it.id == down.id }
                                            ?: break
                                    // Movement is summed from the down position, so slow drifts
                                    // add up toward the slop.
                                    totalDrag += change.positionChange()
                                    if (!change.pressed) {
                                        pressInteractionSource.tryEmit(
                                            PressInteraction.Release(pressInteraction)
                                        )
                                        pressEnded = true
                                        return@awaitEachGesture
                                    }
                                    // A child consuming the change, or total movement beyond touch
                                    // slop, cancels the highlight. For example, two moves of (3,
                                    // 4) give a distance of 10, which exceeds a slop of 8 px.
                                    if (change.isConsumed || totalDrag.getDistance() > viewConfiguration.touchSlop) {
                                        pressInteractionSource.tryEmit(
                                            PressInteraction.Cancel(pressInteraction)
                                        )
                                        pressEnded = true
                                        return@awaitEachGesture
                                    }
                                }
                            } finally {
                                // This also runs on break and on coroutine cancellation, for
                                // example when the pointerInput restarts. That way the highlight
                                // never stays stuck in the pressed state.
                                if (!pressEnded) {
                                    pressInteractionSource.tryEmit(
                                        PressInteraction.Cancel(pressInteraction)
                                    )
                                }
                            }
                        }
                    }
                    .indication(pressInteractionSource, pressBackgroundIndication)
            } else {
                Modifier
            }
        )
        .clickable(
            interactionSource = clickInteractionSource,
            indication = clickIndication,
            enabled = enabled,
            onClickLabel = onClickLabel,
            role = role,
            onClick = onClick
        )
        .absolutePadding(
            left = visualStartInset +
                if (tightSides.contains(PressSide.Left)) paddingSize else 0.dp,
            top = if (tightSides.contains(PressSide.Top)) paddingSize else 0.dp,
            right = visualEndInset +
                if (tightSides.contains(PressSide.Right)) paddingSize else 0.dp,
            bottom = if (tightSides.contains(PressSide.Bottom)) paddingSize else 0.dp
        )
}

/**
 * Left rounds only its right-hand corners and Right only its left-hand corners, so neighbours in a
 * row meet with square edges. Absolute shapes ignore layout direction.
 */
private fun PressPosition.toPressEffectShape(): Shape {
    val radius: Dp = PressEffectDefaults.CornerRadius
    return when (this) {
        PressPosition.Normal -> RoundedCornerShape(radius)
        PressPosition.Left -> AbsoluteRoundedCornerShape(
            topLeft = 0.dp,
            topRight = radius,
            bottomRight = radius,
            bottomLeft = 0.dp
        )
        PressPosition.Right -> AbsoluteRoundedCornerShape(
            topLeft = radius,
            topRight = 0.dp,
            bottomRight = 0.dp,
            bottomLeft = radius
        )
        // FullRow has square corners on every side.
        PressPosition.FullRow -> AbsoluteRoundedCornerShape(0.dp)
    }
}
