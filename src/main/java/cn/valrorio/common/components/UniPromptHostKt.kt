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
    // The flag is set before the coroutine starts and is never cleared here, so repeated taps
    // during the exit animation report only one result.
    if (isDismissing(state)) return
    setDismissing(state, true)
    scope.launch {
        progress.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 180
            )
        )
        // This runs only after the fade-out reaches 0, so the result is reported after the dialog
        // has visually disappeared (about 180 ms).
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
        // The scale maps progress 0..1 onto 0.95..1.0. For example, 0 gives 0.95, 0.5 gives 0.975
        // and 1 gives 1.0. Alpha follows progress directly.
        scaleX = 0.95f + 0.05f * animatable.value
        scaleY = 0.95f + 0.05f * animatable.value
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
    // Closing reports code -1 with reason "close", while a chosen option reports its index with
    // reason "select".
    dismissCenterActionDialog(
        scope = scope,
        state = state,
        progress = progress,
        result = UniShowCenterActionDialogResult(
            resultCode = -1,
            reason = "close"
        )
    )
}

private fun onOptionSelected(
    index: Int,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>
) {
    dismissCenterActionDialog(
        scope = scope,
        state = state,
        progress = progress,
        result = UniShowCenterActionDialogResult(
            resultCode = index,
            reason = "select"
        )
    )
}

/**
 * 统一弹窗标题栏关闭按钮
 */
@Composable
private fun UniPromptHeaderCloseButton(
    modifier: Modifier = Modifier,
    containerSize: Float = 36f,
    fontWeight: FontWeight = FontWeight.Normal,
    onClick: () -> Unit
) {
    val fontSize = displayService.getFontSize(16f)
    Box(
        modifier = modifier
            .size(containerSize.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            text = "\uea7d",
            fontSize = fontSize,
            tint = colorResource(R.color.color_000000),
            fontWeight = fontWeight
        )
    }
}
