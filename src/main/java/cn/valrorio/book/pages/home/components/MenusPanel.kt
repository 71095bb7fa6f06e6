/*
 * Shows an overlay panel of book menu entries below the status bar, with a dimming mask behind it
 * and a small diamond pointer aimed at an anchor x position in the window. The visible flag drives
 * a LaunchedEffect that fades, scales and slides five Animatables in or out together. closePanel
 * runs the same exit from inside the panel and then reports false through onVisibleChange.
 * refreshMenus loads menu data from menusService, keeps the ordered menus that are not in the
 * top-four query result, and stores them in state that the grid reads. isRendered keeps the tree
 * composed until an exit animation ends, and isClosing stops a second close from starting while
 * one runs.
 */
package cn.valrorio.book.pages.home.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import cn.valrorio.book.R
import cn.valrorio.book.services.BookMenuItemData
import cn.valrorio.book.services.menusService
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.StorageUtil
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Timings are in milliseconds. Closing is shorter than opening, and the mask clears in 120 ms,
 * before the 180 ms panel exit ends.
 */
private const val MENUS_PANEL_OPEN_DURATION_MS = 220
private const val MENUS_PANEL_CLOSE_DURATION_MS = 180
private const val MENUS_PANEL_MASK_OPEN_DURATION_MS = 180
private const val MENUS_PANEL_MASK_CLOSE_DURATION_MS = 120

/**
 * anchorCenterXInWindow defaults to NaN, which means no anchor, so the pointer falls back to a
 * spot near the right edge.
 */
@Composable
fun MenusPanel(
    visible: Boolean = false,
    statusBarHeight: Float = 0f,
    bigPicStatus: Boolean = false,
    qFormatStatus: Boolean = false,
    anchorCenterXInWindow: Float = Float.NaN,
    modifier: Modifier = Modifier,
    onOpenSort: () -> Unit = {},
    onVisibleChange: (Boolean) -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Coroutines launched here are cancelled when the panel leaves composition, which also stops
    // pending menu loads and close animations.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val statusTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Because it starts from visible, a panel created already open composes at once. It stays true
    // during the exit animation and turns false only when that animation ends.
    var isRendered by remember { mutableStateOf(visible) }
    // True from the start of closePanel until its animation has finished. It turns repeated taps
    // into no-ops and tells the visible effect not to run a second exit.
    var isClosing by remember { mutableStateOf(false) }
    var menus by remember { mutableStateOf<List<BookMenuItemData>>(emptyList()) }
    // Set after the first load attempt, even when both service calls fail and menus stay empty.
    var hasLoadedMenus by remember { mutableStateOf(false) }
    // The State holders are kept as values so the holders themselves, not snapshots of them, can
    // be handed to handleMenuItemClick. The delegated vars serve reads and writes in this body.
    val displayBigPicStatusState = remember { mutableStateOf(bigPicStatus) }
    var displayBigPicStatus by displayBigPicStatusState
    val displayQFormatStatusState = remember { mutableStateOf(qFormatStatus) }
    var displayQFormatStatus by displayQFormatStatusState
    var itemCenterXInWindow by remember { mutableFloatStateOf(0f) }

    // Each parameter is passed as the storage default and is also used when the stored value is
    // not a Boolean.
    fun syncDisplayStatusFromStorage() {
        val storage = StorageUtil.getInstance()
        displayBigPicStatus = storage.getSync("bigPicStatus", bigPicStatus) as? Boolean ?: bigPicStatus
        displayQFormatStatus = storage.getSync("qFormatStatus", qFormatStatus) as? Boolean ?: qFormatStatus
    }

    // Each call starts a new coroutine, so overlapping refreshes can finish out of order, and the
    // last one to finish sets menus. A failing service call counts as an empty list: if the
    // top-menu query fails, every ordered menu is shown; if the ordered query fails, the panel is
    // empty.
    fun refreshMenus() {
        scope.launch {
            val bookId = bookManagerService.getCurrentBookId()
            val orderedMenus = runCatching { menusService.getOrderedVisibleMenus(bookId) }
                .getOrDefault(emptyList())
            val topMenuKeys = runCatching { menusService.getTopVisibleMenus(4, bookId) }
                .getOrDefault(emptyList())
                .map { it.key }
                .toSet()
            // The panel lists only the menus that are not among the top ones
            menus = orderedMenus.filterNot { it.key in topMenuKeys }
            hasLoadedMenus = true
        }
    }

    // The hidden pose is 24 dp right, 24 dp up, 90% scale and zero alpha. Both open and close move
    // between this pose and the resting one (offset 0, scale 1, alpha 1).
    val hiddenOffsetX = with(density) { 24.dp.toPx() }
    val hiddenOffsetY = with(density) { (-24).dp.toPx() }
    val maskAlpha = remember { Animatable(0f) }
    val panelAlpha = remember { Animatable(0f) }
    val panelScale = remember { Animatable(0.9f) }
    val panelOffsetX = remember { Animatable(hiddenOffsetX) }
    val panelOffsetY = remember { Animatable(hiddenOffsetY) }
    val maskInteractionSource = remember { MutableInteractionSource() }

    // Runs the exit animation, then fires onVisibleChange(false) and afterClosed, in that order. A
    // call made while a close is in progress returns without running its afterClosed, so a second
    // tap during the exit is dropped.
    fun closePanel(afterClosed: (() -> Unit)? = null) {
        if (isClosing) {
            return
        }
        isClosing = true
        scope.launch {
            // coroutineScope returns only after all five child animations have finished, so the
            // state reset below waits for the slowest, 180 ms one.
            coroutineScope {
                launch {
                    maskAlpha.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(durationMillis = MENUS_PANEL_MASK_CLOSE_DURATION_MS, easing = LinearEasing),
                    )
                }
                launch {
                    panelAlpha.animateTo(
                        targetValue = 0f,
                        animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = LinearEasing),
                    )
                }
                launch {
                    panelScale.animateTo(
                        targetValue = 0.9f,
                        animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = FastOutLinearInEasing),
                    )
                }
                launch {
                    panelOffsetX.animateTo(
                        targetValue = hiddenOffsetX,
                        animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = FastOutLinearInEasing),
                    )
                }
                launch {
                    panelOffsetY.animateTo(
                        targetValue = hiddenOffsetY,
                        animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = FastOutLinearInEasing),
                    )
                }.join()
            }
            // If the parent answers onVisibleChange by passing visible = false, isRendered is
            // already false here, so the visible effect skips its own exit.
            isRendered = false
            isClosing = false
            onVisibleChange(false)
            afterClosed?.invoke()
        }
    }

    // Restarts on each change of visible and cancels the running block, so flipping visible
    // mid-animation stops the old animation where it stands.
    LaunchedEffect(visible) {
        if (visible) {
            isRendered = true
            isClosing = false
            syncDisplayStatusFromStorage()
            // Either branch ends up calling refreshMenus, so menus are fetched again on every
            // open. Until the new result arrives, the last loaded list stays on screen.
            if (!hasLoadedMenus) {
                refreshMenus()
            } else {
                scope.launch {
                    refreshMenus()
                }
            }
            coroutineScope {
                // Snapping to the hidden pose first makes every open start from the same place,
                // even if a previous exit was cut off midway.
                maskAlpha.snapTo(0f)
                panelAlpha.snapTo(0f)
                panelScale.snapTo(0.9f)
                panelOffsetX.snapTo(hiddenOffsetX)
                panelOffsetY.snapTo(hiddenOffsetY)
                listOf(
                    launch {
                        maskAlpha.animateTo(
                            targetValue = 1f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_MASK_OPEN_DURATION_MS, easing = LinearOutSlowInEasing),
                        )
                    },
                    launch {
                        panelAlpha.animateTo(
                            targetValue = 1f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_OPEN_DURATION_MS, easing = FastOutSlowInEasing),
                        )
                    },
                    launch {
                        panelScale.animateTo(
                            targetValue = 1f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_OPEN_DURATION_MS, easing = LinearOutSlowInEasing),
                        )
                    },
                    launch {
                        panelOffsetX.animateTo(
                            targetValue = 0f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_OPEN_DURATION_MS, easing = LinearOutSlowInEasing),
                        )
                    },
                    launch {
                        panelOffsetY.animateTo(
                            targetValue = 0f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_OPEN_DURATION_MS, easing = LinearOutSlowInEasing),
                        )
                    },
                ).joinAll()
            }
        } else if (isRendered && !isClosing) {
            // Here the parent hid the panel directly rather than through closePanel, so the same
            // exit runs in this block. Unlike closePanel, this path does not call onVisibleChange.
            coroutineScope {
                listOf(
                    launch {
                        maskAlpha.animateTo(
                            targetValue = 0f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_MASK_CLOSE_DURATION_MS, easing = LinearEasing),
                        )
                    },
                    launch {
                        panelAlpha.animateTo(
                            targetValue = 0f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = LinearEasing),
                        )
                    },
                    launch {
                        panelScale.animateTo(
                            targetValue = 0.9f,
                            animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = FastOutLinearInEasing),
                        )
                    },
                    launch {
                        panelOffsetX.animateTo(
                            targetValue = hiddenOffsetX,
                            animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = FastOutLinearInEasing),
                        )
                    },
                    launch {
                        panelOffsetY.animateTo(
                            targetValue = hiddenOffsetY,
                            animationSpec = tween(durationMillis = MENUS_PANEL_CLOSE_DURATION_MS, easing = FastOutLinearInEasing),
                        )
                    },
                ).joinAll()
            }
            // Removes the panel from composition only after the exit finishes. If the effect is
            // cancelled first, this line is not reached.
            isRendered = false
        }
    }

    // Also runs once on first composition. A change to either status re-reads storage, and menus
    // are reloaded only while the panel is open.
    LaunchedEffect(bigPicStatus, qFormatStatus) {
        syncDisplayStatusFromStorage()
        if (visible) {
            refreshMenus()
        }
    }

    // Both listeners are registered once. The lambdas read the latest visible value through
    // currentVisible, so later changes to visible are seen by these checks.
    val currentVisible by rememberUpdatedState(visible)
    // Keyed on Unit, so the listeners are registered once per entry into composition and removed
    // together when the panel leaves.
    DisposableEffect(Unit) {
        val removeBookChangeListener = bookManagerService.onBookChange {
            if (currentVisible) {
                refreshMenus()
            }
        }
        val sortListenerId = EventUtil.on("book.menus.sort") { eventData ->
            // Sort events carrying a non-positive token are ignored
            val token = (eventData as? Map<*, *>)?.get("token")
            // A missing or non-numeric token passes this check. Only a numeric token of 0 or less,
            // such as 0 or -3, is dropped.
            if (token is Number && token.toLong() <= 0L) {
                return@on
            }
            if (currentVisible) {
                refreshMenus()
            }
        }

        // Unregisters both listeners so neither can call refreshMenus after the panel is gone.
        onDispose {
            removeBookChangeListener.invoke()
            EventUtil.off(sortListenerId)
        }
    }

    // While the panel is closed nothing is composed, but the effects above stay active, so the
    // listeners remain registered.
    if (!isRendered) {
        return
    }

    // zIndex 1000 draws the overlay above its siblings in the same parent. The x recorded here is
    // the overlay's own left edge in window space.
    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                itemCenterXInWindow = coordinates.positionInWindow().x
            }
            .zIndex(1000f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Full-size mask whose black alpha follows maskAlpha from 0 to 1. Tapping it runs
        // closePanel, and indication = null removes the press ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = maskAlpha.value))
                .clickable(
                    interactionSource = maskInteractionSource,
                    indication = null,
                ) {
                    closePanel()
                },
        )

        // The top padding places the panel 65 dp below the status bar inset. The 10 dp side
        // padding narrows maxWidth by 20 dp.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, top = statusTopPadding + 65.dp, end = 10.dp, bottom = 0.dp)
                .graphicsLayer {
                    // Reading the Animatables inside graphicsLayer applies them at draw time, so
                    // each frame updates the layer without recomposing the content. Scale pivots
                    // on the layer center by default.
                    alpha = panelAlpha.value
                    scaleX = panelScale.value
                    scaleY = panelScale.value
                    translationX = panelOffsetX.value
                    translationY = panelOffsetY.value
                },
            contentAlignment = Alignment.TopEnd,
        ) {
            // The abs check passes only finite anchors: NaN fails every comparison and infinities
            // exceed MAX_VALUE. Subtracting 10 dp removes the start padding, and the trailing 6 dp
            // is half the 12 dp arrow, which centers it on the anchor. Example at density 2: an
            // anchor at 300 px with the overlay at 0 gives 150 dp - 10 dp - 6 dp = 134 dp, so the
            // arrow spans 134 to 146 dp. Without an anchor it sits at maxWidth - 19 dp.
            val arrowLeft = if (abs(anchorCenterXInWindow) <= Float.MAX_VALUE) {
                with(density) {
                    val iconCenterXInPanel = anchorCenterXInWindow - itemCenterXInWindow
                    iconCenterXInPanel.toDp() - 10.dp
                }
            } else {
                this.maxWidth - 13.dp
            }.minus(6.dp)
            // Keeps the 12 dp arrow within the panel width, from the left edge to maxWidth - 12
            // dp.
            val safeArrowLeft = arrowLeft.coerceIn(0.dp, this.maxWidth - 12.dp)
            // Adding back the 20 dp side padding tests the full overlay width: a 400 dp overlay
            // gives 4 columns, and 600 dp or more gives 8.
            val columns = if ((this.maxWidth + 20.dp) >= 600.dp) 8 else 4

            // A 12 dp white square rotated 45 degrees and raised 6 dp, so its top part sticks out
            // above the panel as a pointer.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(x = safeArrowLeft, y = (-6).dp)
                    .width(12.dp)
                    .height(12.dp)
                    .rotate(45f)
                    .background(colorResource(id = R.color.color_FFFFFF)),
            )

            // Declared after the arrow so it draws over it. The 3 dp lift covers the lower part of
            // the diamond and leaves only its upper tip visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = 0.dp, y = (-3).dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (menus.isNotEmpty()) {
                    // chunked splits the list into rows of columns items, and the last row may be
                    // shorter. For example, 6 menus at 4 columns give rows of 4 and 2.
                    menus.chunked(columns).forEach { rowItems ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowItems.forEach { item ->
                                Box(
                                    modifier = Modifier.weight(1f),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // Tapping an item closes the panel first. The action runs in
                                    // afterClosed, so it waits for the exit animation and is
                                    // skipped if a close is already running.
                                    MenusItem(
                                        lightIcon = item.lightIcon,
                                        darkIcon = item.darkIcon,
                                        label = item.label,
                                        menuKey = item.key,
                                        bigPicStatus = displayBigPicStatus,
                                        qFormatStatus = displayQFormatStatus,
                                        width = 60,
                                        height = 55,
                                        iconSize = 22,
                                        onTap = {
                                            closePanel {
                                                // The sort entry opens the sort screen through the
                                                // parent; every other key goes through
                                                // handleMenuItemClick after the panel has closed.
                                                if (item.key == "sort") {
                                                    onOpenSort()
                                                } else {
                                                    scope.launch {
                                                        // Receives the original parameters together with the
                                                        // State holders themselves, not their current
                                                        // values.
                                                        handleMenuItemClick(
                                                            key = item.key,
                                                            onNavigate = onNavigate,
                                                            bigPicStatus = bigPicStatus,
                                                            qFormatStatus = qFormatStatus,
                                                            displayBigPicStatus = displayBigPicStatusState,
                                                            displayQFormatStatus = displayQFormatStatusState,
                                                        )
                                                    }
                                                }
                                            }
                                        },
                                    )
                                }
                            }
                            // Empty weighted boxes fill out the short last row so its items keep
                            // the width they would have in a full row. The 6-menu example adds 2.
                            repeat(columns - rowItems.size) {
                                Box(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                } else {
                    // With no menus, an 8 dp spacer keeps the white card visible at its padding
                    // height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp),
                    )
                }
            }
        }
    }
}
