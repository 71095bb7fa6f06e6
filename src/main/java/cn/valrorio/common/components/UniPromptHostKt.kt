/*
 * Shows two kinds of prompts in Compose and reports how each one was closed. The centre action
 * dialog runs on a 0 to 1 progress Animatable: applyEnterAnimation turns it into scale and alpha.
 * The close and select handlers both pass through dismissCenterActionDialog, which animates
 * progress back to 0 and then hands a result to Uni.finishCenterActionDialog. The action sheet
 * keeps a visible flag, which drives a fading backdrop and a sliding panel, and a dismissed flag.
 * A backdrop tap goes through uniActionSheetViewDismiss, which hides both and reports to
 * Uni.finishActionSheet once the slide-out time has passed. In both prompts a Boolean state acts
 * as a one-shot guard, so a result is reported at most once per state object.
 */
package cn.valrorio.common.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowCenterActionDialogResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.UniActionSheetData
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import cn.valrorio.common.utils.UniShowActionSheetResult
import kotlinx.coroutines.delay

/**
 * Reads the one-shot close guard; true means a close has already started for this dialog.
 */
private fun isDismissing(state: MutableState<Boolean>): Boolean = state.value

private fun setDismissing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// 统一弹窗关闭出口：负责退出动画和统一上报交互关闭结果
private fun dismissCenterActionDialog(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>,
    result: UniShowCenterActionDialogResult
) {
    // The guard is checked and set before the coroutine starts, so a second tap during the 180 ms
    // exit returns here and cannot report a second result; the flag is not cleared here, so the
    // first result wins.
    if (isDismissing(state)) return
    setDismissing(state, true)
    // The report waits for the exit animation, so the caller learns the result only after progress
    // reaches 0 and the dialog is fully faded.
    scope.launch {
        progress.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 180
            )
        )
        // Runs only if animateTo completes normally; if the scope is cancelled first, the
        // animation is interrupted and no result is reported.
        Uni.finishCenterActionDialog(result)
    }
}

private fun onNoOpClick() {
}

// 进度从 0 到 1 时，由 95% 缩放并淡入到原尺寸
private fun applyEnterAnimation(
    animatable: Animatable<Float, AnimationVector1D>,
    graphicsLayer: GraphicsLayerScope
) {
    graphicsLayer.apply {
        // Scale goes linearly from 0.95 at progress 0 to 1.0 at progress 1; for example, progress
        // 0.5 gives 0.95 + 0.025 = 0.975.
        scaleX = 0.95f + 0.05f * animatable.value
        scaleY = 0.95f + 0.05f * animatable.value
        // Alpha tracks progress directly, so driving progress back to 0 on dismiss plays the same
        // curve in reverse as the exit.
        alpha = animatable.value
    }
}

private fun onOverlayClick() {
}

private fun onCloseClicked(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>
) {
    // A close is reported with tapIndex -1 and action "close", so it can be told apart from any
    // real option index.
    dismissCenterActionDialog(
        scope = scope,
        state = state,
        progress = progress,
        result = UniShowCenterActionDialogResult(
            tapIndex = -1,
            action = "close"
        )
    )
}

private fun onOptionSelected(
    index: Int,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>
) {
    // The option's index is passed through unchanged as tapIndex, with action "select".
    dismissCenterActionDialog(
        scope = scope,
        state = state,
        progress = progress,
        result = UniShowCenterActionDialogResult(
            tapIndex = index,
            action = "select"
        )
    )
}

/**
 * 统一弹窗标题栏关闭按钮
 */
@Composable
internal fun UniPromptHeaderCloseButton(
    modifier: Modifier = Modifier,
    containerSize: Float = 36f,
    fontWeight: FontWeight = FontWeight.Normal,
    onClick: () -> Unit
) {
    // The glyph size comes from displayService, scaled from a base of 16, while the tap target
    // stays at containerSize dp (36 by default).
    val fontSize = displayService.getFontSize(16f)
    Box(
        modifier = modifier
            .size(containerSize.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            symbol = "\uea7d",
            iconSize = fontSize,
            iconColor = colorResource(R.color.color_000000),
            fontWeight = fontWeight
        )
    }
}

// Draws the action sheet: a dimmed backdrop that closes on tap, and a panel that
// slides in from the bottom. The panel content is declared elsewhere in this file:
//   @Composable fun AnimatedVisibilityScope.UniActionSheetPanel(background: Color, dismissed: MutableState<Boolean>, visible: MutableState<Boolean>, scope: CoroutineScope, data: UniActionSheetData, colorGray8B: Color, colorGrayDC: Color, colorDark272727: Color, colorDark333333: Color)
@Composable
internal fun UniActionSheetView(data: UniActionSheetData) {
    val colorWhite = colorResource(R.color.color_FFFFFF)
    val colorGray8B = colorResource(R.color.color_8B8B8B)
    val colorDark272727 = colorResource(R.color.color_272727)
    val colorDark333333 = colorResource(R.color.color_333333)
    val colorGrayDC = colorResource(R.color.color_DCDCDC)
    val scope = rememberCoroutineScope()
    // Keyed on data, so each new sheet starts with fresh flags: hidden and not yet dismissed.
    val visible = remember(data) { mutableStateOf(false) }
    val dismissed = remember(data) { mutableStateOf(false) }

    // Visible starts false and flips to true only after the first composition, so
    // AnimatedVisibility sees a change and plays the enter transitions instead of appearing at
    // once.
    LaunchedEffect(data) { visible.value = true }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        AnimatedVisibility(
            visible = visible.value,
            enter = fadeIn(animationSpec = tween(durationMillis = 180)),
            exit = fadeOut(animationSpec = tween(durationMillis = 140))
        ) {
            // Full-screen translucent black scrim; a tap closes the sheet with index -1, the same
            // path as any other dismissal.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x8C000000))
                    .clickable(onClick = {
                        uniActionSheetViewDismiss(scope, dismissed, visible, UniShowActionSheetResult(-1))
                    })
            )
        }
        // Offsets of it mean the panel's own full height, so it starts and ends just below the
        // bottom edge.
        AnimatedVisibility(
            visible = visible.value,
            enter = slideInVertically(
                initialOffsetY = { it },
                animationSpec = tween(durationMillis = 220)
            ),
            exit = slideOutVertically(
                targetOffsetY = { it },
                animationSpec = tween(durationMillis = 220)
            )
        ) {
            UniActionSheetPanel(
                colorWhite,
                dismissed,
                visible,
                scope,
                data,
                colorGray8B,
                colorGrayDC,
                colorDark272727,
                colorDark333333
            )
        }
    }
}

/**
 * Shared close path for the sheet; the dismissed check makes repeated taps during the exit a
 * no-op, so only the first result is reported.
 */
internal fun uniActionSheetViewDismiss(scope: CoroutineScope, dismissed: MutableState<Boolean>, visible: MutableState<Boolean>, result: UniShowActionSheetResult) {
    if (dismissed.value) return
    dismissed.value = true
    // Setting visible to false starts both exit transitions: the 140 ms backdrop fade and the 220
    // ms panel slide.
    visible.value = false
    scope.launch {
        // The 220 ms wait matches the slide-out duration, so the result is reported after the
        // panel has left the screen.
        delay(220)
        Uni.finishActionSheet(result)
    }
}

/**
 * The sheet's panel: an optional title, one row per item and a cancel row. Dark mode swaps the
 * white and light-grey colours for the dark ones.
 */
@Composable
internal fun AnimatedVisibilityScope.UniActionSheetPanel(
    background: Color,
    dismissed: MutableState<Boolean>,
    visible: MutableState<Boolean>,
    scope: CoroutineScope,
    data: UniActionSheetData,
    colorGray8B: Color,
    colorGrayDC: Color,
    colorDark272727: Color,
    colorDark333333: Color,
) {
    // Collected as state, so switching dark mode recomposes the panel with the other colour set.
    val isDark by displayService.isDarkMode.collectAsState()
    val panelColor = if (isDark) colorDark272727 else background
    val dividerColor = if (isDark) colorDark333333 else colorGrayDC
    val textColor = if (isDark) Color(0xFFF0F0F0) else colorDark272727
    // The column is painted in the divider colour and each row paints over it with the panel
    // colour; the 0.5 dp spacers and the 8 dp gap therefore show up as divider lines.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
            .background(dividerColor)
            .navigationBarsPadding()
    ) {
        // An empty title draws neither the title row nor its divider line.
        if (data.title.isNotEmpty()) {
            Text(
                text = data.title,
                color = colorGray8B,
                fontSize = displayService.getFontSize(13f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().background(panelColor).padding(vertical = 12.dp)
            )
            Spacer(Modifier.height(0.5.dp))
        }
        data.itemList.forEachIndexed { index, item ->
            Text(
                text = item,
                color = textColor,
                fontSize = displayService.getFontSize(16f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(panelColor)
                    .clickable { dismissActionSheetItem(resultIndex(itemIndex(index)), scope, dismissed, visible) }
                    .padding(vertical = 15.dp)
            )
            // A line is drawn only between items: with 3 items, lastIndex is 2, so lines follow
            // rows 0 and 1 only. An empty list draws no rows, leaving only the gap and the cancel
            // row.
            if (index < data.itemList.lastIndex) Spacer(Modifier.height(0.5.dp))
        }
        // The thicker gap separates the item rows from the cancel row.
        Spacer(Modifier.height(8.dp))
        Text(
            text = data.cancelText,
            color = textColor,
            fontSize = displayService.getFontSize(16f).sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .background(panelColor)
                .clickable { dismissActionSheetCancel(scope, dismissed, visible) }
                .padding(vertical = 15.dp)
        )
    }
}
