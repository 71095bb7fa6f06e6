/*
 * Shows a bottom panel with one wheel column, or two columns when both left and right option lists
 * are non-empty, and reports the chosen value through callbacks. SelectBoth keeps the open flag,
 * the normalized option lists and the selected indices in remembered state. It opens either from
 * the visible parameter, using its own parameters, or through the controller's open callback,
 * using the params passed in, and syncOptionState rebuilds lists and indices on each open. Each
 * wheel column reports its centred row through onSelect, which stores the index and emits the
 * built value; confirm and cancel both end in closePickerInternal.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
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
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.absoluteValue

// region 常量
private const val SELECT_BOTH_DRAWER_HEIGHT_RATIO = 0.382f
/**
 * Used as the panel content height when the screen height times the drawer ratio is not positive.
 */
private const val SELECT_BOTH_FALLBACK_PANEL_HEIGHT_DP = 220
private const val SELECT_BOTH_COMPACT_MARGIN_DP = 15
private const val SELECT_BOTH_MEDIUM_MARGIN_RATIO = 0.1f
private const val SELECT_BOTH_LARGE_MARGIN_RATIO = 0.2f
private const val SELECT_BOTH_MIN_RATIO_BREAKPOINT = 1.5f
private const val SELECT_BOTH_MAX_RATIO_BREAKPOINT = 2.0f
private const val SELECT_BOTH_BUTTON_TOP_MARGIN_DP = 10
private const val SELECT_BOTH_BUTTON_BOTTOM_MARGIN_DP = 10
private const val SELECT_BOTH_BUTTON_HEIGHT_DP = 40
private const val SELECT_BOTH_TIP_HEIGHT_DP = 34
private const val SELECT_BOTH_PICKER_HEIGHT_DP = 140
private const val SELECT_BOTH_PICKER_VISIBLE_COUNT = 5
/**
 * 140 / 5 gives 28 dp per row, so exactly five rows fill the wheel's height.
 */
private const val SELECT_BOTH_PICKER_ITEM_HEIGHT_DP = SELECT_BOTH_PICKER_HEIGHT_DP / SELECT_BOTH_PICKER_VISIBLE_COUNT
/**
 * Two rows (56 dp) of padding above and below let the first and last items scroll into the middle
 * slot of the five visible rows.
 */
private const val SELECT_BOTH_PICKER_CONTENT_PADDING_DP = SELECT_BOTH_PICKER_ITEM_HEIGHT_DP * 2
/**
 * Applied as pixels, not dp, wherever a row's measured size is missing or zero.
 */
private const val SELECT_BOTH_PICKER_ITEM_HEIGHT_PX_FALLBACK = 28
/**
 * One full blink cycle lasts 280 + 220 = 500, so four cycles take 2000 of the same unit passed to
 * delay.
 */
private const val SELECT_BOTH_ADJUST_BLINK_COUNT = 4
private const val SELECT_BOTH_ADJUST_BLINK_VISIBLE_MILLIS = 280L
private const val SELECT_BOTH_ADJUST_BLINK_HIDDEN_MILLIS = 220L
/**
 * At a wheel offset of ±1 a row is tilted by this many degrees, faded to the minimum alpha and
 * narrowed to the minimum scale.
 */
private const val SELECT_BOTH_PICKER_MAX_ROTATION_X = 32f
private const val SELECT_BOTH_PICKER_MIN_ALPHA = 0.48f
private const val SELECT_BOTH_PICKER_MIN_SCALE = 0.88f
// endregion

/**
 * 标准化后的选项。
 */
data class SelectBothOptionItem(
    val label: String,
    val value: String,
)

/**
 * 返回调整提示闪烁的显隐状态。
 */
@Composable
fun rememberSelectBothAdjustmentBlinkState(controller: SelectBothController): State<Boolean> {
    /**
     * Keyed on the controller, so a new controller starts with the hint hidden.
     */
    val isBlinking = remember(controller) { mutableStateOf(false) }
    /**
     * The effect below is keyed on this version, so each new value cancels any running blink loop
     * and starts a fresh one.
     */
    val version = controller.adjustmentBlinkVersion

    LaunchedEffect(controller, version) {
        // A non-positive version means no blink was requested, so the hint is only forced hidden.
        if (version <= 0) {
            isBlinking.value = false
            return@LaunchedEffect
        }

        // The finally block runs on normal completion and on cancellation, so the hint always ends
        // hidden and the controller is told which version finished.
        try {
            repeat(SELECT_BOTH_ADJUST_BLINK_COUNT) {
                isBlinking.value = true
                delay(SELECT_BOTH_ADJUST_BLINK_VISIBLE_MILLIS)
                isBlinking.value = false
                delay(SELECT_BOTH_ADJUST_BLINK_HIDDEN_MILLIS)
            }
        } finally {
            isBlinking.value = false
            controller.finishAdjustmentBlink(version)
        }
    }

    return isBlinking
}

/**
 * 通用单/双列选择 picker。
 *
 * 支持单列滚轮选择和左右双列滚轮选择。
 */
@Composable
fun SelectBoth(
    controller: SelectBothController = remember { SelectBothController() },
    visible: Boolean = false,
    value: String = "",
    tip: String = "",
    supportAvoidance: Boolean = true,
    options: List<Any> = emptyList(),
    leftOptions: List<Any> = emptyList(),
    rightOptions: List<Any> = emptyList(),
    separator: String = ":",
    onVisibleChange: (Boolean) -> Unit = {},
    onValueChange: (String) -> Unit = {},
    onConfirm: (SelectBothResult) -> Unit = {},
    onCancel: () -> Unit = {},
    onHide: () -> Unit = {},
) {
    // Drives the popup visibility, the prompt block and the keyboard avoidance below.
    var openState by remember { mutableStateOf(false) }
    // Holds the params of the last open; getCurrentParams reads it only when the picker was opened
    // through the controller.
    val openParamsState = remember { mutableStateOf<SelectBothOpenParams?>(null) }
    val fromControllerState = remember { mutableStateOf(false) }
    val leftOptionsState = remember { mutableStateOf<List<SelectBothOptionItem>>(emptyList()) }
    val rightOptionsState = remember { mutableStateOf<List<SelectBothOptionItem>>(emptyList()) }
    // Indices into leftOptionsState and rightOptionsState; the right index stays 0 in
    // single-column mode.
    val selectedLeftState = remember { mutableStateOf(0) }
    val selectedRightState = remember { mutableStateOf(0) }

    val safeAreaBottom = customKeyboardSafeAreaBottom()
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // For an 800 dp screen this gives 305.6 dp; a zero height gives the 220 dp fallback.
    val panelContentHeight = remember(screenHeight) {
        (screenHeight * SELECT_BOTH_DRAWER_HEIGHT_RATIO).let { height ->
            if (height > 0.dp) height else SELECT_BOTH_FALLBACK_PANEL_HEIGHT_DP.dp
        }
    }

    PromptBlockEffect(
        owner = rememberPromptBlockOwner("select-both"),
        blocked = openState,
        reason = "选择器操作中"
    )

    // Controller-opened pickers use the stored params and fall back to the composable's own
    // parameters only when none are stored; other opens always use the parameters of the current
    // composition.
    fun getCurrentParams() = if (fromControllerState.value) openParamsState.value ?: SelectBothOpenParams(
        value = value,
        tip = tip,
        options = options,
        leftOptions = leftOptions,
        rightOptions = rightOptions,
        separator = separator
    ) else SelectBothOpenParams(
        value = value,
        tip = tip,
        options = options,
        leftOptions = leftOptions,
        rightOptions = rightOptions,
        separator = separator
    )

    // Both lists must be non-empty; if only one side is given, the picker falls back to
    // single-column mode using options.
    fun getHasLeftRightOptions(params: SelectBothOpenParams): Boolean {
        return params.leftOptions.isNotEmpty() && params.rightOptions.isNotEmpty()
    }

    // Example: value "09:30", separator ":", left ["08","09"], right ["00","30"] splits into "09"
    // and "30", giving indices 1 and 1. A missing or unmatched part selects index 0, and parts
    // after the second are ignored.
    fun syncOptionState(params: SelectBothOpenParams) {
        if (getHasLeftRightOptions(params)) {
            val normalizedLeftOptions = normalizeSelectBothOptions(params.leftOptions)
            val normalizedRightOptions = normalizeSelectBothOptions(params.rightOptions)
            leftOptionsState.value = normalizedLeftOptions
            rightOptionsState.value = normalizedRightOptions

            val normalizedValue = params.value.trim()
            // Checks the normalized lists, since normalization can drop every item even when the
            // raw lists were non-empty.
            if (normalizedValue.isNotEmpty() && normalizedLeftOptions.isNotEmpty() && normalizedRightOptions.isNotEmpty()) {
                val values = normalizedValue.split(params.separator)
                val leftIndex = values.getOrNull(0)?.let { findSelectBothOptionIndex(it, normalizedLeftOptions) } ?: -1
                val rightIndex = values.getOrNull(1)?.let { findSelectBothOptionIndex(it, normalizedRightOptions) } ?: -1
                selectedLeftState.value = if (leftIndex >= 0) leftIndex else 0
                selectedRightState.value = if (rightIndex >= 0) rightIndex else 0
            } else {
                selectedLeftState.value = 0
                selectedRightState.value = 0
            }
        } else {
            // Single-column mode reuses the left-side state so the panel and buildConfirmResult
            // read one list.
            val normalizedSingleOptions = normalizeSelectBothOptions(params.options)
            leftOptionsState.value = normalizedSingleOptions
            rightOptionsState.value = emptyList()

            val normalizedValue = params.value.trim()
            // A value matches an option by either its value or its label.
            val index = if (normalizedValue.isEmpty()) -1 else findSelectBothOptionIndex(normalizedValue, normalizedSingleOptions)
            selectedLeftState.value = if (index >= 0) index else 0
            selectedRightState.value = 0
        }
    }

    // Builds the result from the current normalized lists. Indices are clamped into range, so
    // index 7 on a five-item list picks the last item. In dual mode value and emitValue both join
    // the two option values with the separator, and displayValue joins the labels.
    fun buildConfirmResult(leftIndex: Int, rightIndex: Int): SelectBothResult {
        val params = getCurrentParams()
        if (getHasLeftRightOptions(params)) {
            // Without this guard coerceIn(0, -1) on an empty list would throw
            // IllegalArgumentException.
            if (leftOptionsState.value.isEmpty() || rightOptionsState.value.isEmpty()) return SelectBothResult()
            val leftOption = leftOptionsState.value[leftIndex.coerceIn(0, leftOptionsState.value.lastIndex)]
            val rightOption = rightOptionsState.value[rightIndex.coerceIn(0, rightOptionsState.value.lastIndex)]
            val emitValue = "${leftOption.value}${params.separator}${rightOption.value}"
            val displayValue = "${leftOption.label}${params.separator}${rightOption.label}"
            return SelectBothResult(
                value = emitValue,
                emitValue = emitValue,
                displayValue = displayValue
            )
        }

        // An empty single list gives the default SelectBothResult(), which the callers below skip
        // emitting when its value is empty.
        if (leftOptionsState.value.isEmpty()) return SelectBothResult()
        val selectedOption = leftOptionsState.value[leftIndex.coerceIn(0, leftOptionsState.value.lastIndex)]
        return SelectBothResult(
            value = selectedOption.value,
            emitValue = selectedOption.value,
            displayValue = selectedOption.label
        )
    }

    // A null params argument builds params from the composable's current parameters. Each open
    // records its source, stores the params, shows the panel and re-derives the lists and selected
    // indices.
    fun openPickerInternal(params: SelectBothOpenParams?, fromController: Boolean) {
        Uni.hideKeyboard()
        val nextParams = params ?: SelectBothOpenParams(
            value = value,
            tip = tip,
            options = options,
            leftOptions = leftOptions,
            rightOptions = rightOptions,
            separator = separator
        )
        if (fromController) fromControllerState.value = true else fromControllerState.value = false
        openParamsState.value = nextParams
        openState = true
        syncOptionState(nextParams)
    }

    // Returns at once when already closed, so onHide fires at most once per open. Closes triggered
    // by visible becoming false pass false so the parent is not told what it already set.
    fun closePickerInternal(notifyVisibleChange: Boolean) {
        if (!openState) return
        openState = false
        if (notifyVisibleChange) onVisibleChange(false)
        onHide()
    }

    // Rebuilt when any of these parameters change, so the closure handed to the controller calls
    // the openPickerInternal of a recent composition.
    val currentControllerOpen = remember(value, tip, options, leftOptions, rightOptions, separator) {
        { nextParams: SelectBothOpenParams ->
            openPickerInternal(nextParams, true)
        }
    }
    val currentControllerClose = remember(onVisibleChange, onHide) {
        {
            closePickerInternal(true)
        }
    }
    // Reassigned on every recomposition, so the controller always holds this composition's
    // callbacks.
    controller.open = currentControllerOpen
    controller.close = currentControllerClose

    // Re-syncs lists and indices when parameters change, but only while the last open did not come
    // from the controller; that flag is reset only by a later open through visible.
    LaunchedEffect(value, tip, options, leftOptions, rightOptions, separator) {
        if (!fromControllerState.value) {
            syncOptionState(
                SelectBothOpenParams(
                    value = value,
                    tip = tip,
                    options = options,
                    leftOptions = leftOptions,
                    rightOptions = rightOptions,
                    separator = separator
                )
            )
        }
    }

    // Also runs on first composition; with visible false it calls closePickerInternal, which
    // returns because the panel is not open.
    LaunchedEffect(visible) {
        if (visible) {
            openPickerInternal(null, false)
        } else {
            closePickerInternal(false)
        }
    }

    // The avoided height includes the bottom safe area, matching the panel's full height.
    CustomKeyboardAvoidanceEffect(
        visible = openState,
        panelHeight = panelContentHeight + safeAreaBottom,
        supportAvoidance = supportAvoidance
    )

    // Called both when the wheel settles on a row and when a row is tapped; a result with an empty
    // value is not emitted.
    val onLeftOptionSelect: (Int) -> Unit = { index ->
        selectedLeftState.value = index
        val result = buildConfirmResult(index, selectedRightState.value)
        if (result.value.isNotEmpty()) onValueChange(result.value)
    }
    val onRightOptionSelect: (Int) -> Unit = { index ->
        selectedRightState.value = index
        val result = buildConfirmResult(selectedLeftState.value, index)
        if (result.value.isNotEmpty()) onValueChange(result.value)
    }
    // The picker closes even if onCancel throws; the exception still propagates after the close.
    val onCancelPicker: () -> Unit = {
        try {
            onCancel()
        } finally {
            closePickerInternal(true)
        }
    }
    // The result is built from the indices before any callback runs, onValueChange fires before
    // onConfirm, and the close runs in finally even if either callback throws.
    val onConfirmPicker: () -> Unit = {
        val result = buildConfirmResult(selectedLeftState.value, selectedRightState.value)
        try {
            if (result.value.isNotEmpty()) onValueChange(result.value)
            onConfirm(result)
        } finally {
            closePickerInternal(true)
        }
    }

    // A close from outside the panel notifies the parent through onVisibleChange.
    SelectBothPopup(
        visible = openState,
        onExternalClose = { closePickerInternal(true) }
    ) {
        // Read inside the popup content so the tip and the column mode follow the params of the
        // current open.
        val params = getCurrentParams()
        SelectBothPanel(
            panelContentHeight = panelContentHeight,
            safeAreaBottom = safeAreaBottom,
            horizontalMargin = SELECT_BOTH_COMPACT_MARGIN_DP.dp,
            tip = params.tip,
            hasDualColumns = getHasLeftRightOptions(params),
            leftOptions = leftOptionsState.value,
            rightOptions = rightOptionsState.value,
            selectedLeftIndex = selectedLeftState.value,
            selectedRightIndex = selectedRightState.value,
            onLeftSelect = onLeftOptionSelect,
            onRightSelect = onRightOptionSelect,
            onCancel = onCancelPicker,
            onConfirm = onConfirmPicker,
        )
    }
}

/**
 * Drops items whose trimmed label is empty, and any item whose label or value equals one already
 * kept, so the first wins. Example: ["A", "B", "A", " "] becomes A, B.
 */
private fun normalizeSelectBothOptions(source: List<Any>): List<SelectBothOptionItem> {
    val normalizedItems = mutableListOf<SelectBothOptionItem>()
    source.forEach { rawItem ->
        val normalizedItem = normalizeSelectBothOptionItem(rawItem)
        if (normalizedItem.label.isEmpty()) return@forEach
        val duplicated = normalizedItems.any { it.label == normalizedItem.label || it.value == normalizedItem.value }
        if (!duplicated) normalizedItems.add(normalizedItem)
    }
    return normalizedItems
}

/**
 * Input items keep their trimmed label; numeric values are converted with toString, other values
 * are converted and trimmed, and an empty value falls back to the label. Any other object uses its
 * trimmed toString as both label and value.
 */
private fun normalizeSelectBothOptionItem(rawItem: Any): SelectBothOptionItem {
    if (rawItem is SelectBothOptionInputItem) {
        val label = rawItem.label.trim()
        val rawValue = rawItem.value
        val value = when {
            rawValue is Number -> rawValue.toString()
            else -> rawValue.toString().trim()
        }
        return SelectBothOptionItem(
            label = label,
            value = value.ifEmpty { label }
        )
    }

    val label = rawItem.toString().trim()
    return SelectBothOptionItem(label = label, value = label)
}

private fun findSelectBothOptionIndex(rawValue: String, options: List<SelectBothOptionItem>): Int {
    // Returns the first item matching by value or label, so an earlier item's label can win over a
    // later item's value; -1 when nothing matches.
    return options.indexOfFirst { it.value == rawValue || it.label == rawValue }
}

@Composable
private fun SelectBothPopup(
    visible: Boolean,
    onExternalClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The mask is transparent, so the content behind stays visible while outside taps still reach
    // onExternalClose.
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
 * The panel's total height is the content height plus the safe area, and the bottom padding of the
 * same size keeps the buttons and wheels above that area. The buttons take 60 dp (10 + 40 + 10),
 * and the weighted box below takes the rest.
 */
@Composable
private fun SelectBothPanel(
    panelContentHeight: Dp,
    safeAreaBottom: Dp,
    horizontalMargin: Dp,
    tip: String,
    hasDualColumns: Boolean,
    leftOptions: List<SelectBothOptionItem>,
    rightOptions: List<SelectBothOptionItem>,
    selectedLeftIndex: Int,
    selectedRightIndex: Int,
    onLeftSelect: (Int) -> Unit,
    onRightSelect: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val panelBackground = if (isDarkMode) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    val surfaceColor = if (isDarkMode) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val primaryTextColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(id = R.color.color_272727)
    val secondaryTextColor = if (isDarkMode) Color(0xFF8B8B8B) else colorResource(id = R.color.color_A9A9A9)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelContentHeight + safeAreaBottom)
            .background(panelBackground)
            .padding(
                start = horizontalMargin,
                top = 0.dp,
                end = horizontalMargin,
                bottom = safeAreaBottom,
            )
            .clip(RoundedCornerShape(0.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = SELECT_BOTH_BUTTON_TOP_MARGIN_DP.dp, bottom = SELECT_BOTH_BUTTON_BOTTOM_MARGIN_DP.dp)
                .height(SELECT_BOTH_BUTTON_HEIGHT_DP.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top,
        ) {
            SelectBothActionButton(
                text = "取消",
                color = primaryTextColor,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.weight(1f),
                onClick = onCancel
            )
            SelectBothActionButton(
                text = "确定",
                color = Color(0xFFC40000),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                onClick = onConfirm
            )
        }

        // The weighted box fills whatever height remains after the button row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(surfaceColor, shape = RoundedCornerShape(5.dp))
        ) {
            val normalizedTip = tip.trim()
            // A blank or whitespace-only tip is not shown and does not push the wheels down.
            if (normalizedTip.isNotEmpty()) {
                Text(
                    text = normalizedTip,
                    color = secondaryTextColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .height(SELECT_BOTH_TIP_HEIGHT_DP.dp)
                        .padding(top = 8.dp)
                )
            }

            // When a tip is shown, the wheel row starts 34 dp lower so the tip does not overlap
            // it.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = if (normalizedTip.isNotEmpty()) SELECT_BOTH_TIP_HEIGHT_DP.dp else 0.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An empty list is replaced by one blank item so the column still lays out.
                // Selecting it reports index 0, and buildConfirmResult then returns the default
                // result because the state list is empty.
                val firstColumnOptions = leftOptions.ifEmpty {
                    listOf(SelectBothOptionItem(label = "", value = ""))
                }
                SelectBothWheelColumn(
                    items = firstColumnOptions,
                    selectedIndex = selectedLeftIndex,
                    modifier = Modifier.weight(1f),
                    onSelect = onLeftSelect
                )
                // The second column appears only in dual mode; in single mode the first column
                // takes the full width.
                if (hasDualColumns) {
                    val secondColumnOptions = rightOptions.ifEmpty {
                        listOf(SelectBothOptionItem(label = "", value = ""))
                    }
                    SelectBothWheelColumn(
                        items = secondColumnOptions,
                        selectedIndex = selectedRightIndex,
                        modifier = Modifier.weight(1f),
                        onSelect = onRightSelect
                    )
                }
            }
        }
    }
}

@Composable
private fun SelectBothActionButton(
    text: String,
    color: Color,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Button backgrounds follow the same dark-mode switch as the wheel surface.
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val buttonBackgroundColor = if (isDarkMode) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    Box(
        modifier = modifier
            .height(SELECT_BOTH_BUTTON_HEIGHT_DP.dp)
            .background(buttonBackgroundColor, shape = RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = fontWeight,
        )
    }
}

/**
 * Shows one wheel whose centred row is the selection. Three effects cooperate: one jumps to an
 * externally changed index, one animates to a tapped row, and one reports the centred row as the
 * list scrolls. A flag marks programmatic scrolls so these are not reported back as user
 * selections.
 */
@Composable
private fun SelectBothWheelColumn(
    items: List<SelectBothOptionItem>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val pickerBackgroundColor = if (isDarkMode) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val selectedTextColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(id = R.color.color_272727)
    val normalTextColor = if (isDarkMode) Color(0xFF8B8B8B) else colorResource(id = R.color.color_606060)
    // An empty list gives range 0..0, so the index is always 0 or a valid position.
    val safeSelectedIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    // scrollToItem places an item at the top of the content area, which the two-row top padding
    // puts in the middle slot. The initial index is used only on first composition.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = safeSelectedIndex)
    // The long-running collector reads these through updated state, so it sees the latest values
    // without being restarted.
    val latestSelectedIndex by rememberUpdatedState(safeSelectedIndex)
    val latestOnSelect by rememberUpdatedState(onSelect)
    val latestHaptic by rememberUpdatedState(haptic)
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState, snapPosition = SnapPosition.Center)
    val pendingScrollIndex = remember { mutableStateOf<Int?>(null) }
    // While true, the collector still gives haptic feedback but does not call onSelect.
    val isProgrammaticScrollRef = remember { mutableStateOf(false) }

    // Jumps without animation when the selection or items change, unless the wheel already shows
    // that row or the user is scrolling.
    LaunchedEffect(items, safeSelectedIndex) {
        if (items.isEmpty()) return@LaunchedEffect
        val centeredIndex = findSelectBothCenterItemIndex(listState.layoutInfo).coerceIn(0, items.lastIndex)
        if (centeredIndex == safeSelectedIndex || listState.isScrollInProgress) return@LaunchedEffect
        isProgrammaticScrollRef.value = true
        listState.scrollToItem(safeSelectedIndex)
        isProgrammaticScrollRef.value = false
    }

    // Keyed on the pending index, so each new tap cancels a running animation and starts one
    // toward the new row.
    LaunchedEffect(pendingScrollIndex.value) {
        val targetIndex = pendingScrollIndex.value ?: return@LaunchedEffect
        try {
            if (items.isNotEmpty()) {
                isProgrammaticScrollRef.value = true
                listState.animateScrollToItem(targetIndex.coerceIn(0, items.lastIndex))
            }
        } finally {
            isProgrammaticScrollRef.value = false
            // Cleared even when items are empty, so a stale request cannot run later against a new
            // list. A newer tap that replaced the request is left for its own run.
            if (pendingScrollIndex.value == targetIndex) {
                pendingScrollIndex.value = null
            }
        }
    }

    // Restarts when the item count changes, so the clamp uses the current size. Example: first
    // index 3 with a 28 px row reports 4 at an offset of 15 px (30 >= 28) and 3 at 13 px (26 <
    // 28).
    LaunchedEffect(listState, items.size) {
        snapshotFlow {
            // Treats the next row as centred once the first row has scrolled half its height or
            // more past the top edge, so the index rounds to the nearer row.
            val firstIndex = listState.firstVisibleItemIndex
            val rowHeight = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == firstIndex }?.size
                ?: SELECT_BOTH_PICKER_ITEM_HEIGHT_PX_FALLBACK
            firstIndex + if (listState.firstVisibleItemScrollOffset * 2 >= rowHeight) 1 else 0
        }
            .map { centeredIndex -> centeredIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0)) }
            .distinctUntilChanged()
            .collect { safeIndex ->
                if (items.isEmpty()) return@collect

                // Vibrates when a newly centred row differs from the current selection, including
                // during programmatic scrolls.
                if (safeIndex != latestSelectedIndex) {
                    latestHaptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                if (!isProgrammaticScrollRef.value) {
                    latestOnSelect(safeIndex)
                }
            }
    }

    Box(
        modifier = modifier
            .height(SELECT_BOTH_PICKER_HEIGHT_DP.dp)
            .background(pickerBackgroundColor)
    ) {
        SelectBothSelectionOverlay(isDarkMode)

        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = SELECT_BOTH_PICKER_CONTENT_PADDING_DP.dp),
            flingBehavior = flingBehavior
        ) {
            // The offset is read from layoutInfo during composition, so rows recompose as the list
            // scrolls and their tilt follows the scroll position.
            itemsIndexed(items) { index, item ->
                val layoutInfo = listState.layoutInfo
                val wheelOffset = selectBothWheelOffset(layoutInfo, index)

                Text(
                    text = item.label,
                    color = if (index == safeSelectedIndex) selectedTextColor else normalTextColor,
                    fontSize = displayService.getFontSize(20f).sp,
                    fontWeight = if (index == safeSelectedIndex) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(SELECT_BOTH_PICKER_ITEM_HEIGHT_DP.dp)
                        .clickable {
                            // The scroll request is set before onSelect, so the animation starts
                            // even though onSelect already updates the selection.
                            pendingScrollIndex.value = index
                            onSelect(index)
                        }
                        .wrapContentHeight(Alignment.CenterVertically)
                        .graphicsLayer {
                            // Example: an offset of 0.4 gives alpha 1 - 0.52 × 0.4 = 0.792, scale
                            // 0.952 and a tilt of 12.8 degrees.
                            alpha = lerp(1f, SELECT_BOTH_PICKER_MIN_ALPHA, wheelOffset.absoluteValue)
                            scaleX = lerp(1f, SELECT_BOTH_PICKER_MIN_SCALE, wheelOffset.absoluteValue)
                            rotationX = wheelOffset * SELECT_BOTH_PICKER_MAX_ROTATION_X
                            cameraDistance = 18f * density
                        }
                )
            }
        }
    }
}

/**
 * Draws two hairlines marking the top and bottom of the middle row; it is composed before the
 * list, so it sits beneath the rows.
 */
@Composable
private fun BoxScope.SelectBothSelectionOverlay(isDarkMode: Boolean) {
    val lineColor = if (isDarkMode) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(SELECT_BOTH_PICKER_ITEM_HEIGHT_DP.dp)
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
 * Returns the signed distance of the item's centre from the viewport centre in units of 2.5 rows,
 * half of the five-row viewport, clamped to -1..1. Example: a 28 px row whose centre is 56 px
 * below the viewport centre gives 56 / 70 = 0.8. Items that are not visible get 1.
 */
internal fun selectBothWheelOffset(layoutInfo: LazyListLayoutInfo, itemIndex: Int): Float {
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex } ?: return 1f
    val viewportCenterY = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenterY = item.offset + item.size / 2f
    val itemHeight = if (item.size > 0) item.size else SELECT_BOTH_PICKER_ITEM_HEIGHT_PX_FALLBACK
    return ((itemCenterY - viewportCenterY) / (itemHeight * 2.5f)).coerceIn(-1f, 1f)
}

/**
 * Picks the visible item whose centre is closest to the viewport centre. The fallback runs only
 * when no items are visible; then it returns 0.
 */
private fun findSelectBothCenterItemIndex(layoutInfo: LazyListLayoutInfo): Int {
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val nearestItem = layoutInfo.visibleItemsInfo.minByOrNull {
        kotlin.math.abs(it.offset + it.size / 2 - viewportCenter)
    }
    if (nearestItem != null) return nearestItem.index

    val firstItem = layoutInfo.visibleItemsInfo.firstOrNull()
    val firstIndex = firstItem?.index ?: 0
    val passedHalfHeight = kotlin.math.abs(firstItem?.offset ?: 0) >= SELECT_BOTH_PICKER_ITEM_HEIGHT_PX_FALLBACK / 2
    return firstIndex + if (passedHalfHeight) 1 else 0
}
