/*
 * Shows one line of text in a clipped box of fixed height and, when scrolling is on, moves it left
 * by animating an x offset in pixels down to minus the text width, then restarts it from past the
 * right edge. The text is measured once for each text, size and weight. The container width comes
 * from onSizeChanged and sets the scroll range, distances and durations. When any of these change,
 * the LaunchedEffect restarts. Speed is a fixed number of pixels per second, and no pass is
 * shorter than 1200 ms.
 */
package cn.valrorio.common.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import kotlin.math.max
import kotlin.math.roundToInt

// 文字为空时的占位字符：只占位不显示，用于让容器正常渲染并参与滚动计算
private const val BOARD_MARQUEE_DEFAULT_TEXT = " "

/**
 * 文字从容器右侧最右边进入，向左滚动后离开容器（循环出现）。
 * @param text 文字内容，默认空字符串时按单个空格占位、先渲染再等动态赋值
 * @param start 启动标记，默认 true；false 时显示单行但不滚动；true 为文字从右边进入滚动
 * @param step 速度级别（1,2,3,4,5,...）：数值越大文字走得越快，小于 1 时按 1；默认 6
 * @param loop 滚动轮数；默认 -1（≤0）表示一直滚动，其他值表示滚动指定次数后停止
 * @param fromStart true=首轮从 0（容器左侧）起跑；false=首轮从最右进入；之后的循环都从最右进入
 * @param alwaysScroll true=始终从右向左滚动（不按文字长短切静态）；false=不滚动，静态显示
 * @param minScrollWidth 最小滚动宽度（dp），默认 0。若计算出的滚动范围小于此值，则用 minScrollWidth 作为滚动范围
 * @param traceEnabled 日志开关（默认 false），当前未使用
 * @param traceTag 日志标记词（默认空），当前未使用
 * @param fontColor 文字颜色，默认黑色
 * @param fontSize 字体大小（sp），默认 14sp，≤0 时按 14sp
 * @param fontWeight 字体粗细，默认常规
 * @param horizontalPadding 容器左、右内边距（dp），默认 0；内容从容器内侧起算
 * @param heightValue 容器高度（dp），默认 26dp
 * @param cycleGapWidth 两次循环之间预留的空白宽度（dp）：数值越大两次循环的间隔越长。≤0 时按 1dp，默认 24
 */
@Composable
fun BoardMarquee(
    text: String = "",
    start: Boolean = true,
    step: Float = 6f,
    loop: Int = -1,
    fromStart: Boolean = true,
    alwaysScroll: Boolean = true,
    minScrollWidth: Float = 0f,
    traceEnabled: Boolean = false,
    traceTag: String = "",
    fontColor: Color = Color.Black,
    fontSize: Float = 14f,
    fontWeight: FontWeight = FontWeight.Normal,
    horizontalPadding: Float = 0f,
    heightValue: Float = 26f,
    cycleGapWidth: Float = 24f
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()

    val fontSizeSp = if (fontSize > 0f) fontSize else 14f
    val displayText = if (text.isNotEmpty()) text else BOARD_MARQUEE_DEFAULT_TEXT
    val gapPx = with(density) { (if (cycleGapWidth <= 0f) 1f else cycleGapWidth).dp.toPx() }
    val horizontalPaddingPx = with(density) { horizontalPadding.dp.toPx() }
    val minScrollWidthPx = with(density) { minScrollWidth.dp.toPx() }
    val textStyle = TextStyle(
        color = fontColor,
        fontSize = displayService.getFontSize(fontSizeSp).sp,
        fontWeight = fontWeight
    )

    // 按文字、字号、字重缓存测量结果，避免每帧重新排版（动画期间文字宽度不变）
    val measuredLayout = remember(displayText, fontSizeSp, fontWeight) {
        // Empty Constraints() means no width limit, so the result is the natural single-line width
        // that the offsets below use.
        textMeasurer.measure(
            text = displayText,
            style = textStyle,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints()
        )
    }
    val textWidthPx = measuredLayout.size.width.toFloat()
    val textWidth = with(density) { textWidthPx.toDp() }
    // This stays 0 until the first layout reports a size, so fullRange starts at 0 and changes
    // once, which restarts the scroll effect.
    var containerWidthPx by remember { mutableStateOf(0f) }
    // 可滚动宽度：容器内宽（去掉左右内边距），不小于 minScrollWidth
    val fullRange = remember(containerWidthPx, horizontalPaddingPx, minScrollWidthPx) {
        // For example, a 300px box with 10px padding gives an inner width of 280. With
        // minScrollWidth 0 the range stays 280.
        val innerWidth = containerWidthPx - horizontalPaddingPx * 2f
        val base = innerWidth.coerceAtLeast(0f)
        if (minScrollWidthPx > 0f) max(base, minScrollWidthPx) else base
    }
    // Each later pass starts here, one gap past the inner right edge. For example, 280 plus a 60px
    // gap gives 340.
    val loopScrollPx = fullRange + gapPx
    // This is the end offset, where the text's right edge meets the inner left edge.
    val tNow = -textWidthPx
    val initialOffsetPx = if (fromStart) 0f else loopScrollPx
    val remainingDistancePx = (initialOffsetPx - tNow).coerceAtLeast(0f)
    // For example, with a 200px text a full pass covers 340 - (-200) = 540px.
    val loopDistancePx = (loopScrollPx - tNow).coerceAtLeast(0f)

    // The default step of 6 gives 90dp per second, which is 225px per second at a density of 2.5.
    val pixelsPerSecond = with(density) { (step.coerceAtLeast(1f) * 15f).dp.toPx() }
    val firstDurationMs = remember(remainingDistancePx, pixelsPerSecond) {
        if (remainingDistancePx <= 0f || pixelsPerSecond <= 0f) 1200
        else max((remainingDistancePx / pixelsPerSecond * 1000f).roundToInt(), 1200)
    }
    // For example, 540px at 225px per second is 2400 ms. Short distances are raised to the 1200 ms
    // floor.
    val loopDurationMs = remember(loopDistancePx, pixelsPerSecond) {
        if (loopDistancePx <= 0f || pixelsPerSecond <= 0f) 1200
        else max((loopDistancePx / pixelsPerSecond * 1000f).roundToInt(), 1200)
    }

    // 仅在 alwaysScroll 且 start 且文字宽度大于 0 时滚动
    val enableScroll = alwaysScroll && start && textWidthPx > 0f && fullRange >= 0f

    val animatedOffset = remember { Animatable(0f) }

    // 向左滚动循环：首轮从 initialOffsetPx 起跑，之后每轮从容器右侧外（fullRange + gap）重新进入
    LaunchedEffect(displayText, fullRange, enableScroll, firstDurationMs, loopDurationMs, fromStart, loop) {
        // Every restart resets the position, so a change of text or size never continues from an
        // old offset.
        animatedOffset.stop()
        animatedOffset.snapTo(initialOffsetPx)
        // When scrolling is off, the static Text branch is drawn and does not read animatedOffset.
        if (!enableScroll) return@LaunchedEffect

        var durationMs = firstDurationMs
        // Counts down the passes left. A loop of 3 gives exactly three passes, and any loop ≤ 0
        // never breaks.
        var iter = loop
        while (true) {
            animatedOffset.animateTo(tNow, tween(durationMs, easing = LinearEasing))
            // loop > 0 时滚完一轮计数减一，归零即停；loop <= 0 时无限循环
            if (loop > 0) {
                iter--
                if (iter <= 0) break
            }
            // Jumps with no animation to just outside the right side to start the next pass.
            animatedOffset.snapTo(loopScrollPx)
            durationMs = loopDurationMs
            // Suspends until the next frame so the jump to the right edge is drawn before the next
            // linear pass begins.
            withFrameNanos { }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(heightValue.dp)
            .onSizeChanged { size -> containerWidthPx = size.width.toFloat() }
            .padding(horizontal = horizontalPadding.dp)
            .clipToBounds(),
        contentAlignment = Alignment.CenterStart
    ) {
        if (!enableScroll) {
            Text(
                text = displayText,
                softWrap = false,
                maxLines = 1,
                style = textStyle
            )
        } else {
            // wrapContentWidth with unbounded = true plus requiredWidth let the text keep its
            // measured width even when it is wider than the box. The offset lambda reads the
            // animated value during placement, which moves the text without recomposing each
            // frame.
            Text(
                text = displayText,
                modifier = Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .requiredWidth(textWidth)
                    .offset { IntOffset(animatedOffset.value.roundToInt(), 0) },
                softWrap = false,
                maxLines = 1,
                style = textStyle
            )
        }
    }
}
