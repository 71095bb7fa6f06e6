package cn.valrorio.common.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.valrorio.common.utils.Uni

private const val UNI_PROMPT_HEADER_CLOSE_SIZE: Float = 16f
private const val UNI_PROMPT_HEADER_TITLE_FONT_SIZE: Float = 16f
private const val UNI_PROMPT_HEADER_TITLE_LINE_HEIGHT: Float = 19f

@Composable
fun UniPromptHost(content: @Composable () -> Unit) {
    // A null field hides its overlay, and each state change recomposes the host.
    val state by Uni.promptState.collectAsState()
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // Box draws later children on top, so this order sets the stacking: the upgrade dialog
        // covers every other prompt and the content lies beneath.
        state.toast?.let { UniToastView(it) }
        state.loading?.let { UniLoadingView(it) }
        state.modal?.let { UniModalView(it) }
        state.actionSheet?.let { UniActionSheetView(it) }
        state.centerActionDialog?.let { UniCenterActionDialogView(it) }
        state.upgradeDialog?.let { UpgradeDialogView(it) }
    }
}
