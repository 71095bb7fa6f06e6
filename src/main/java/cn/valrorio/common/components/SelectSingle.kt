/*
 * Shows a bottom panel with a one-column scroll wheel for picking a single option, and reports the
 * choice when the user confirms. SelectSingle turns the raw options into deduplicated label/value
 * items, finds the starting row from the incoming value and keeps the chosen index.
 * SelectSinglePanel places cancel and confirm buttons, an optional tip and the wheel inside the
 * overlay built by SelectSinglePopup. SelectSingleWheelColumn drives a snapping LazyColumn,
 * reports the centred row while it scrolls and moves back to the chosen index once scrolling
 * stops. The panel opens either through the visible parameter or through the controller's open
 * lambda, which may supply its own value, tip and options in place of the parameters.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlin.math.abs
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * Fraction of the screen height used for the panel content before the safe-area inset is added;
 * e.g. an 800 dp screen gives 305.6 dp.
 */
private const val SELECT_SINGLE_DRAWER_HEIGHT_RATIO = 0.382f

/**
 * Height reserved above the wheel for the tip text; the wheel row is pushed down by the same
 * amount only when a tip is shown.
 */
private const val SELECT_SINGLE_TIP_HEIGHT_DP = 34

/**
 * Top margin, button height and bottom margin add up to 10 + 40 + 10 = 60 dp for the button row,
 * and the wheel box takes the rest of the panel.
 */
private const val SELECT_SINGLE_BUTTON_TOP_MARGIN_DP = 10

private const val SELECT_SINGLE_BUTTON_HEIGHT_DP = 40

private const val SELECT_SINGLE_BUTTON_BOTTOM_MARGIN_DP = 10

/**
 * Passed to the panel as its start and end padding.
 */
private const val SELECT_SINGLE_COMPACT_MARGIN_DP = 15

private const val SELECT_SINGLE_LARGE_MARGIN_RATIO = 0.2f

private const val SELECT_SINGLE_MEDIUM_MARGIN_RATIO = 0.1f

private const val SELECT_SINGLE_MAX_RATIO_BREAKPOINT = 2.0f

private const val SELECT_SINGLE_MIN_RATIO_BREAKPOINT = 1.5f

/**
 * Used only when the screen-height product is not above zero.
 */
private const val SELECT_SINGLE_FALLBACK_PANEL_HEIGHT_DP = 220

/**
 * Rows shown in the wheel window; its integer half (2) sets how many rows of padding sit above and
 * below the list, so the first and last items can reach the middle row.
 */
private const val SELECT_SINGLE_PICKER_VISIBLE_COUNT = 5

/**
 * Bounds for the row height that is derived from the space available to the wheel.
 */
private const val SELECT_SINGLE_PICKER_MIN_ITEM_HEIGHT_DP = 20

private const val SELECT_SINGLE_PICKER_MAX_ITEM_HEIGHT_DP = 32

/**
 * Subtracted twice, for top and bottom, from the wheel height before it is divided into rows.
 */
private const val SELECT_SINGLE_PICKER_EDGE_PADDING_DP = 4

/**
 * Both sizes pass through displayService.getFontSize before use; the larger one is for the row
 * nearest the centre.
 */
private const val SELECT_SINGLE_PICKER_SELECTED_FONT_SIZE_SP = 20f

private const val SELECT_SINGLE_PICKER_NORMAL_FONT_SIZE_SP = 14f

/**
 * Floor for scale and alpha and the largest tilt applied to rows away from the centre; each effect
 * grows linearly with the row's normalised offset.
 */
private const val SELECT_SINGLE_PICKER_MIN_SCALE = 0.88f

private const val SELECT_SINGLE_PICKER_MAX_ROTATION_X = 32f

private const val SELECT_SINGLE_PICKER_MIN_ALPHA = 0.48f

/**
 * Row height in pixels used when the dp row height rounds to zero or below.
 */
private const val SELECT_SINGLE_PICKER_ITEM_HEIGHT_PX_FALLBACK = 28

/**
 * 标准化后的选项。
 */
data class SelectSingleOptionItem(
    val label: String,
    val value: String,
)

/**
 * Keeps popupVisible as its own state and reconciles it with visible, so a close started from the
 * panel notifies onVisibleChange, while a close driven by visible=false does not. Options and the
 * selected row are rebuilt from the props whenever value, tip or options change, except during a
 * session opened from the controller, whose parameters stay in force until the next open.
 */
@Composable
fun SelectSingle(
    controller: SelectSingleController = remember { SelectSingleController() },
    visible: Boolean = false,
    value: String = "",
    tip: String = "",
    supportAvoidance: Boolean = true,
    supportPanAvoidance: Boolean = true,
    options: List<Any> = emptyList(),
    onVisibleChange: (Boolean) -> Unit = {},
    onValueChange: (String) -> Unit = {},
    onConfirm: (SelectSingleResult) -> Unit = {},
    onCancel: () -> Unit = {},
    onHide: () -> Unit = {}
) {
    var popupVisible by remember { mutableStateOf(false) }
    // Set to true by a controller open and false by a visible-driven open; decides whether prop
    // changes may overwrite the option state.
    var useControllerParams by remember { mutableStateOf(false) }
    var controllerParams by remember { mutableStateOf<SelectSingleOpenParams?>(null) }
    var normalizedOptions by remember { mutableStateOf(emptyList<SelectSingleOptionItem>()) }
    // Index into normalizedOptions; it falls back to 0 when the value is blank or matches nothing,
    // and it is clamped again when read at confirm.
    var selectedOptionIndex by remember { mutableStateOf(0) }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Recomputed only when the screen height changes.
    val panelHeight = remember(screenHeight) {
        val minHeight = screenHeight * SELECT_SINGLE_DRAWER_HEIGHT_RATIO
        if (minHeight > 0.dp) minHeight else SELECT_SINGLE_FALLBACK_PANEL_HEIGHT_DP.dp
    }

    fun propsParams() = SelectSingleOpenParams(value, tip, options)

    fun currentParams(): SelectSingleOpenParams {
        // When the controller flag is set but no controller parameters were stored, the props are
        // used instead.
        return if (useControllerParams) controllerParams ?: propsParams() else propsParams()
    }

    fun syncOptionState(params: SelectSingleOpenParams) {
        // Null entries are dropped before normalising, and the trimmed value is matched against
        // each option's value or label; e.g. value " b " with options ["a", "b"] selects index 1,
        // while "" or "z" selects 0.
        val nextOptions = normalizeSelectSingleOptions(params.options.filterNotNull())
        normalizedOptions = nextOptions
        val trimmedValue = params.value.trim()
        val optionIndex = if (trimmedValue.isNotEmpty()) findSelectSingleOptionIndex(trimmedValue, nextOptions) else -1
        selectedOptionIndex = if (optionIndex < 0) 0 else optionIndex
    }

    fun buildConfirmResult(): SelectSingleResult {
        // With no options the default-constructed result is returned; otherwise the clamp guards
        // against an index left over from a longer list, and the option's value goes in the first
        // two arguments and its label in the third.
        if (normalizedOptions.isEmpty()) return SelectSingleResult()
        val selected = normalizedOptions[selectedOptionIndex.coerceIn(0, normalizedOptions.lastIndex)]
        return SelectSingleResult(selected.value, selected.value, selected.label)
    }

    fun closePicker(notifyVisibleChange: Boolean = true) {
        // Repeated closes have no effect: onVisibleChange and onHide fire only when the popup was
        // actually open.
        if (!popupVisible) return
        popupVisible = false
        if (notifyVisibleChange) onVisibleChange(false)
        onHide()
    }

    fun openPicker(params: SelectSingleOpenParams? = null, fromController: Boolean) {
        Uni.hideKeyboard()
        // A visible-driven open, or a controller open without parameters, uses the current props;
        // controllerParams records whichever set was chosen.
        val finalParams = if (fromController && params != null) params else propsParams()
        useControllerParams = fromController
        controllerParams = finalParams
        popupVisible = true
        syncOptionState(finalParams)
    }

    PromptBlockEffect(rememberPromptBlockOwner("select-single"), popupVisible, "选择器操作中")

    // Reassigned on every recomposition, so the controller always calls closures that see the
    // latest props and state.
    controller.open = { params -> openPicker(params, true) }
    controller.close = { closePicker(true) }

    LaunchedEffect(value, tip, options) {
        // Skipped during a controller-opened session so that prop changes do not replace the
        // controller's options.
        if (!useControllerParams) syncOptionState(propsParams())
    }

    LaunchedEffect(visible) {
        // Closes with notifyVisibleChange=false because the parent has already set visible to
        // false; on a first composition with visible=false, closePicker returns at once because
        // nothing is open.
        if (visible) openPicker(fromController = false) else closePicker(false)
    }

    // Includes the safe-area inset, matching the full drawn height of the panel.
    val avoidanceHeight = panelHeight + safeAreaBottom
    CustomKeyboardAvoidanceEffect(
        visible = popupVisible,
        panelHeight = avoidanceHeight,
        supportAvoidance = supportAvoidance,
        supportPanAvoidance = supportPanAvoidance,
    )

    SelectSinglePopup(
        visible = popupVisible,
        onExternalClose = { closePicker(true) }
    ) {
        // The tip comes from whichever parameter set is active, while the options come from
        // normalizedOptions kept by syncOptionState; onSelect writes the wheel's reported row
        // straight into selectedOptionIndex.
        val currentTip = currentParams().tip
        SelectSinglePanel(
            panelContentHeight = panelHeight,
            safeAreaBottom = safeAreaBottom,
            horizontalMargin = SELECT_SINGLE_COMPACT_MARGIN_DP.dp,
            tip = currentTip,
            options = normalizedOptions,
            selectedOptionIndex = selectedOptionIndex,
            onSelect = { index -> selectedOptionIndex = index },
            onCancel = {
                try {
                    // The finally block closes the picker even if the caller's callback throws.
                    onCancel()
                } finally {
                    closePicker(true)
                }
            },
            onConfirm = {
                val result = buildConfirmResult()
                try {
                    // A blank value skips onValueChange, but onConfirm still receives the result.
                    if (result.value.isNotEmpty()) onValueChange(result.value)
                    onConfirm(result)
                } finally {
                    closePicker(true)
                }
            }
        )
    }
}

@Composable
private fun SelectSinglePopup(
    visible: Boolean,
    onExternalClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // Transparent mask and fixed enter/exit timings for the mask and the panel; onExternalClose is
    // passed through, and SelectSingle wires it to closePicker(true).
    CustomKeyboardOverlay(
        visible = visible,
        maskColor = Color.Transparent,
        maskEnterDuration = 160,
        maskExitDuration = 160,
        panelEnterDuration = 250,
        panelExitDuration = 220,
        onExternalClose = onExternalClose,
        content = content
    )
}

/**
 * Total height is content height plus the safe-area inset; the bottom padding keeps buttons and
 * wheel inside the content part.
 */
@Composable
private fun SelectSinglePanel(
    panelContentHeight: Dp,
    safeAreaBottom: Dp,
    horizontalMargin: Dp,
    tip: String,
    options: List<SelectSingleOptionItem>,
    selectedOptionIndex: Int,
    onSelect: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Each colour depends on the collected dark-mode state, so a theme change recomposes the panel
    // with the other palette.
    val isDarkFlow = displayService.isDarkMode().collectAsState()
    val themeBackground = if (isDarkFlow.value) Color(0xff333333) else colorResource(R.color.color_DCDCDC)
    val pickerBackground = if (isDarkFlow.value) Color(0xff272727) else colorResource(R.color.color_FFFFFF)
    val cancelColor = if (isDarkFlow.value) Color(0xfff0f0f0) else colorResource(R.color.color_272727)
    val tipTextColor = if (isDarkFlow.value) Color(0xff8b8b8b) else colorResource(R.color.color_A9A9A9)
    val confirmColor = Color(0xffc40000)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelContentHeight + safeAreaBottom)
            .background(themeBackground)
            .padding(start = horizontalMargin, end = horizontalMargin, bottom = safeAreaBottom)
            .clip(RoundedCornerShape(0.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Cancel and confirm share the row with equal weight and a 5 dp gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SELECT_SINGLE_BUTTON_TOP_MARGIN_DP.dp, bottom = SELECT_SINGLE_BUTTON_BOTTOM_MARGIN_DP.dp)
                .height(SELECT_SINGLE_BUTTON_HEIGHT_DP.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            SelectSingleActionButton(
                text = "取消",
                color = cancelColor,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.weight(1f),
                onClick = onCancel
            )
            SelectSingleActionButton(
                text = "确定",
                color = confirmColor,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                onClick = onConfirm
            )
        }

        // weight(1f) gives the wheel box all the height left after the button row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pickerBackground, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The trimmed tip decides both whether the text is shown and whether the wheel row is
            // offset by the tip height.
            val tipText = tip.trim()
            if (tipText.isNotEmpty()) {
                Text(
                    text = tipText,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .height(SELECT_SINGLE_TIP_HEIGHT_DP.dp)
                        .padding(top = 8.dp),
                    color = tipTextColor,
                    fontSize = displayService.getFontSize(SELECT_SINGLE_PICKER_NORMAL_FONT_SIZE_SP).sp,
                    textAlign = TextAlign.Center
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = if (tipText.isNotEmpty()) SELECT_SINGLE_TIP_HEIGHT_DP.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An empty list still shows one blank row so the wheel keeps its layout
                SelectSingleWheelColumn(
                    items = options.ifEmpty { listOf(SelectSingleOptionItem("", "")) },
                    selectedIndex = selectedOptionIndex,
                    modifier = Modifier.weight(1f),
                    onSelect = onSelect
                )
            }
        }
    }
}

/**
 * The whole rounded box handles the click, not only the text.
 */
@Composable
private fun SelectSingleActionButton(
    text: String,
    color: Color,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val isDarkFlow = displayService.isDarkMode().collectAsState()
    val buttonBackground = if (isDarkFlow.value) Color(0xff272727) else colorResource(R.color.color_FFFFFF)
    Box(
        modifier = modifier
            .height(SELECT_SINGLE_BUTTON_HEIGHT_DP.dp)
            .background(buttonBackground, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(SELECT_SINGLE_PICKER_NORMAL_FONT_SIZE_SP).sp,
            fontWeight = fontWeight
        )
    }
}

/**
 * Each row's scale, alpha, tilt and colour come from its distance to the viewport centre. Three
 * effects cooperate: one realigns the list to the selected index once scrolling stops, one
 * animates to a clicked row, and one reports the centred row while the user scrolls.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SelectSingleWheelColumn(
    items: List<SelectSingleOptionItem>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit
) {
    val hapticFeedback = LocalHapticFeedback.current
    val isDarkFlow = displayService.isDarkMode().collectAsState()
    val pickerBg = if (isDarkFlow.value) Color(0xff272727) else colorResource(R.color.color_FFFFFF)
    val selectedColor = if (isDarkFlow.value) Color(0xfff0f0f0) else colorResource(R.color.color_272727)
    val normalColor = if (isDarkFlow.value) Color(0xff8b8b8b) else colorResource(R.color.color_606060)

    BoxWithConstraints(modifier = modifier.fillMaxHeight().background(pickerBg)) {
        // Example: a 200 dp max height gives (200 − 8) / 5 = 38.4 dp, clamped down to 32 dp; 100
        // dp gives 18.4 dp, raised to 20 dp.
        val rawItemHeight = ((maxHeight - (SELECT_SINGLE_PICKER_EDGE_PADDING_DP * 2).dp)
            .coerceAtLeast(0.dp) / SELECT_SINGLE_PICKER_VISIBLE_COUNT)
        val itemHeight = rawItemHeight.coerceIn(
            SELECT_SINGLE_PICKER_MIN_ITEM_HEIGHT_DP.dp,
            SELECT_SINGLE_PICKER_MAX_ITEM_HEIGHT_DP.dp
        )
        val itemHeightDpValue = itemHeight.value
        // The window is exactly five rows tall (160 dp for 32 dp rows) and is centred in the
        // column.
        val selectionHeightDpValue = itemHeightDpValue * SELECT_SINGLE_PICKER_VISIBLE_COUNT.toFloat()
        // Two rows of padding (64 dp for 32 dp rows) mean that scrollToItem(i, 0) places item i in
        // the middle row of the five.
        val listPadding = (itemHeightDpValue * (SELECT_SINGLE_PICKER_VISIBLE_COUNT / 2).toFloat()).dp
        val density = LocalDensity.current
        val itemHeightPx = with(density) { itemHeight.roundToPx() }.takeIf { it > 0 } ?: SELECT_SINGLE_PICKER_ITEM_HEIGHT_PX_FALLBACK
        // Clamped to the list bounds; an empty list yields 0.
        val initialIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
        // rememberUpdatedState lets the long-running collector below read the latest selection,
        // callback and haptic object without restarting.
        val currentSelectedIndex by rememberUpdatedState(initialIndex)
        val currentSelect by rememberUpdatedState(onSelect)
        val currentHapticFeedback by rememberUpdatedState(hapticFeedback)
        // Snapping to the centre makes every fling end with one row aligned in the middle slot.
        val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState, snapPosition = SnapPosition.Center)
        // Set by a row click; the effect keyed on it does not run again when the same row is
        // clicked twice in a row.
        var lastSettledIndex by remember { mutableStateOf<Int?>(null) }
        // True while a scroll is in progress; cleared when scrolling stops and after each
        // programmatic realignment.
        var isUserScrolling by remember { mutableStateOf(false) }

        // Restarts whenever the selection changes, including when the collector below reports a
        // new centre row mid-scroll, then waits until no scroll is running before jumping, so it
        // never cuts off a fling; a restart cancels the pending wait.
        LaunchedEffect(items, initialIndex, itemHeightPx) {
            snapshotFlow { listState.isScrollInProgress }
                .first { !it }
            if (items.isNotEmpty()) listState.scrollToItem(initialIndex, 0)
            isUserScrolling = false
        }

        LaunchedEffect(lastSettledIndex) {
            // Runs only when a row was clicked, the flag says a user scroll was under way, and no
            // scroll is running at this moment.
            if (lastSettledIndex == null || !isUserScrolling || listState.isScrollInProgress) return@LaunchedEffect
            listState.animateScrollToItem(lastSettledIndex!!, 0)
            isUserScrolling = false
        }

        LaunchedEffect(listState, items.size, itemHeightPx) {
            // Pairing the scroll flag with the centre index emits whenever either changes, and
            // collectLatest drops a stale emission.
            snapshotFlow {
                listState.isScrollInProgress to findSelectSingleCenterItemIndex(listState.layoutInfo, itemHeightPx)
            }.collectLatest { (isScrolling, centerItemIndex) ->
                if (!isScrolling) {
                    // When scrolling stops, only the flag is cleared and nothing is reported; the
                    // restarted effect above handles alignment.
                    isUserScrolling = false
                    return@collectLatest
                }
                if (items.isEmpty()) return@collectLatest
                isUserScrolling = true
                val centerIndex = centerItemIndex.coerceIn(0, items.lastIndex)
                // Compared with the latest selected index, so each crossing into a new row gives
                // one haptic tick and one onSelect call; scrolling from row 2 to row 4 reports 3
                // and then 4.
                if (centerIndex != currentSelectedIndex) {
                    currentHapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    currentSelect(centerIndex)
                }
            }
        }

        // The overlay is drawn first and the list on top of it, both inside the five-row window.
        Box(modifier = Modifier.fillMaxWidth().height(selectionHeightDpValue.dp).align(Alignment.Center), contentAlignment = Alignment.TopStart) {
            SelectSingleSelectionOverlay(itemHeight = itemHeight, isDarkMode = isDarkFlow.value)
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(vertical = listPadding),
                flingBehavior = flingBehavior
            ) {
                itemsIndexed(items) { index, item ->
                    val normalizedOffset = selectSingleWheelOffset(listState.layoutInfo, index, itemHeightPx)
                    val distance = abs(normalizedOffset)
                    // Example: a row one row below the centre has offset 0.4, giving scale 0.952,
                    // alpha 0.792, rotationX 12.8 degrees and, with 80 px rows, translationY 7.68
                    // px; at offset ±1 these reach 0.88, 0.48 and ±32.
                    val scale = (1f - (distance * (1f - SELECT_SINGLE_PICKER_MIN_SCALE))).coerceAtLeast(SELECT_SINGLE_PICKER_MIN_SCALE)
                    val alpha = (1f - (distance * (1f - SELECT_SINGLE_PICKER_MIN_ALPHA))).coerceAtLeast(SELECT_SINGLE_PICKER_MIN_ALPHA)
                    val rotationX = (SELECT_SINGLE_PICKER_MAX_ROTATION_X * normalizedOffset)
                        .coerceIn(-SELECT_SINGLE_PICKER_MAX_ROTATION_X, SELECT_SINGLE_PICKER_MAX_ROTATION_X)
                    // Moves each row further in the direction of its offset, so rows below the
                    // centre shift down and rows above shift up.
                    val translationY = itemHeightPx * normalizedOffset * 0.24f
                    // One row is 0.4 of offset, so only the row within half a row of the centre
                    // counts as nearest.
                    val isNearest = distance < 0.5f / 2.5f
                    val textColor = if (isNearest) selectedColor else normalColor

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(itemHeight)
                            .graphicsLayer {
                                this.alpha = alpha
                                this.scaleX = scale
                                this.scaleY = scale
                                this.translationY = translationY
                                this.rotationX = rotationX
                                // The camera distance is scaled by density so the perspective of
                                // the tilt matches across screen densities.
                                this.cameraDistance = 12f * this.density
                            }
                            .clickable {
                                // Records the clicked row and reports it at once; the new
                                // selectedIndex then restarts the realigning effect, which scrolls
                                // the row to the centre once nothing is scrolling.
                                lastSettledIndex = index
                                onSelect(index)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = item.label,
                            color = textColor,
                            fontSize = if (isNearest) {
                                displayService.getFontSize(SELECT_SINGLE_PICKER_SELECTED_FONT_SIZE_SP).sp
                            } else {
                                displayService.getFontSize(SELECT_SINGLE_PICKER_NORMAL_FONT_SIZE_SP).sp
                            },
                            fontWeight = if (isNearest) FontWeight.Medium else FontWeight.Normal,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws two hairlines one row apart, centred in the window, so they frame the row whose offset is
 * zero.
 */
@Composable
private fun BoxScope.SelectSingleSelectionOverlay(
    itemHeight: Dp,
    isDarkMode: Boolean
) {
    val lineColor = if (isDarkMode) Color(0xff333333) else colorResource(R.color.color_DCDCDC)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .align(Alignment.Center)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(lineColor)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(lineColor)
        )
    }
}

/**
 * Keeps the first occurrence: items with an empty label are dropped, and an item whose label or
 * value is already present is skipped; e.g. ["A", "A ", "", "B"] gives A and B. Each check scans
 * the result built so far.
 */
private fun normalizeSelectSingleOptions(source: List<Any>): List<SelectSingleOptionItem> {
    val result = mutableListOf<SelectSingleOptionItem>()
    source.forEach { rawItem ->
        val item = normalizeSelectSingleOptionItem(rawItem)
        if (item.label.isEmpty()) return@forEach
        if (result.any { it.label == item.label || it.value == item.value }) return@forEach
        result.add(item)
    }
    return result
}

/**
 * Example: an input item with label " Red " and a blank value becomes ("Red", "Red"), while the
 * plain number 42 becomes ("42", "42") through the toString path.
 */
private fun normalizeSelectSingleOptionItem(rawItem: Any): SelectSingleOptionItem {
    if (rawItem is SelectSingleOptionInputItem) {
        val label = rawItem.label.trim()
        val rawValue = rawItem.value
        val value = when (rawValue) {
            is Number -> rawValue.toString()
            else -> rawValue.toString().trim()
        }
        return SelectSingleOptionItem(label = label, value = value.ifEmpty { label })
    }

    val primitiveText = rawItem.toString().trim()
    return SelectSingleOptionItem(label = primitiveText, value = primitiveText)
}

/**
 * Options are checked in order for a matching value or label, so the earliest option matching
 * either one wins, and -1 means no match; e.g. with ("one", "1") and ("1", "x"), the input "1"
 * gives 0.
 */
private fun findSelectSingleOptionIndex(rawValue: String, options: List<SelectSingleOptionItem>): Int {
    return options.indexOfFirst { it.value == rawValue || it.label == rawValue }
}

/**
 * Each accessor reads or writes the value of the state holder it is given.
 */
internal fun readPendingScrollIndex(state: MutableState<Int?>): Int? = state.value
internal fun writePendingScrollIndex(state: MutableState<Int?>, value: Int?) { state.value = value }
internal fun readSuppressScrollCallback(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSuppressScrollCallback(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readCurrentSelectedIndex(state: State<Int>): Int = state.value
internal fun readCurrentHapticFeedback(state: State<HapticFeedback>): HapticFeedback = state.value
internal fun readCurrentOnSelect(state: State<(Int) -> Unit>): (Int) -> Unit = state.value

/**
 * Returns the row's signed distance from the viewport centre in units of 2.5 row heights, clamped
 * to [-1, 1] and negative above the centre; a row that is not laid out returns 1, which gives the
 * farthest styling.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun selectSingleWheelOffset(
    layoutInfo: LazyListLayoutInfo,
    itemIndex: Int,
    fallbackItemHeightPx: Int
): Float {
    val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex } ?: return 1f
    // Example: a viewport from 0 to 400 has centre 200; a row at offset 240 with size 80 has
    // centre 280, so (280 − 200) / (80 × 2.5) = 0.4.
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = itemInfo.offset + itemInfo.size / 2f
    val itemHeight = if (itemInfo.size > 0) itemInfo.size else fallbackItemHeightPx
    return ((itemCenter - viewportCenter) / (itemHeight * 2.5f)).coerceIn(-1f, 1f)
}

/**
 * Picks the visible item whose centre lies closest to the viewport centre in whole pixels; on a
 * tie, minByOrNull keeps the earlier item.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun findSelectSingleCenterItemIndex(
    layoutInfo: LazyListLayoutInfo,
    fallbackItemHeightPx: Int
): Int {
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    return layoutInfo.visibleItemsInfo
        .minByOrNull { itemInfo -> abs(itemInfo.offset + itemInfo.size / 2 - viewportCenter) }
        ?.index
        ?: (layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0) + if (abs(layoutInfo.visibleItemsInfo.firstOrNull()?.offset ?: 0) >= fallbackItemHeightPx / 2) 1 else 0
}
