/*
 * Shows a bottom-sheet wheel picker driven by a LabelPickerController: open copies its options
 * into local Compose state and shows the overlay, and every cancel, confirm or close path hides it
 * again. Data is either cascading, where each column lists the children of the item chosen in the
 * previous column, or multi-selector, where each top-level item is a group whose children form
 * their own column. Each column is a PickerWheelColumn, a snapping LazyColumn that can repeat its
 * items to loop and reports the centred index through onSelect. selectedIndexes is the shared
 * selection, and normalizeIndexes clamps it whenever it is set.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.PlatformTextStyle

import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Default number of rows a wheel shows. An odd count lets one row sit exactly in the middle.
 * pickerWheelOffset always uses this constant, whatever count a column is given.
 */
private const val PICKER_VISIBLE_COUNT = 5

/**
 * Default row height in dp. It is also the fallback whenever a caller passes a height of zero or
 * less.
 */
private const val PICKER_ITEM_HEIGHT_DP = 40

/**
 * Tilt in degrees applied to a row at wheel offset ±1. A row one slot from the centre (offset 0.4)
 * tilts 15.2 degrees.
 */
private const val PICKER_MAX_ROTATION_X = 38f

/**
 * Scale reached at offset ±1. A row at offset 0.4 is scaled to 1 - 0.14 * 0.4 = 0.944.
 */
private const val PICKER_MIN_SCALE = 0.86f

/**
 * Alpha reached at offset ±1. A row at offset 0.4 gets 1 - 0.58 * 0.4 = 0.768.
 */
private const val PICKER_MIN_ALPHA = 0.42f

/**
 * Number of rendered rows the code assumes a looping wheel has. All rendered-index clamps and the
 * loop index helpers work within 0 until this value.
 */
private const val PICKER_LOOP_ITEM_COUNT = Int.MAX_VALUE

/**
 * Picker host. Its state is only filled in by controller.open. Until then it uses the defaults
 * below, and because visible is false nothing is shown.
 */
@Composable
fun LabelPicker(
    controller: LabelPickerController = remember {
        LabelPickerController()
    },
) {
    // Mirrors the controller's visibility. Both are always set together in open and closePicker.
    var visible by remember {
        mutableStateOf(false)
    }
    var data by remember {
        mutableStateOf(emptyList<PickerItem>())
    }
    // One index per column. It starts as [0], and every later value passes through
    // normalizeIndexes.
    var selectedIndexes by remember {
        mutableStateOf(listOf(0))
    }
    var loopingEnabled by remember {
        mutableStateOf(false)
    }
    var closeOnClickMask by remember {
        mutableStateOf(true)
    }
    var quickOptions by remember {
        mutableStateOf(emptyList<LabelPickerQuickOption>())
    }
    // A value of zero or less is replaced with the default when resolvedItemHeight is derived
    // below.
    var itemHeight by remember {
        mutableStateOf(PICKER_ITEM_HEIGHT_DP.dp)
    }
    var visibleItemCount by remember {
        mutableStateOf(PICKER_VISIBLE_COUNT)
    }
    var supportAvoidance by remember {
        mutableStateOf(true)
    }
    var useFullScreenWindow by remember {
        mutableStateOf(false)
    }
    var hapticFeedbackEnabled by remember {
        mutableStateOf(false)
    }
    var onConfirm by remember {
        mutableStateOf<((PickerResult) -> Unit)?>(null)
    }
    var onCancel by remember {
        mutableStateOf<(() -> Unit)?>(null)
    }
    var onChange by remember {
        mutableStateOf<((PickerResult) -> Unit)?>(null)
    }
    // Theme state is collected here and separately in each child composable, so each recomposes on
    // its own when the mode changes.
    val isDarkTheme by getDisplayService().isDarkMode().collectAsState()
    val backgroundColor = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    // Quick options are laid out four per row, so this rounds up. 0 options give 0 rows, 4 give 1,
    // and 5 give 2.
    val quickOptionRowCount = (quickOptions.size + 3) / 4
    val keyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
    val resolvedItemHeight = if (itemHeight > 0.dp) {
        itemHeight
    } else {
        PICKER_ITEM_HEIGHT_DP.dp
    }
    // A visibleItemCount of 0 or less is treated as 1, so the wheel never has zero height.
    val resolvedWheelHeight = resolvedItemHeight * visibleItemCount.coerceAtLeast(1)
    // Must match the sheet's real layout for keyboard avoidance to work: 48 dp for the action bar,
    // the wheel, then 56 dp per quick-option row (10 dp top padding + 46 dp card) plus 12 dp
    // bottom padding, then the safe area. With 5 options and 40 dp × 5 rows this is 48 + 200 + 124
    // = 372 dp plus the safe area.
    val sheetHeight = 48.dp +
        resolvedWheelHeight +
        (if (quickOptionRowCount > 0) (quickOptionRowCount * 56 + 12).dp else 0.dp) +
        keyboardSafeAreaBottom

    // Keeps prompts blocked for as long as the picker is visible.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner(prefix = "label-picker"),
        blocked = visible,
        reason = "选择器操作中",
    )

    // Clears both the controller flag and the local flag. Callers invoke their own callback only
    // after this.
    fun closePicker() {
        controller.setVisible(false)
        visible = false
    }

    // Clamps the proposed indexes against the current data, then reports the resulting selection
    // through onChange. This is the only path by which wheel movement changes selectedIndexes.
    fun updateSelection(indexes: List<Int>) {
        selectedIndexes = normalizeIndexes(
            data = data,
            indexes = indexes,
        )
        onChange?.invoke(
            buildPickerResult(
                data = data,
                indexes = selectedIndexes,
            ),
        )
    }

    // Reassigned on every recomposition, so the controller always calls a lambda bound to this
    // composition's state. The incoming value is normalised against the new data before it is
    // stored, so stale or out-of-range indexes never reach the wheels. The keyboard is hidden
    // first so it does not cover the sheet.
    controller.open = { options ->
        Uni.hideKeyboard()
        data = options.data
        selectedIndexes = normalizeIndexes(
            data = options.data,
            indexes = options.value,
        )
        loopingEnabled = options.loopingEnabled
        closeOnClickMask = options.closeOnClickMask
        quickOptions = options.quickOptions
        itemHeight = options.itemHeight
        visibleItemCount = options.visibleItemCount
        supportAvoidance = options.supportAvoidance
        useFullScreenWindow = options.useFullScreenWindow
        hapticFeedbackEnabled = options.hapticFeedbackEnabled
        onConfirm = options.onConfirm
        onCancel = options.onCancel
        onChange = options.onChange
        controller.setVisible(true)
        visible = true
    }
    controller.close = {
        closePicker()
    }
    // Receives the computed sheetHeight, so any change to the sheet's layout must also be
    // reflected in that sum.
    CustomKeyboardAvoidanceEffect(
        visible = visible,
        panelHeight = sheetHeight,
        supportAvoidance = supportAvoidance,
    )
    CustomKeyboardOverlay(
        visible = visible,
        maskColor = Color.Black.copy(alpha = 0.25f),
        allowBackgroundInteraction = false,
        useFullScreenWindow = useFullScreenWindow,
        300,
        300,
        300,
        300,
        onMaskClick = {
            if (closeOnClickMask) {
                // A mask tap only closes and cancels when closeOnClickMask was set in the last
                // open call. Otherwise it does nothing.
                closePicker()
                onCancel?.invoke()
            }
        },
        onExternalClose = {
            closePicker()
            onCancel?.invoke()
        },
    ) {
        // Top corners are rounded and the background is painted after clipping, so the colour
        // follows the rounded outline.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(backgroundColor),
        ) {
            // On confirm, the result is built from the selection as it stands at the tap, then the
            // sheet closes, then onConfirm runs. Cancel closes first and then invokes onCancel.
            LabelPickerActionBar(
                onCancel = {
                    closePicker()
                    onCancel?.invoke()
                },
                onConfirm = {
                    val result = buildPickerResult(
                        data = data,
                        indexes = selectedIndexes,
                    )
                    closePicker()
                    onConfirm?.invoke(result)
                },
            )
            if (quickOptions.isNotEmpty()) {
                // A quick option confirms immediately without touching the wheels. Its value falls
                // back to its label when null. The result keeps the current wheel indexes but
                // carries only that single value and label, and onChange is not called.
                LabelPickerQuickOptions(
                    quickOptions = quickOptions,
                    onClick = { option ->
                        val quickValue = option.value ?: option.label
                        closePicker()
                        onConfirm?.invoke(
                            PickerResult(
                                index = selectedIndexes,
                                value = listOf(quickValue),
                                label = quickValue,
                            ),
                        )
                    },
                )
            }
            // Rebuilt on every recomposition from selectedIndexes, so in cascading mode changing
            // an upper column changes which lists the lower columns show.
            val columns = buildPickerColumns(
                data = data,
                indexes = selectedIndexes,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(resolvedWheelHeight)
                    .background(backgroundColor),
            ) {
                // Each column gets its own slice of selectedIndexes. A missing entry falls back to
                // 0.
                columns.forEachIndexed { columnIndex, items ->
                    PickerWheelColumn(
                        items = items,
                        selectedIndex = selectedIndexes.getOrElse(columnIndex) {
                            0
                        },
                        loopingEnabled = loopingEnabled,
                        itemHeight = resolvedItemHeight,
                        visibleItemCount = visibleItemCount.coerceAtLeast(1),
                        hapticFeedbackEnabled = hapticFeedbackEnabled,
                        onSelect = { selectedIndex ->
                            val nextIndexes = selectedIndexes.toMutableList()
                            while (nextIndexes.size <= columnIndex) {
                                // Pads the list with zeros so the column being set has a slot, for
                                // example when a column appeared after the last normalisation.
                                nextIndexes.add(0)
                            }
                            nextIndexes[columnIndex] = selectedIndex
                            if (!isMultiSelectorData(data)) {
                                // In cascading mode the lists below this column now come from a
                                // different parent, so their old positions are reset to 0.
                                // Multi-selector columns are independent and keep theirs.
                                for (downstreamIndex in columnIndex + 1 until nextIndexes.size) {
                                    nextIndexes[downstreamIndex] = 0
                                }
                            }
                            updateSelection(
                                indexes = nextIndexes,
                            )
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Fills the bottom safe area with the sheet colour. This height is also part of
            // sheetHeight.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(keyboardSafeAreaBottom)
                    .background(backgroundColor),
            )
        }
    }
}

/**
 * Two equal-width tap areas: cancel on the left, confirm on the right, each 48 dp tall to match
 * the 48 dp counted in sheetHeight.
 */
@Composable
private fun LabelPickerActionBar(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkTheme by getDisplayService().isDarkMode().collectAsState()
    val backgroundColor = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    val lineColor = if (isDarkTheme) {
        Color(0xFF333333)
    } else {
        colorResource(R.color.color_DCDCDC)
    }
    val cancelTextColor = if (isDarkTheme) {
        Color(0xFFF0F0F0)
    } else {
        colorResource(R.color.color_000000)
    }
    // The confirm text keeps the same colour in both themes.
    val confirmTextColor = Color(0xFFC40000)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(backgroundColor)
            .border(
                width = 0.5.dp,
                color = lineColor,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clickable {
                    onCancel()
                }
                .border(
                    width = 0.5.dp,
                    color = lineColor,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "取消",
                color = cancelTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clickable {
                    onConfirm()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "确定",
                color = confirmTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
            )
        }
    }
}

/**
 * Grid of quick-option cards, four per row. Its height per row and bottom padding are mirrored in
 * the sheetHeight sum.
 */
@Composable
private fun LabelPickerQuickOptions(
    quickOptions: List<LabelPickerQuickOption>,
    onClick: (LabelPickerQuickOption) -> Unit,
) {
    val isDarkTheme by getDisplayService().isDarkMode().collectAsState()
    val backgroundColor = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    val cardColor = if (isDarkTheme) {
        Color(0xFF111111)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    val borderColor = if (isDarkTheme) {
        Color(0xFF333333)
    } else {
        colorResource(R.color.color_DCDCDC)
    }
    val labelColor = if (isDarkTheme) {
        Color(0xFFF0F0F0)
    } else {
        colorResource(R.color.color_272727)
    }
    val subLabelColor = if (isDarkTheme) {
        Color(0xFF8B8B8B)
    } else {
        colorResource(R.color.color_272727)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .padding(
                start = 10.dp,
                end = 10.dp,
                bottom = 12.dp,
            ),
    ) {
        // chunked(4) leaves a shorter last row. For example, 5 options give rows of 4 and 1.
        quickOptions.chunked(4).forEach { rowOptions ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                horizontalArrangement = Arrangement.SpaceAround,
            ) {
                // Each card shows a bold one-line label and, when present, a one-line sub-label.
                // The clickable sits inside the clip, so the ripple stays within the rounded card.
                rowOptions.forEach { option ->
                    Column(
                        modifier = Modifier
                            .width(78.dp)
                            .height(46.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(cardColor)
                            .border(
                                width = 0.5.dp,
                                color = borderColor,
                                shape = RoundedCornerShape(6.dp),
                            )
                            .clickable {
                                onClick(option)
                            }
                            .padding(horizontal = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(
                            text = option.label,
                            color = labelColor,
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A sub-label that is null or only whitespace is omitted, leaving the
                        // label centred alone.
                        val subLabel = option.subLabel?.trim().orEmpty()
                        if (subLabel.isNotEmpty()) {
                            Text(
                                text = subLabel,
                                color = subLabelColor,
                                fontSize = getDisplayService().getFontSize(11f).sp,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    }
                }
                // Adds invisible 78 dp placeholders so a short last row has four slots and
                // SpaceAround places its cards in the same positions as full rows. With 1 option,
                // 3 placeholders are added.
                repeat(4 - rowOptions.size) {
                    Box(
                        modifier = Modifier.width(78.dp),
                    )
                }
            }
        }
    }
}

/**
 * One wheel column. The list is padded by half the visible rows so any row can reach the centre,
 * and flings snap to the centre. Four effects cooperate: one jumps to an externally changed
 * selectedIndex, one animates to a tapped row, and two report the centred row back, live and on
 * settle. All of them respect suppressScrollCallback.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PickerWheelColumn(
    items: List<PickerItem>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    forceScrollOnSelectedIndexChange: Boolean = false,
    loopingEnabled: Boolean = false,
    itemHeight: Dp = PICKER_ITEM_HEIGHT_DP.dp,
    visibleItemCount: Int = PICKER_VISIBLE_COUNT,
    normalFontSize: Float = 16f,
    selectedFontSize: Float = 18f,
    selectedFontWeight: FontWeight = FontWeight.Medium,
    showSelectionBackground: Boolean = true,
    hapticFeedbackEnabled: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val resolvedItemHeight = if (itemHeight > 0.dp) {
        itemHeight
    } else {
        PICKER_ITEM_HEIGHT_DP.dp
    }
    // A count of zero or less becomes 1, matching the clamp LabelPicker applies to the wheel
    // height.
    val resolvedVisibleItemCount = visibleItemCount.coerceAtLeast(1)
    val itemHeightPx = with(density) {
        resolvedItemHeight.roundToPx()
    }
    // The row height converted to sp is used as each row's text line height, so a single line
    // fills the row.
    val itemFontSizeSp = with(density) {
        resolvedItemHeight.toSp()
    }
    val containerHeight = resolvedItemHeight * resolvedVisibleItemCount
    // Integer division of the visible count. With 5 rows this is 2 rows of padding (80 dp at the
    // default height), enough for the first and last items to sit in the centre.
    val contentPadding = resolvedItemHeight * (resolvedVisibleItemCount / 2)
    // Looping is used only when requested and there are at least two items. A single item never
    // loops.
    val enabled = loopingEnabled && items.size > 1
    // An empty list gives lastIndex -1, clamped to 0, so the initial index is 0 rather than
    // negative.
    val initialIndex = selectedIndex.coerceIn(0, items.lastIndex.coerceAtLeast(0))
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = if (enabled) {
            pickerLoopMiddleIndex(
                itemCount = items.size,
                selectedIndex = initialIndex,
            )
        } else {
            initialIndex
        },
    )
    // Long-running collectors read these delegates, so they always see the latest selection,
    // callback and haptic settings without being restarted.
    val latestSelectedIndex by rememberUpdatedState(selectedIndex)
    val latestOnSelect by rememberUpdatedState(onSelect)
    val latestHaptic by rememberUpdatedState(haptic)
    val latestHapticFeedbackEnabled by rememberUpdatedState(hapticFeedbackEnabled)
    // Rendered index of a tapped row waiting to be animated into the centre. Clearing it to null
    // marks that animation as finished.
    var pendingScrollIndex by remember {
        mutableStateOf<Int?>(null)
    }
    // Set while the list is moved programmatically so the scroll listeners ignore it.
    var suppressScrollCallback by remember {
        mutableStateOf(false)
    }
    // Snaps the row nearest the viewport centre into the centre after a fling.
    val flingBehavior = rememberSnapFlingBehavior(
        lazyListState = listState,
        snapPosition = SnapPosition.Center,
    )
    val isDarkTheme by getDisplayService().isDarkMode().collectAsState()
    val backgroundColor = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(R.color.color_FFFFFF)
    }
    val selectedTextColor = if (isDarkTheme) {
        Color(0xFFDCDCDC)
    } else {
        colorResource(R.color.color_333333)
    }
    val normalTextColor = if (isDarkTheme) {
        Color(0xFF8B8B8B)
    } else {
        colorResource(R.color.color_8B8B8B)
    }
    // In looping mode the rows come from LoopingPickerItems. Otherwise this list is empty and the
    // plain items are rendered instead.
    val loopingItems: List<PickerItem> = remember(items, enabled) {
        if (enabled) {
            LoopingPickerItems(items)
        } else {
            emptyList()
        }
    }

    // Keeps the wheel in line with a selectedIndex set from outside, such as open or a downstream
    // reset. It jumps without animation, and only when the centred row differs and the user is not
    // scrolling, unless forceScrollOnSelectedIndexChange is set.
    LaunchedEffect(
        items,
        selectedIndex,
        enabled,
        forceScrollOnSelectedIndexChange,
    ) {
        if (items.isNotEmpty()) {
            val targetIndex = selectedIndex.coerceIn(0, items.lastIndex)
            val renderedItemCount = if (enabled) {
                PICKER_LOOP_ITEM_COUNT
            } else {
                items.size
            }
            // Clamped to the rendered range so that index maths on a layout not yet measured
            // cannot step outside the list.
            val centerIndex = findCenterItemIndex(
                layoutInfo = listState.layoutInfo,
                fallbackItemHeightPx = itemHeightPx,
            ).coerceIn(0, renderedItemCount - 1)
            val centerLogicalIndex = pickerLogicalIndex(
                renderedIndex = centerIndex,
                itemCount = items.size,
                loopingEnabled = enabled,
            )
            if (centerLogicalIndex != targetIndex &&
                (!listState.isScrollInProgress || forceScrollOnSelectedIndexChange)
            ) {
                // When looping, the nearest copy of the target row is chosen so the jump does not
                // land far from the current position.
                val targetRenderedIndex = if (enabled) {
                    nearestPickerLoopIndex(
                        currentIndex = centerIndex,
                        selectedIndex = targetIndex,
                        itemCount = items.size,
                    )
                } else {
                    targetIndex
                }
                // Suppression covers only the instant jump, so the listeners below do not report
                // this move back as a user selection.
                suppressScrollCallback = true
                listState.scrollToItem(targetRenderedIndex)
                suppressScrollCallback = false
            }
        }
    }

    // Runs when a row is tapped. It animates that rendered index into the centre while reporting
    // is suppressed.
    LaunchedEffect(pendingScrollIndex) {
        val targetIndex = pendingScrollIndex
        if (targetIndex != null && items.isNotEmpty()) {
            val renderedItemCount = if (enabled) {
                PICKER_LOOP_ITEM_COUNT
            } else {
                items.size
            }
            suppressScrollCallback = true
            try {
                listState.animateScrollToItem(targetIndex.coerceIn(0, renderedItemCount - 1))
            } finally {
                // A new tap changes pendingScrollIndex and cancels this run. The check then leaves
                // the flag set and the new target in place for the next run, which clears them
                // when it finishes.
                if (pendingScrollIndex == targetIndex) {
                    suppressScrollCallback = false
                    pendingScrollIndex = null
                }
            }
        }
    }

    // Fires once each time scrolling stops. It reports the centred row if it differs from the
    // current selection, which catches a final position the live listener below did not report,
    // for example because suppression was active.
    LaunchedEffect(
        listState,
        items,
        enabled,
    ) {
        snapshotFlow {
            listState.isScrollInProgress
        }
            .distinctUntilChanged()
            .filter { scrolling ->
                !scrolling
            }
            .collect {
                if (!suppressScrollCallback && items.isNotEmpty()) {
                    val centerLogicalIndex = pickerLogicalIndex(
                        renderedIndex = findCenterItemIndex(
                            layoutInfo = listState.layoutInfo,
                            fallbackItemHeightPx = itemHeightPx,
                        ),
                        itemCount = items.size,
                        loopingEnabled = enabled,
                    )
                    if (centerLogicalIndex != latestSelectedIndex) {
                        latestOnSelect(centerLogicalIndex)
                    }
                }
            }
    }

    // Reports the centred row while the list moves. The rendered index is mapped to a logical
    // index first, so in looping mode passing another copy of the same item triggers nothing. Each
    // change plays a key tap when haptics are enabled.
    LaunchedEffect(
        listState,
        items,
        enabled,
    ) {
        snapshotFlow {
            findCenterItemIndex(
                layoutInfo = listState.layoutInfo,
                fallbackItemHeightPx = itemHeightPx,
            )
        }
            .map {
                pickerLogicalIndex(
                    renderedIndex = it,
                    itemCount = items.size,
                    loopingEnabled = enabled,
                )
            }
            .distinctUntilChanged()
            .collect { logicalIndex ->
                if (!suppressScrollCallback && items.isNotEmpty() && logicalIndex != latestSelectedIndex) {
                    if (latestHapticFeedbackEnabled) {
                        latestHaptic.performHapticFeedback(
                            HapticFeedbackType.KeyboardTap,
                        )
                    }
                    latestOnSelect(logicalIndex)
                }
            }
    }

    // The selection band is placed before the list, so it is drawn underneath the rows.
    Box(
        modifier = modifier
            .height(containerHeight)
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart,
    ) {
        LabelPickerSelectionOverlay(
            isDarkTheme = isDarkTheme,
            itemHeight = resolvedItemHeight,
            showSelectionBackground = showSelectionBackground,
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = contentPadding),
            flingBehavior = flingBehavior,
        ) {
            if (enabled) {
                // Each row maps its rendered index back to a logical one. Selection highlighting,
                // taps and onSelect all use that logical index, while pendingScrollIndex keeps the
                // rendered index so the animation targets the copy that was tapped.
                itemsIndexed(loopingItems) { index, item ->
                    val logicalIndex = pickerLogicalIndex(
                        renderedIndex = index,
                        itemCount = items.size,
                        loopingEnabled = true,
                    )
                    val selected = logicalIndex == selectedIndex
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(resolvedItemHeight)
                            .graphicsLayer {
                                // Reads layoutInfo inside graphicsLayer, so scrolling updates
                                // tilt, scale and alpha in the draw phase without recomposing the
                                // row.
                                val wheelOffset = pickerWheelOffset(
                                    layoutInfo = listState.layoutInfo,
                                    itemIndex = index,
                                    fallbackItemHeightPx = itemHeightPx,
                                )
                                val distance = kotlin.math.abs(wheelOffset)
                                rotationX = -wheelOffset * PICKER_MAX_ROTATION_X
                                scaleX = 1f - (1f - PICKER_MIN_SCALE) * distance
                                scaleY = scaleX
                                alpha = 1f - (1f - PICKER_MIN_ALPHA) * distance
                            }
                            .clickable {
                                // The target is set before onSelect, so the parent learns of the
                                // choice at once while the scroll animation is still running.
                                pendingScrollIndex = index
                                onSelect(logicalIndex)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        PickerWheelItemText(
                            item = item,
                            selected = selected,
                            itemFontSize = (if (selected) selectedFontSize else normalFontSize).sp,
                            itemLineHeight = itemFontSizeSp,
                            selectedFontWeight = selectedFontWeight,
                            selectedTextColor = selectedTextColor,
                            normalTextColor = normalTextColor,
                        )
                    }
                }
            } else {
                // The non-looping branch renders the items directly, so rendered and logical
                // indexes are the same.
                itemsIndexed(items) { index, item ->
                    val selected = index == selectedIndex
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(resolvedItemHeight)
                            .graphicsLayer {
                                val wheelOffset = pickerWheelOffset(
                                    layoutInfo = listState.layoutInfo,
                                    itemIndex = index,
                                    fallbackItemHeightPx = itemHeightPx,
                                )
                                val distance = kotlin.math.abs(wheelOffset)
                                rotationX = -wheelOffset * PICKER_MAX_ROTATION_X
                                scaleX = 1f - (1f - PICKER_MIN_SCALE) * distance
                                scaleY = scaleX
                                alpha = 1f - (1f - PICKER_MIN_ALPHA) * distance
                            }
                            .clickable {
                                pendingScrollIndex = index
                                onSelect(index)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        PickerWheelItemText(
                            item = item,
                            selected = selected,
                            itemFontSize = (if (selected) selectedFontSize else normalFontSize).sp,
                            itemLineHeight = itemFontSizeSp,
                            selectedFontWeight = selectedFontWeight,
                            selectedTextColor = selectedTextColor,
                            normalTextColor = normalTextColor,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one row's label, ellipsised to a single line. Only a selected row gets the selected colour
 * and weight.
 */
@Composable
internal fun PickerWheelItemText(
    item: PickerItem,
    selected: Boolean,
    itemFontSize: TextUnit,
    itemLineHeight: TextUnit,
    selectedFontWeight: FontWeight,
    selectedTextColor: Color,
    normalTextColor: Color,
) {
    Text(
        text = item.label,
        color = if (selected) {
            selectedTextColor
        } else {
            normalTextColor
        },
        fontSize = itemFontSize,
        fontWeight = if (selected) {
            selectedFontWeight
        } else {
            FontWeight.Normal
        },
        textAlign = TextAlign.Center,
        lineHeight = itemLineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = TextStyle(
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

// Starts the looping list near its middle so it can be scrolled both ways.
private fun pickerLoopMiddleIndex(
    itemCount: Int,
    selectedIndex: Int,
): Int {
    if (itemCount <= 1) {
        return selectedIndex.coerceAtLeast(0)
    }

    // The start is a multiple of itemCount, so the result maps back to the selected item.
    // Int.MAX_VALUE / 2 = 1073741823. With 10 items the span is 1073741820, and selected index 4
    // gives 1073741824, whose remainder mod 10 is 4.
    val safeSelectedIndex = selectedIndex.coerceIn(0, itemCount - 1)
    val loopMiddle = PICKER_LOOP_ITEM_COUNT / 2
    val loopSpan = loopMiddle - loopMiddle % itemCount

    return (loopSpan + safeSelectedIndex).coerceAtMost(PICKER_LOOP_ITEM_COUNT - 1)
}

/**
 * Turns a rendered list index into an index into items. When looping, it wraps with a remainder
 * (23 with 10 items gives 3). Otherwise it clamps into range. An empty list always gives 0.
 */
internal fun pickerLogicalIndex(
    renderedIndex: Int,
    itemCount: Int,
    loopingEnabled: Boolean,
): Int {
    if (itemCount <= 0) {
        return 0
    }

    return if (loopingEnabled) {
        renderedIndex % itemCount
    } else {
        renderedIndex.coerceIn(0, itemCount - 1)
    }
}

/**
 * Picks the rendered index of selectedIndex closest to currentIndex, checking that item's slot in
 * the current cycle and in the cycles before and after. With 10 items, current 1073741827 and
 * selected 8, the cycle starts at 1073741820, the candidates are 1073741828, 1073741818 and
 * 1073741838, and the first is nearest.
 */
private fun nearestPickerLoopIndex(
    currentIndex: Int,
    selectedIndex: Int,
    itemCount: Int,
): Int {
    if (itemCount <= 1) {
        return selectedIndex.coerceAtLeast(0)
    }

    val safeSelectedIndex = selectedIndex.coerceIn(0, itemCount - 1)
    val loopStart = currentIndex - currentIndex % itemCount
    // Candidates outside 0 until PICKER_LOOP_ITEM_COUNT are dropped. If none remain, the result
    // falls back to the middle of the list.
    return listOf(
        loopStart + safeSelectedIndex,
        loopStart - itemCount + safeSelectedIndex,
        loopStart + itemCount + safeSelectedIndex,
    ).firstOrNull { it in 0 until PICKER_LOOP_ITEM_COUNT }
        ?.let { firstIndex ->
            listOf(
                firstIndex,
                loopStart - itemCount + safeSelectedIndex,
                loopStart + itemCount + safeSelectedIndex,
            ).filter { it in 0 until PICKER_LOOP_ITEM_COUNT }
                .minBy { candidate ->
                    kotlin.math.abs(candidate - currentIndex)
                }
        }
        ?: pickerLoopMiddleIndex(
            itemCount = itemCount,
            selectedIndex = safeSelectedIndex,
        )
}

/**
 * Signed distance of a row's centre from the viewport centre, measured in units of 2.5 rows and
 * clamped to ±1. A row one slot below centre gives 40 / 100 = 0.4. A row that is not laid out
 * returns 1, so it gets the most tilt, the smallest scale and the lowest alpha.
 */
internal fun pickerWheelOffset(
    layoutInfo: LazyListLayoutInfo,
    itemIndex: Int,
    fallbackItemHeightPx: Int,
): Float {
    val item = layoutInfo.visibleItemsInfo.firstOrNull {
        it.index == itemIndex
    } ?: return 1f
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = item.offset + item.size / 2f
    // A zero-sized measurement falls back to the given row height, and that is clamped to at least
    // 1 px so the division never uses zero.
    val itemHeight = item.size.takeIf {
        it > 0
    } ?: fallbackItemHeightPx.coerceAtLeast(1)
    return ((itemCenter - viewportCenter) / (itemHeight * (PICKER_VISIBLE_COUNT / 2f)))
        .coerceIn(-1f, 1f)
}

/**
 * Returns the visible row whose centre lies closest to the viewport centre. The fallback below is
 * only reached when no row is visible. Then firstItem is also null, so the result is 0 for any
 * fallback height of 2 px or more.
 */
internal fun findCenterItemIndex(
    layoutInfo: LazyListLayoutInfo,
    fallbackItemHeightPx: Int,
): Int {
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val centerItem = layoutInfo.visibleItemsInfo.minByOrNull { item ->
        kotlin.math.abs(item.offset + item.size / 2 - viewportCenter)
    }
    if (centerItem != null) {
        return centerItem.index
    }

    val firstItem = layoutInfo.visibleItemsInfo.firstOrNull()
    return (firstItem?.index ?: 0) +
        if (kotlin.math.abs(firstItem?.offset ?: 0) >= fallbackItemHeightPx.coerceAtLeast(1) / 2) {
            1
        } else {
            0
        }
}

/**
 * Draws a band one row high across the centre of the wheel, with hairlines at its top and bottom
 * edges. The background fill can be turned off while keeping the lines.
 */
@Composable
private fun BoxScope.LabelPickerSelectionOverlay(
    isDarkTheme: Boolean,
    itemHeight: Dp,
    showSelectionBackground: Boolean,
) {
    val lineColor = if (isDarkTheme) {
        Color(0xFF333333)
    } else {
        colorResource(R.color.color_DCDCDC)
    }
    val selectionColor = if (isDarkTheme) {
        Color(0xFF111111)
    } else {
        colorResource(R.color.color_F0F0F0)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(itemHeight)
            .background(
                if (showSelectionBackground) {
                    selectionColor
                } else {
                    Color.Transparent
                },
            )
            .align(Alignment.Center),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(lineColor),
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(lineColor),
        )
    }
}

/**
 * In multi-selector mode each group's children form a column. In cascading mode it starts at the
 * root list and follows the selected item's children, with missing indexes treated as 0 and
 * out-of-range indexes clamped, until it reaches an item with no children. Empty data gives no
 * columns.
 */
private fun buildPickerColumns(
    data: List<PickerItem>,
    indexes: List<Int>,
): List<List<PickerItem>> {
    if (data.isEmpty()) {
        return emptyList()
    }

    if (isMultiSelectorData(data)) {
        return data.map {
            it.children
        }
    }

    val columns = mutableListOf<List<PickerItem>>()
    var currentItems = data
    var columnIndex = 0

    while (currentItems.isNotEmpty()) {
        columns.add(currentItems)
        val selectedIndex = indexes.getOrElse(columnIndex) {
            0
        }.coerceIn(0, currentItems.lastIndex)
        currentItems = currentItems[selectedIndex].children
        columnIndex += 1
    }

    return columns
}

/**
 * Collects the selected value and label of every column in the same way buildPickerColumns walks
 * them, and joins the labels with "-" (for example "A-B"). The index list is normalised, so it has
 * one entry per built column.
 */
private fun buildPickerResult(
    data: List<PickerItem>,
    indexes: List<Int>,
): PickerResult {
    if (data.isEmpty()) {
        return PickerResult(
            index = indexes,
            value = emptyList(),
            label = "",
        )
    }

    val values = mutableListOf<String>()
    val labels = mutableListOf<String>()

    if (isMultiSelectorData(data)) {
        // A group with no children yields null here and is skipped, so value and label can have
        // fewer entries than there are groups.
        data.forEachIndexed { columnIndex, group ->
            val selectedItem = group.children.getOrNull(
                indexes.getOrElse(columnIndex) {
                    0
                }.coerceIn(0, group.children.lastIndex.coerceAtLeast(0)),
            )
            if (selectedItem != null) {
                values.add(selectedItem.value)
                labels.add(selectedItem.label)
            }
        }
    } else {
        var currentItems = data
        var itemIndex = 0
        while (currentItems.isNotEmpty()) {
            val selectedItem = currentItems[
                indexes.getOrElse(itemIndex) {
                    0
                }.coerceIn(0, currentItems.lastIndex),
            ]
            values.add(selectedItem.value)
            labels.add(selectedItem.label)
            currentItems = selectedItem.children
            itemIndex += 1
        }
    }

    return PickerResult(
        index = normalizeIndexes(
            data = data,
            indexes = indexes,
        ),
        value = values,
        label = labels.joinToString("-"),
    )
}

/**
 * Clamps each index to its column and returns exactly one index per column. For example, [1, 5]
 * becomes [1, 2] when the second column has 3 items, and becomes [1] when item 1 has no children.
 * An empty list is read as [0], and empty data yields [0].
 */
private fun normalizeIndexes(
    data: List<PickerItem>,
    indexes: List<Int>,
): List<Int> {
    val safeIndexes = indexes.ifEmpty {
        listOf(0)
    }
    val columns = buildPickerColumns(
        data = data,
        indexes = safeIndexes,
    )
    if (columns.isEmpty()) {
        return listOf(0)
    }

    return columns.mapIndexed { columnIndex, items ->
        indexes.getOrElse(columnIndex) {
            0
        }.coerceIn(0, items.lastIndex.coerceAtLeast(0))
    }
}

/**
 * Only the first item is checked: an empty label with children marks the whole list as
 * multi-selector groups. Any other shape, including empty data, is treated as cascading.
 */
private fun isMultiSelectorData(data: List<PickerItem>): Boolean {
    val rootItem = data.firstOrNull() ?: return false
    return rootItem.label.isEmpty() && rootItem.children.isNotEmpty()
}
