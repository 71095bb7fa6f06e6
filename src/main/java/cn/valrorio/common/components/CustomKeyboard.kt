/*
 * Coordinates custom keyboards and bottom sheets through one shared avoidance controller and two
 * global events. While visible, panels register their height with the controller, and they
 * withdraw it when disposed. customKeyboardPan lifts the layout that is the controller's active
 * pan owner so its anchor clears the keyboard, and KeyboardAwareScrollColumn adds the keyboard's
 * height as trailing space. Each CustomKeyboardOverlay announces itself on the bottom-popup event
 * when it becomes visible. It closes itself when another owner announces or the keyboard-close
 * event fires, so opening one overlay closes the other visible ones that have a close callback.
 */
package cn.valrorio.common.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cn.valrorio.common.utils.EventUtil

/**
 * 自定义键盘避让：全局唯一的控制器，键盘、选择器弹层登记高度，页面容器据此平移或留白。
 */
internal val customKeyboardAvoidanceController = CustomKeyboardAvoidanceController()

/**
 * 通知其它底部弹层：owner 的弹层已打开，其余弹层自行关闭。
 */
fun notifyBottomPopupOpened(owner: Any) {
    // The owner is the event payload, so each listening overlay can skip closing when the source
    // is itself.
    EventUtil.fire("bottom.popup.open.global", owner)
}

/**
 * 底部安全区高度（导航栏）。
 */
@Composable
fun customKeyboardSafeAreaBottom(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/**
 * 自定义键盘显示时，把按下位置平移到键盘上方；拖动时通知关闭键盘。
 */
fun Modifier.customKeyboardPan(): Modifier = composed {
    val controller = customKeyboardAvoidanceController
    // A fresh identity object per modified layout, compared by reference with the controller's
    // active pan owner.
    val panOwner = remember { Any() }
    val touchSlop = LocalViewConfiguration.current.touchSlop
    val windowHeightPx = LocalWindowInfo.current.containerSize.height
    val density = LocalDensity.current
    val layoutTopInWindowPx = remember { mutableStateOf(0f) }
    val localFocusedBottomInWindowPx = remember { mutableStateOf(0f) }
    val layoutAreaPx = remember { mutableStateOf(0L) }
    val panSuppressed = controller.panSuppressed
    val customKeyboardVisible = controller.panVisible
    // Registers this layout's anchor with the controller for the lifetime of the modifier in
    // composition.
    DisposableEffect(panOwner) { PanAnchorDisposable(controller, panOwner) }
    // Rebuilt when suppression, keyboard visibility or touch slop change, and passed as both
    // pointerInput keys, so the gesture coroutine restarts with the new values.
    val handler = remember(panSuppressed, customKeyboardVisible, touchSlop) {
        CustomKeyboardPanHandler(
            panSuppressed, controller, panOwner, customKeyboardVisible, touchSlop,
            layoutTopInWindowPx, localFocusedBottomInWindowPx, layoutAreaPx
        )
    }
    // The active owner is moved up so that its anchor sits on the keyboard's top edge.
    val keyboardTopPx = windowHeightPx - with(density) { controller.panKeyboardHeight.toPx() }
    // Example: a 2000px window with a 300dp keyboard at density 2 puts the keyboard top at 1400.
    // An anchor at 1550 lifts the layout 150px, while an anchor at 1200 is above the keyboard and
    // is clamped to 0.
    val targetOffset = if (customKeyboardVisible && !panSuppressed && controller.activePanOwner === panOwner) {
        (controller.panAnchorInWindowY - keyboardTopPx).coerceAtLeast(0f)
    } else {
        0f
    }
    // Animated over 250 ms, so showing or hiding the keyboard slides the layout instead of
    // jumping.
    val offset by animateFloatAsState(targetOffset, tween(250), label = "customKeyboardPan")
    // The lift is applied as a negative translationY in graphicsLayer, so only drawing moves
    // upward and siblings keep their layout positions.
    this
        .onGloballyPositioned {
            layoutTopInWindowPx.value = it.positionInWindow().y
            // Area is a Long because width times height of two Int pixel sizes can pass the Int
            // range, for example 50000 by 50000.
            layoutAreaPx.value = it.size.width.toLong() * it.size.height.toLong()
        }
        .graphicsLayer { translationY = -offset }
        .pointerInput(handler, handler)
}

/**
 * 弹层可见期间登记避让高度；离开组合时撤销。
 */
@Composable
fun CustomKeyboardAvoidanceEffect(
    visible: Boolean,
    panelHeight: Dp,
    supportAvoidance: Boolean = true,
    supportPanAvoidance: Boolean = true,
) {
    val controller = customKeyboardAvoidanceController
    val owner = remember { Any() }
    // Keyed on a remembered owner, so this effect is set up once and its disposable runs when the
    // composable leaves composition.
    DisposableEffect(owner) { AvoidanceEffectDisposable(controller, owner, null) }
    LaunchedEffect(visible, panelHeight, supportAvoidance, supportPanAvoidance) {
        // Plain avoidance needs visible and supportAvoidance; pan avoidance also needs
        // supportPanAvoidance. Each key change re-registers or withdraws both, so turning off
        // supportPanAvoidance while visible keeps the height registered but drops the pan entry.
        if (visible && supportAvoidance) controller.show(owner, panelHeight) else controller.hide(owner)
        if (visible && supportAvoidance && supportPanAvoidance) {
            controller.showPanPanel(owner, panelHeight)
        } else {
            controller.hidePanPanel(owner)
        }
    }
}

/**
 * 暂停平移避让（例如选择器滚动时），离开组合时恢复。
 */
@Composable
fun CustomKeyboardPanSuppressionEffect(suppressed: Boolean) {
    val controller = customKeyboardAvoidanceController
    val owner = remember { Any() }
    DisposableEffect(owner) { PanSuppressionDisposable(controller, owner) }
    // Re-sent on every change of suppressed, together with this caller's owner.
    LaunchedEffect(suppressed) {
        controller.setPanSuppressed(owner, suppressed)
    }
}

/**
 * 底部弹层：遮罩淡入淡出，面板自底部滑入滑出。全局关闭键盘或其它弹层打开时调用 onExternalClose
 * （未传时用 onMaskClick）。
 */
@Composable
fun CustomKeyboardOverlay(
    visible: Boolean,
    maskColor: Color = Color.Transparent,
    allowBackgroundInteraction: Boolean = false,
    useFullScreenWindow: Boolean = false,
    maskEnterDuration: Int = 300,
    maskExitDuration: Int = 260,
    panelEnterDuration: Int = 300,
    panelExitDuration: Int = 260,
    onMaskClick: (() -> Unit)? = null,
    onExternalClose: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val ownerToken = remember { Any() }
    val latestVisible = rememberUpdatedState(visible)
    // Each callback falls back to the other, so passing only one of onMaskClick or onExternalClose
    // covers both the mask tap and external closes.
    val latestMaskClick = rememberUpdatedState(onMaskClick ?: onExternalClose)
    val latestExternalClose = rememberUpdatedState(onExternalClose ?: onMaskClick)
    // Both events share one handler, which ignores events carrying this overlay's own token and
    // does nothing while the overlay is hidden. latestVisible lets this long-lived handler read
    // the current visibility.
    DisposableEffect(ownerToken) {
        val close: (Any?) -> Unit = { source ->
            if (source !== ownerToken && latestVisible.value) latestExternalClose.value?.invoke()
        }
        OverlaySubscriptionDisposable(
            EventUtil.on("keyboard.close.global", close),
            EventUtil.on("bottom.popup.open.global", close)
        )
    }
    LaunchedEffect(visible) {
        // Announced each time visible becomes true, so other overlays close when this one opens.
        if (visible) notifyBottomPopupOpened(ownerToken)
    }
    // Kept apart from visible so the exit animations can finish after visible turns false.
    val transitionState = remember { MutableTransitionState(false) }
    transitionState.targetState = visible
    // Nothing is composed once visible is false and the transition has settled at hidden; while
    // the panel is still sliding out, the layer stays.
    if (!visible && transitionState.isIdle && !transitionState.currentState) return

    val layer: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            AnimatedVisibility(
                visibleState = transitionState,
                enter = fadeIn(tween(maskEnterDuration)),
                exit = fadeOut(tween(maskExitDuration)),
            ) {
                val mask = Modifier.fillMaxSize().background(maskColor)
                Box(
                    if (allowBackgroundInteraction) mask else mask.pointerInput(Unit) {
                        detectTapGestures { latestMaskClick.value?.invoke() }
                    }
                )
            }
            AnimatedVisibility(
                visibleState = transitionState,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                enter = slideInVertically(tween(panelEnterDuration)) { it },
                exit = slideOutVertically(tween(panelExitDuration)) { it },
            ) {
                content()
            }
        }
    }
    if (useFullScreenWindow) {
        // A non-focusable Popup draws the layer over the window without taking focus, and turning
        // clipping off lets it reach past the parent's bounds.
        Popup(properties = PopupProperties(focusable = false, clippingEnabled = false)) { layer() }
    } else {
        layer()
    }
}

/**
 * 无遮罩的底部键盘面板：可见时滑入并登记避让高度，全局关闭键盘时调用 onHide。
 */
@Composable
fun CustomKeyboardPanel(
    visible: Boolean,
    panelHeight: Dp,
    supportAvoidance: Boolean = true,
    enterDurationMillis: Int = 260,
    exitDurationMillis: Int = 220,
    ownerToken: Any = remember { Any() },
    onHide: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val controller = customKeyboardAvoidanceController
    val latestVisible = rememberUpdatedState(visible)
    val latestOnHide = rememberUpdatedState(onHide)
    // Both effects are keyed on ownerToken, so a new token disposes the old registration and
    // subscription and starts fresh ones.
    DisposableEffect(ownerToken) { AnimatedAvoidanceDisposable(controller, ownerToken, null) }
    DisposableEffect(ownerToken) {
        PanelSubscriptionDisposable(
            EventUtil.on("keyboard.close.global") { source ->
                if (source !== ownerToken && latestVisible.value) latestOnHide.value()
            }
        )
    }
    LaunchedEffect(visible, panelHeight, supportAvoidance) {
        // A single flag drives both registrations here; on hide, the pan entry is withdrawn before
        // the height.
        if (visible && supportAvoidance) {
            controller.show(ownerToken, panelHeight)
            controller.showPanPanel(ownerToken, panelHeight)
        } else {
            controller.hidePanPanel(ownerToken)
            controller.hide(ownerToken)
        }
    }
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(tween(enterDurationMillis)) { it },
        exit = slideOutVertically(tween(exitDurationMillis)) { it },
    ) {
        content()
    }
}

/**
 * 背景交互（按下后抬起或取消）完成时回调。
 */
@Composable
fun KeyboardBackgroundInteractionProvider(
    onInteractionComplete: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val latestOnInteractionComplete = rememberUpdatedState(onInteractionComplete)
    // The handler is remembered once and reads the callback through updated state, so a new
    // onInteractionComplete takes effect without restarting pointer input.
    val handler = remember { KeyboardBackgroundInteractionHandler(latestOnInteractionComplete) }
    Box(Modifier.pointerInput(handler, handler)) {
        content()
    }
}

/**
 * 可滚动列，自定义键盘显示时在底部留出键盘高度。
 */
@Composable
fun KeyboardAwareScrollColumn(
    modifier: Modifier = Modifier,
    scrollState: ScrollState = rememberScrollState(),
    bottomPadding: Dp = 0.dp,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) {
    val controller = customKeyboardAvoidanceController
    // Space is added only while the controller reports a keyboard as visible. Example:
    // bottomPadding 16dp with a 280dp keyboard gives a 296dp spacer, and 16dp when the keyboard is
    // hidden.
    val keyboardHeight = if (controller.visible) controller.keyboardHeight else 0.dp
    Column(modifier.verticalScroll(scrollState), horizontalAlignment = horizontalAlignment) {
        content()
        // The spacer is the last child inside the scrolled column, so the end of the content can
        // be scrolled above the keyboard.
        Spacer(Modifier.fillMaxWidth().height(bottomPadding + keyboardHeight))
    }
}
