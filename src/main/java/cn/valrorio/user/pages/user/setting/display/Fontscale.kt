/*
 * Lets the user pick one of three font scale levels with a slider, and previews the result before
 * leaving the page. The page reads the current level from displayService once and keeps it as the
 * revert point. A float state mirrors the slider, and every slider move snaps to a whole level and
 * pushes it to displayService at once. Cancel pushes the starting level back, while Done pushes
 * the chosen level and then persists it; both then call onBack. The preview bubbles read the same
 * slider state through previewFont, so they recompose on every change.
 */
package cn.valrorio.user.pages.user.setting.display

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.DISPLAY_FONT_SCALE_LEVELS
import cn.valrorio.common.services.displayService
import cn.valrorio.user.R
import kotlin.math.roundToInt

/**
 * 字体设置详情页。
 *
 * 底部滑块实时预览设置大小；"取消"回退初始值，"完成"持久化存储。
 * 字体预览通过 [previewFont] 按滑块档位缩放。
 */
@Composable
fun UcenterSettingDisplayFontsettingPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // —— 状态 ——
    val initialLevel = remember(params) { mutableIntStateOf(displayService.fontScaleLevel.value.coerceIn(0, 2)) }
    // Both states are remembered with params as key, so new params discard an unfinished choice
    // and reread the level from displayService. The slider starts on the stored level; for
    // example, level 2 gives 2f.
    val sliderValue = remember(params) { mutableFloatStateOf(initialLevel.intValue.toFloat()) }

    // —— 颜色 ——
    val pageBg = colorResource(R.color.color_DCDCDC)
    val topBarBg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val textPrimary = colorResource(R.color.color_333333)
    val textStrong = colorResource(R.color.color_272727)
    val textMuted = colorResource(R.color.color_8B8B8B)
    val lineColor = colorResource(R.color.color_C4C4C4)
    val tickColor = colorResource(R.color.color_A9A9A9)
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val brand = Color(0xFFC40000)

    DisposableEffect(Unit) {
        onDispose { }
    }

    // The captured states are remembered objects that stay the same across recompositions, so this
    // lambda is rebuilt only when onBack changes.
    val cancel = remember(sliderValue, initialLevel, onBack) {
        {
            // Reverting goes through applyScale, so both the slider and displayService return to
            // the level read on entry; persistToCache is not called on this path.
            applyScale(sliderValue, initialLevel.intValue)
            onBack()
        }
    }

    val done = remember(sliderValue, initialLevel, onBack) {
        {
            // onSliderValueChange already snaps the state, so the value is normally whole here;
            // rounding still maps a stray 1.6f to 2.
            val level = sliderValue.floatValue.roundToInt().coerceIn(0, 2)
            applyScale(sliderValue, level)
            // Persisting comes after setFontScale, so the service already holds the chosen level
            // when persistToCache runs.
            displayService.persistToCache()
            // Moving the revert point means a later Cancel, while this page is still composed,
            // returns to the saved level instead of the entry level.
            initialLevel.intValue = level
            onBack()
        }
    }

    // The lambda reads sliderValue when it is called, not when it is created. The preview
    // composable calls it during composition, so it subscribes to the state and recomposes on each
    // slider change.
    val previewFontSize = remember(sliderValue) { { base: Float -> previewFont(sliderValue, base) } }
    val onSliderValueChange = remember(sliderValue) {
        { value: Float ->
            val level = value.roundToInt().coerceIn(0, 2)
            // For example, dragging to 1.4f rounds to 1, so the state is rewritten to 1f and the
            // thumb snaps back, while 1.6f jumps to 2f. displayService is updated on every such
            // call, not only on Done.
            applyScale(sliderValue, level)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBg)) {
        // 顶栏
        FontscaleTopBar(
            backgroundColor = topBarBg,
            titleColor = textStrong,
            brandColor = brand,
            onCancel = cancel,
            onDone = done
        )

        // 预览区域
        FontscalePreviewArea(
            modifier = Modifier.weight(1f),
            previewBackgroundColor = pageBg,
            cardBackgroundColor = cardBg,
            primaryTextColor = textPrimary,
            previewFont = previewFontSize
        )

        // 底部滑块
        FontscaleSliderPanel(
            sliderValue = sliderValue.floatValue,
            panelBackgroundColor = topBarBg,
            titleColor = textStrong,
            mutedTextColor = textMuted,
            lineColor = lineColor,
            tickPrimaryColor = tickColor,
            dividerColor = dividerColor,
            onSliderChange = onSliderValueChange
        )
    }
}

// ============================================================
// 子组件
// ============================================================

@Composable
private fun FontscaleTopBar(
    backgroundColor: Color,
    titleColor: Color,
    brandColor: Color,
    onCancel: () -> Unit,
    onDone: () -> Unit,
) {
    // statusBarsPadding keeps the bar content below the status bar while the background still
    // fills behind it.
    Column(modifier = Modifier.fillMaxWidth().background(backgroundColor).statusBarsPadding()) {
        // The title and the button row share this 46dp box: the title is centered, and the row is
        // drawn over it across the full width.
        Box(modifier = Modifier.fillMaxWidth().height(46.dp).background(backgroundColor), contentAlignment = Alignment.Center) {
            // Top bar sizes go through displayService.getFontSize, while the slider panel uses
            // fixed sp values.
            Text(
                "设置字体大小",
                color = titleColor,
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Row(modifier = Modifier.fillMaxSize().padding(end = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // pressEffectClickable is applied before the 14dp start padding, so the pressed
                // area includes that padding.
                Text(
                    "取消",
                    color = titleColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    modifier = Modifier.pressEffectClickable(
                        position = PressPosition.Left,
                        tightSides = setOf(PressSide.Top, PressSide.Right, PressSide.Bottom),
                        onClick = onCancel
                    ).padding(start = 14.dp)
                )
                // The spacer takes the remaining width, which pushes Done to the end edge.
                Spacer(modifier = Modifier.weight(1f))
                // Clip comes before background and clickable, so both the fill and the click
                // feedback follow the 6dp rounded shape.
                Box(
                    modifier = Modifier.width(74.dp).height(32.dp).clip(RoundedCornerShape(6.dp)).background(brandColor).clickable(onClick = onDone),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("完成", color = Color.White, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun FontscalePreviewArea(
    modifier: Modifier,
    previewBackgroundColor: Color,
    cardBackgroundColor: Color,
    primaryTextColor: Color,
    previewFont: (Float) -> Float,
) {
    // The caller passes a weight modifier, so this area takes all the height left between the top
    // bar and the slider panel.
    Column(modifier = modifier.fillMaxWidth().background(previewBackgroundColor).padding(start = 10.dp, top = 16.dp, end = 10.dp)) {
        // The sample outgoing message is aligned to the end with the avatar after it, unlike the
        // bubbles below, which start with the avatar.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The size is scaled from base 17 by the current slider level through previewFont.
            Text(
                "预览字体大小",
                color = Color(0xFF0F2A04),
                fontSize = previewFont(17f).sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(Color(0xFF95EC69)).padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
            )
            LogoAvatar(Modifier.padding(start = 6.dp))
        }
        // Font size and line height are scaled from the same level, which keeps their 14:20 ratio
        // at every level.
        FontscaleMessageBubble("拖动下面的滑块，可设置字体大小", 16.dp, cardBackgroundColor, primaryTextColor, previewFont(14f), previewFont(20f), 270.dp)
        // Only the top padding and the maximum width differ from the bubble above.
        FontscaleMessageBubble("设置后，会改变整体字体大小。如果在使用过程中存在问题或意见，可反馈给云帆团队。", 12.dp, cardBackgroundColor, primaryTextColor, previewFont(14f), previewFont(20f), 292.dp)
    }
}

/**
 * Draws an avatar followed by a text card. fontSize and lineHeight arrive already scaled, so the
 * bubble itself never reads the slider.
 */
@Composable
private fun FontscaleMessageBubble(text: String, top: Dp, cardBackgroundColor: Color, primaryTextColor: Color, fontSize: Float, lineHeight: Float, maxWidth: Dp) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = top), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        LogoAvatar(Modifier.padding(top = 2.dp, end = 8.dp))
        // widthIn caps the card width so long text wraps. Padding placed after background puts the
        // spacing inside the card.
        Text(text, color = primaryTextColor, fontSize = fontSize.sp, lineHeight = lineHeight.sp, modifier = Modifier.widthIn(max = maxWidth).clip(RoundedCornerShape(6.dp)).background(cardBackgroundColor).padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 10.dp))
    }
}

@Composable
private fun LogoAvatar(modifier: Modifier = Modifier) {
    // Crop fills the 34dp square and the clip rounds its corners. With a null contentDescription,
    // accessibility services skip the image.
    Image(painter = painterResource(R.drawable.logo), contentDescription = null, modifier = modifier.size(34.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
}

/**
 * Shows sliderValue and reports drags through onSliderChange; snapping and applying the level
 * happen in the caller.
 */
@Composable
private fun FontscaleSliderPanel(
    sliderValue: Float,
    panelBackgroundColor: Color,
    titleColor: Color,
    mutedTextColor: Color,
    lineColor: Color,
    tickPrimaryColor: Color,
    dividerColor: Color,
    onSliderChange: (Float) -> Unit,
) {
    // navigationBarsPadding comes before the inner padding, so the 24dp bottom spacing is added
    // above the navigation bar inset.
    Column(modifier = Modifier.fillMaxWidth().background(panelBackgroundColor).navigationBarsPadding().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp)) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
        Row(modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 18.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("A", color = titleColor, fontSize = 22.sp, fontWeight = FontWeight.Medium)
            Text("A", color = titleColor, fontSize = 32.sp, fontWeight = FontWeight.Medium)
        }
        // The label is centered over the middle tick, which is taller and drawn in the primary
        // tick color.
        Text("标准", color = mutedTextColor, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        Box(modifier = Modifier.fillMaxWidth().height(42.dp).padding(top = 4.dp), contentAlignment = Alignment.Center) {
            // This 1dp line is the visible track. The Slider's own track and ticks are
            // transparent, so only its thumb shows over the line.
            Box(modifier = Modifier.fillMaxWidth(0.92f).height(1.dp).background(lineColor))
            // SpaceBetween over the same 92% width places the three ticks at both ends and the
            // center of the line, one per level.
            Row(modifier = Modifier.fillMaxWidth(0.92f), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                SliderTick(6.dp, mutedTextColor); SliderTick(8.dp, tickPrimaryColor); SliderTick(6.dp, mutedTextColor)
            }
            // steps = 1 adds one stop between the ends of 0..2, which gives positions 0, 1 and 2
            // matching the three levels.
            Slider(
                value = sliderValue, onValueChange = onSliderChange, valueRange = 0f..2f, steps = 1,
                modifier = Modifier.fillMaxWidth(0.96f),
                colors = SliderDefaults.colors(
                    thumbColor = colorResource(R.color.color_FFFFFF), activeTrackColor = Color.Transparent, inactiveTrackColor = Color.Transparent,
                    activeTickColor = Color.Transparent, inactiveTickColor = Color.Transparent,
                ),
            )
        }
    }
}

@Composable
private fun SliderTick(height: Dp, color: Color) {
    Box(modifier = Modifier.width(1.dp).height(height).background(color))
}

// ============================================================
// 逻辑
// ============================================================

/**
 * 应用动态字体大小，转发到 [displayService]。
 */
private fun applyScale(state: MutableFloatState, level: Int) {
    // Clamps again so an out-of-range level from any caller still maps to 0, 1 or 2; for example,
    // 5 becomes 2.
    val clamped = level.coerceIn(0, 2)
    // The slider state is written before the service, so the thumb lands on the whole level that
    // is applied.
    state.floatValue = clamped.toFloat()
    // This runs on every snapped slider change as well as on Cancel and Done.
    displayService.setFontScale(clamped)
}

private fun previewFont(state: MutableFloatState, base: Float): Float {
    // Rounding and then clamping keeps the index within 0..2, so DISPLAY_FONT_SCALE_LEVELS must
    // hold at least three entries.
    val level = state.floatValue.roundToInt().coerceIn(0, 2)
    // For example, base 14f at slider value 1f returns 14 times the second entry of
    // DISPLAY_FONT_SCALE_LEVELS.
    return base * DISPLAY_FONT_SCALE_LEVELS[level]
}
