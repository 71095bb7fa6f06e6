package cn.valrorio.common.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.appearanceService
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.promptService
import cn.valrorio.common.utils.UniActionSheetData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Compose Host 层。
 *
 * 把 prompt service 里的弹窗状态收集后绘制出来。
 */
@Composable
fun UniModalHost() {
    val state = promptService.modalState
    // While hidden, this effect runs once per requestId and tells the service that this request
    // has finished closing. It runs again only when a new requestId arrives.
    if (!state.isShowing) {
        LaunchedEffect(state.requestId) {
            promptService.onModalDismissAnimationFinished(state.requestId)
        }
        return
    }

    // A showing state with no data draws nothing.
    val data = state.data ?: return
    val colors = data.effectiveColors(appearanceService.isDarkMode())

    // The 170 ms fade only runs its enter here. Once isShowing is false, the early return above
    // removes this whole subtree.
    AnimatedVisibility(
        modifier = Modifier.fillMaxSize(),
        visible = state.isShowing,
        enter = fadeIn(animationSpec = tween(durationMillis = 170)),
        exit = fadeOut(animationSpec = tween(durationMillis = 170))
        ) {
        // The custom content is drawn first and the modal is drawn after it in the same Box, so
        // the modal sits on top of it.
        if (data.enableAboveCustomContent && data.customContent != null) {
            Box(modifier = Modifier.fillMaxSize()) {
                data.customContent.invoke()
                // Each callback reports the requestId of the modal being drawn. An action whose
                // enable flag is off is a no-op and leaves the modal open.
                ModalContent(
                    data = data,
                    colors = colors,
                    onDismiss = {
                        if (data.enableMaskClickClose) {
                            promptService.onModalDismissClick(state.requestId)
                        }
                    },
                    onConfirm = {
                        if (data.enableConfirmClose) {
                            promptService.onModalConfirmClick(state.requestId)
                        }
                    },
                    onCancel = {
                        if (data.enableCancelClose) {
                            promptService.onModalCancelClick(state.requestId)
                        }
                    },
                    onBack = {
                        if (data.enableCloseOnBack) {
                            promptService.onModalBackPress(state.requestId)
                        }
                    }
                )
            }
        } else {
            ModalContent(
                data = data,
                colors = colors,
                onDismiss = {
                    if (data.enableMaskClickClose) {
                        promptService.onModalDismissClick(state.requestId)
                    }
                },
                onConfirm = {
                    if (data.enableConfirmClose) {
                        promptService.onModalConfirmClick(state.requestId)
                    }
                },
                onCancel = {
                    if (data.enableCancelClose) {
                        promptService.onModalCancelClick(state.requestId)
                    }
                },
                onBack = {
                    if (data.enableCloseOnBack) {
                        promptService.onModalBackPress(state.requestId)
                    }
                }
            )
        }
    }
}

/**
 * 动作面板。
 *
 * 绘制遮罩、标题、选项列表与取消按钮。
 */
@Composable
private fun AnimatedVisibilityScope.UniActionSheetView(
    visibleState: MutableState<Boolean>,
    data: UniActionSheetData
) {
    val colors = data.effectiveColors(appearanceService.isDarkMode())
    // Keyed on requestId, so each new sheet starts again at -1 instead of keeping the previous
    // sheet's value.
    val selectedState = remember(data.requestId) { mutableStateOf(-1) }
    val scope = rememberCoroutineScope()
    val backgroundColor = colors.backgroundColor
    val titleColor = colors.labelColor
    val dividerColor = colors.splitColor
    val itemColor = colors.mainThemeColor
    val cancelColor = colors.thirdThemeColor

    // Back only starts the slide-out. Unlike an item or cancel tap, it reports nothing to
    // promptService.
    BackHandler(enabled = data.enableCloseOnBack) {
        visibleState.value = false
    }
    // The mask is drawn before the panel Box, so the panel covers it. With the ripple suppressed,
    // a mask tap shows no feedback. When enableMaskClickClose is false, the mask does not close
    // the sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.maskColor)
            .clickable(
                enabled = data.enableMaskClickClose,
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) {
                visibleState.value = false
            }
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The lambda returns the full height, so the panel slides in from fully below its slot and
        // leaves the same way.
        AnimatedVisibility(
            visible = visibleState.value,
            enter = slideInVertically(animationSpec = tween(durationMillis = 180)) { it },
            exit = slideOutVertically(animationSpec = tween(durationMillis = 180)) { it }
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(backgroundColor)
                ) {
                    // An empty title skips both the title text and its divider, so the list starts
                    // directly at the top of the rounded card.
                    if (data.title.isNotEmpty()) {
                        Text(
                            text = data.title,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 18.dp, vertical = 14.dp),
                            color = titleColor,
                            fontSize = displayService.getFontSize(14f).sp,
                            textAlign = TextAlign.Center
                        )
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(0.5.dp)
                                .background(dividerColor)
                        )
                    }
                    data.itemList.forEachIndexed { index, subtitle ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                                .clickable {
                                    // Hide first so the 180 ms slide-out starts at once. The
                                    // selection is reported only after the same 180 ms. The scope
                                    // is tied to this composition, so if the sheet leaves
                                    // composition before then, the report is cancelled.
                                    visibleState.value = false
                                    scope.launch {
                                        delay(180L)
                                        promptService.onUniActionSheetSelected(index)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = subtitle,
                                color = itemColor,
                                fontSize = displayService.getFontSize(16f).sp,
                                textAlign = TextAlign.Center
                            )
                        }
                        // Dividers go only between items. For example, 3 items get 2 dividers and
                        // a single item gets none.
                        if (index < data.itemList.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(0.5.dp)
                                    .background(dividerColor)
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(backgroundColor)
                        .clickable {
                            // Cancel follows the same order as an item tap: hide now, report after
                            // the 180 ms exit.
                            visibleState.value = false
                            scope.launch {
                                delay(180L)
                                promptService.onUniActionSheetCancelled()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = data.cancelText,
                        color = cancelColor,
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
