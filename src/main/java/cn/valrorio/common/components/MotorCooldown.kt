/*
 * Shows a bottom popup with two snapping wheel columns, one for cylinder count and one for cooling
 * type, and reports the chosen pair as a hyphen-joined label plus a two-element index list.
 * MotorCooldown owns the shared state (popup visibility, both option lists and the selected index
 * pair) and hands it to the private helpers, which normalize defaults, change one index at a time
 * and build the results passed to onChange, onConfirm and onCancel. The popup opens from the
 * visible parameter or controller.open. It closes from visible, controller.close, the mask or the
 * action buttons, and only the last three call onVisibleChange(false). Each wheel column derives
 * its selected row from scroll position through a snapshot flow, and it scrolls itself to match a
 * selection changed from outside, with its callback suppressed meanwhile.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Cylinder options in wheel order; a selected index is a position in this list, and each value
 * equals that position.
 */
private val MotorCooldownCylinderData = listOf(
    MotorCooldownOption(label = "单缸", value = 0),
    MotorCooldownOption(label = "双缸", value = 1),
    MotorCooldownOption(label = "三缸", value = 2),
    MotorCooldownOption(label = "四缸", value = 3),
    MotorCooldownOption(label = "六缸", value = 4),
    MotorCooldownOption(label = "八缸", value = 5),
    MotorCooldownOption(label = "十缸", value = 6),
    MotorCooldownOption(label = "其他", value = 7)
)

/**
 * Cooling options for the second wheel; the second element of pickerValue indexes into this list.
 */
private val MotorCooldownData = listOf(
    MotorCooldownOption(label = "水冷", value = 0),
    MotorCooldownOption(label = "风冷", value = 1),
    MotorCooldownOption(label = "油冷", value = 2),
    MotorCooldownOption(label = "水冷+油冷", value = 3)
)

/**
 * Row height of both wheels; the selection overlay band and the half-row snap threshold are
 * derived from it.
 */
private const val MOTOR_COOLDOWN_ITEM_HEIGHT_DP = 32
private const val MOTOR_COOLDOWN_PICKER_HEIGHT_DP = 224
private const val MOTOR_COOLDOWN_ACTION_HEIGHT_DP = 48
private const val MOTOR_COOLDOWN_MAX_ROTATION_X = 38f
private const val MOTOR_COOLDOWN_MIN_SCALE = 0.86f
private const val MOTOR_COOLDOWN_MIN_ALPHA = 0.42f
/**
 * Used as pixels, not dp: it is the wheel-offset divisor when a measured item size is 0, and the
 * fallback offset threshold in the center-item search.
 */
private const val MOTOR_COOLDOWN_ITEM_HEIGHT_PX_FALLBACK = 32
/**
 * Equals (224 - 32) / 2, so at scroll position 0 the first row sits exactly in the middle band of
 * the 224dp picker.
 */
private const val MOTOR_COOLDOWN_CONTENT_PADDING_DP = 96

/**
 * Maps a nullable raw index to a non-negative one: null takes the fallback, and anything not above
 * 0 becomes 0. For example null with fallback 0 gives 0, -3 gives 0 and 5 gives 5. There is no
 * upper bound here; clampMotorCooldownIndex applies that.
 */
private fun normalizeMotorCooldownIndex(
    value: Int?,
    fallback: Int
): Int {
    val resolved = (value ?: fallback)
        .takeIf { it > 0 }
        ?.let { floor(it.toDouble()) }
        ?.toInt()
        ?: 0

    return resolved
}

/**
 * Keeps an index inside 0..length-1, so index 9 with length 8 gives 7. An empty or negative length
 * gives 0 instead of letting coerceIn fail on an inverted range.
 */
private fun clampMotorCooldownIndex(
    index: Int,
    length: Int
): Int {
    if (length <= 0) {
        return 0
    }

    return index.coerceIn(0, length - 1)
}

/**
 * Always returns exactly two normalized indexes. A null list or one with fewer than two elements
 * becomes [0, 0] as a whole, so [3] yields [0, 0], not [3, 0]. Elements after the second are
 * dropped.
 */
private fun normalizeDefaultIndexes(
    value: List<Int>?
): List<Int> {
    val source = value.takeIf { it != null && it.size >= 2 } ?: listOf(0, 0)
    return listOf(
        normalizeMotorCooldownIndex(source.getOrNull(0), 0),
        normalizeMotorCooldownIndex(source.getOrNull(1), 0)
    )
}

/**
 * Loads both option lists and sets the selection from explicitValue when given, otherwise from
 * pickerValueDefault. Example: [9, -1] normalizes to [9, 0], then clamps to [7, 0] against 8
 * cylinder options.
 */
private fun initByDefaultValue(
    pickerValueDefault: List<Int>,
    cylinderList: MutableState<List<MotorCooldownOption>>,
    cooldownList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    explicitValue: List<Int>? = null
) {
    val normalizedDefaults = normalizeDefaultIndexes(explicitValue ?: pickerValueDefault)
    val nextCylinderValue = clampMotorCooldownIndex(
        index = normalizedDefaults[0],
        length = MotorCooldownCylinderData.size
    )
    val nextCooldownValue = clampMotorCooldownIndex(
        index = normalizedDefaults[1],
        length = MotorCooldownData.size
    )

    // The option lists are only filled here, so until this runs the panel sees empty lists.
    cylinderList.value = MotorCooldownCylinderData
    cooldownList.value = MotorCooldownData
    pickerValue.value = listOf(nextCylinderValue, nextCooldownValue)
}

/**
 * Joins the two selected labels with a hyphen; an index past its list gives an empty label through
 * getOrNull. With pickerValue [1, 2] the label is the second cylinder label, a hyphen and the
 * third cooling label. The value is the current pickerValue list itself.
 */
private fun buildResult(
    cylinderList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    cooldownList: MutableState<List<MotorCooldownOption>>
): MotorCooldownResult {
    val resOne = cylinderList.value.getOrNull(pickerValue.value.getOrElse(0) { 0 })?.label ?: ""
    val resTwo = cooldownList.value.getOrNull(pickerValue.value.getOrElse(1) { 0 })?.label ?: ""
    // If both labels are empty the whole label is empty rather than a lone hyphen.
    val title = if (resOne.isNotEmpty() || resTwo.isNotEmpty()) "$resOne-$resTwo" else ""

    return MotorCooldownResult(
        label = title,
        value = pickerValue.value
    )
}

/**
 * The callback fires whenever emitVisibleChange is set, even if the popup was already hidden. The
 * state write after it is skipped when nothing would change.
 */
private fun closePopup(
    onVisibleChange: (Boolean) -> Unit,
    popupVisible: MutableState<Boolean>,
    emitVisibleChange: Boolean
) {
    if (emitVisibleChange) {
        onVisibleChange(false)
    }

    if (!popupVisible.value) {
        return
    }

    popupVisible.value = false
}

/**
 * Reinitializes the selection only when explicitValue is given. Without it, reopening keeps the
 * current selection, including any scrolling done before an earlier close. Opening never calls
 * onVisibleChange.
 */
private fun openPopup(
    pickerValueDefault: List<Int>,
    cylinderList: MutableState<List<MotorCooldownOption>>,
    cooldownList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    popupVisible: MutableState<Boolean>,
    explicitValue: List<Int>? = null
) {
    Uni.hideKeyboard()
    if (explicitValue != null) {
        initByDefaultValue(
            pickerValueDefault = pickerValueDefault,
            cylinderList = cylinderList,
            cooldownList = cooldownList,
            pickerValue = pickerValue,
            explicitValue = explicitValue
        )
    }

    if (popupVisible.value) {
        return
    }

    popupVisible.value = true
}

/**
 * Clamps against the current cylinder list and ignores a value equal to the current index, so
 * repeated reports of the same row emit onChange once. It relies on pickerValue always holding two
 * elements.
 */
private fun onCylinderChange(
    onChange: (MotorCooldownResult) -> Unit,
    cylinderList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    cooldownList: MutableState<List<MotorCooldownOption>>,
    value: Int
) {
    val nextValue = clampMotorCooldownIndex(
        index = value,
        length = cylinderList.value.size
    )
    if (nextValue == pickerValue.value[0]) {
        return
    }

    // A new list is assigned instead of mutating in place, so the state write is seen by readers
    // of pickerValue.
    pickerValue.value = listOf(nextValue, pickerValue.value[1])
    onChange(buildResult(cylinderList, pickerValue, cooldownList))
}

/**
 * Mirrors onCylinderChange for the second index, clamped against the cooling list.
 */
private fun onCooldownChange(
    onChange: (MotorCooldownResult) -> Unit,
    cooldownList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    cylinderList: MutableState<List<MotorCooldownOption>>,
    value: Int
) {
    val nextValue = clampMotorCooldownIndex(
        index = value,
        length = cooldownList.value.size
    )
    if (nextValue == pickerValue.value[1]) {
        return
    }

    pickerValue.value = listOf(pickerValue.value[0], nextValue)
    onChange(buildResult(cylinderList, pickerValue, cooldownList))
}

/**
 * Reports the selection as it stands now, including rows already scrolled to, then closes and
 * emits onVisibleChange(false).
 */
private fun onCancelClick(
    onCancel: (MotorCooldownResult) -> Unit,
    cylinderList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    cooldownList: MutableState<List<MotorCooldownOption>>,
    onVisibleChange: (Boolean) -> Unit,
    popupVisible: MutableState<Boolean>
) {
    onCancel(buildResult(cylinderList, pickerValue, cooldownList))
    closePopup(onVisibleChange, popupVisible, emitVisibleChange = true)
}

/**
 * Reports the current selection to onConfirm before closing, so the callback runs while the popup
 * is still marked visible.
 */
private fun onConfirmClick(
    onConfirm: (MotorCooldownResult) -> Unit,
    cylinderList: MutableState<List<MotorCooldownOption>>,
    pickerValue: MutableState<List<Int>>,
    cooldownList: MutableState<List<MotorCooldownOption>>,
    onVisibleChange: (Boolean) -> Unit,
    popupVisible: MutableState<Boolean>
) {
    onConfirm(buildResult(cylinderList, pickerValue, cooldownList))
    closePopup(onVisibleChange, popupVisible, emitVisibleChange = true)
}

/**
 * A dimmed mask when showMark is set, otherwise a transparent one that still receives mask clicks.
 */
@Composable
private fun MotorCooldownPopup(
    visible: Boolean,
    showMark: Boolean,
    onMaskClick: () -> Unit,
    content: @Composable () -> Unit
) {
    CustomKeyboardOverlay(
        visible = visible,
        maskColor = if (showMark) Color.Black.copy(alpha = 0.5f) else Color.Transparent,
        maskEnterDuration = 300,
        maskExitDuration = 260,
        panelEnterDuration = 300,
        panelExitDuration = 260,
        onMaskClick = onMaskClick,
        content = content
    )
}

/**
 * Lays out the action bar above two equally weighted wheel columns and pads the bottom by the
 * safe-area height. Both columns share the same themed background.
 */
@Composable
private fun MotorCooldownPanel(
    cylinderItems: List<String>,
    cooldownItems: List<String>,
    selectedCylinderIndex: Int,
    selectedCooldownIndex: Int,
    safeAreaBottom: Dp,
    onCylinderChange: (Int) -> Unit,
    onCooldownChange: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val themedBackground = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val interactionSource = remember { MutableInteractionSource() }

    // The clickable with no indication and an empty handler consumes taps on the panel's empty
    // areas, so they are handled here and not by elements below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(themedBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {}
            )
            .padding(bottom = safeAreaBottom),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MotorCooldownActionBar(
            onCancel = onCancel,
            onConfirm = onConfirm
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MOTOR_COOLDOWN_PICKER_HEIGHT_DP.dp)
                .background(themedBackground),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            MotorCooldownWheelColumn(
                items = cylinderItems,
                selectedIndex = selectedCylinderIndex,
                modifier = Modifier.weight(1f),
                onSelect = onCylinderChange
            )
            MotorCooldownWheelColumn(
                items = cooldownItems,
                selectedIndex = selectedCooldownIndex,
                modifier = Modifier.weight(1f),
                onSelect = onCooldownChange
            )
        }
    }
}

/**
 * A 48dp row split evenly between cancel on the left and confirm on the right, each filling its
 * half as the tap target.
 */
@Composable
private fun MotorCooldownActionBar(
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val themedBackground = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val themedBorderColor = if (isDarkMode) Color(0xFF333333) else colorResource(R.color.color_DCDCDC)
    val themedTextColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_000000)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MOTOR_COOLDOWN_ACTION_HEIGHT_DP.dp)
            .background(themedBackground)
            .border(
                width = 0.5.dp,
                color = themedBorderColor
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the cancel half draws its own border, which acts as the divider between the two
        // buttons.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(MOTOR_COOLDOWN_ACTION_HEIGHT_DP.dp)
                .border(0.5.dp, themedBorderColor)
                .clickable { onCancel() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "取消",
                color = themedTextColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(MOTOR_COOLDOWN_ACTION_HEIGHT_DP.dp)
                .clickable { onConfirm() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "确定",
                color = Color(0xFFC40000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * One snapping wheel. Scrolling reports the centered row through onSelect, a tap reports the
 * tapped row and then animates to it, and a selectedIndex changed by the caller scrolls the list
 * to match. Two flags stop programmatic scrolls from echoing back through onSelect.
 */
@Composable
private fun MotorCooldownWheelColumn(
    items: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit
) {
    // max keeps the range valid for an empty list, giving index 0.
    val safeSelectedIndex = selectedIndex.coerceIn(0, max(items.size - 1, 0))
    // Because the top padding centers the first visible item, starting at the selected index shows
    // that row in the middle band on first composition.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = safeSelectedIndex)
    // Read by the long-running collector below so it compares against the newest selection without
    // restarting.
    val latestSelectedIndex = rememberUpdatedState(safeSelectedIndex)
    val latestOnSelect = rememberUpdatedState(onSelect)
    // Flings settle with a row centered in the viewport, lining up with the selection overlay.
    val flingBehavior = rememberSnapFlingBehavior(lazyListState = listState, snapPosition = SnapPosition.Center)
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val themedBackground = if (isDarkMode) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val themedTextColor = if (isDarkMode) Color(0xFFF0F0F0) else colorResource(R.color.color_333333)
    val themedHintColor = if (isDarkMode) Color(0xFF8B8B8B) else colorResource(R.color.color_8B8B8B)
    // Row index a tap asked to animate to, or null when no tap animation is pending.
    val pendingProgrammaticIndex = remember { mutableStateOf<Int?>(null) }
    // While true, scroll-derived indexes are not reported, so programmatic scrolls do not call
    // onSelect.
    val suppressSelectionCallback = remember { mutableStateOf(false) }
    val itemHeightPx = with(LocalDensity.current) { MOTOR_COOLDOWN_ITEM_HEIGHT_DP.dp.roundToPx() }

    // Runs when the items or the selection change. It skips the jump when the centered row already
    // matches or the user is scrolling, so it only corrects for selections changed from outside.
    LaunchedEffect(items, safeSelectedIndex) {
        if (items.isEmpty()) {
            return@LaunchedEffect
        }

        val currentCenterIndex = findMotorCooldownCenterItemIndex(listState.layoutInfo)
            .coerceIn(0, items.lastIndex)
        if (currentCenterIndex == safeSelectedIndex || listState.isScrollInProgress) {
            return@LaunchedEffect
        }

        // The flag is set around the unanimated jump so the index changes it causes are not
        // reported back.
        suppressSelectionCallback.value = true
        listState.scrollToItem(safeSelectedIndex)
        suppressSelectionCallback.value = false
    }

    // Restarts for each new tapped index, cancelling any animation still running for an earlier
    // tap.
    LaunchedEffect(pendingProgrammaticIndex.value) {
        val targetIndex = pendingProgrammaticIndex.value ?: return@LaunchedEffect
        try {
            if (items.isNotEmpty()) {
                suppressSelectionCallback.value = true
                listState.animateScrollToItem(targetIndex.coerceIn(0, items.lastIndex))
            }
        } finally {
            // A newer tap that cancelled this one keeps its own flag and target.
            if (pendingProgrammaticIndex.value == targetIndex) {
                suppressSelectionCallback.value = false
                pendingProgrammaticIndex.value = null
            }
        }
    }

    // Example with 32dp rows at density 2: itemHeightPx is 64, so a first visible index of 3 with
    // offset 40 gives row 4, and offset 20 keeps row 3. The index is clamped and deduplicated
    // before use.
    LaunchedEffect(listState, items.size, itemHeightPx) {
        snapshotFlow {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            val firstVisibleOffset = listState.firstVisibleItemScrollOffset
            // Snapped row index from raw scroll position: with the 96dp top padding, the first
            // visible item is the centred one, and it only advances once scrolled past half a row.
            // The half-row threshold is the 32dp row height converted to pixels, halved.
            firstVisibleIndex + if (firstVisibleOffset >= itemHeightPx / 2) 1 else 0
        }
            .map { index -> index.coerceIn(0, max(items.size - 1, 0)) }
            .distinctUntilChanged()
            .collect { index ->
                if (items.isEmpty() || suppressSelectionCallback.value) {
                    return@collect
                }
                // Reporting only indexes that differ from the caller's selection keeps the parent
                // from receiving the value it already holds.
                if (index != latestSelectedIndex.value) {
                    latestOnSelect.value(index)
                }
            }
    }

    Box(
        modifier = modifier
            .height(MOTOR_COOLDOWN_PICKER_HEIGHT_DP.dp)
            .background(themedBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn as the first child, so the list and its rows are painted over the band.
        MotorCooldownSelectionOverlay(this@Box, isDarkTheme = isDarkMode)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = MOTOR_COOLDOWN_CONTENT_PADDING_DP.dp),
            flingBehavior = flingBehavior
        ) {
            itemsIndexed(items) { index, item ->
                // 按与视口中心的距离做滚轮式的倾斜、缩放和淡出
                val wheelOffset = motorCooldownWheelOffset(listState.layoutInfo, index)
                // distance runs from 0 at the center to 1 two and a half rows away or beyond.
                val distance = abs(wheelOffset)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(MOTOR_COOLDOWN_ITEM_HEIGHT_DP.dp)
                        .graphicsLayer {
                            // At distance 0 rows are full size and opaque. At distance 1 they
                            // shrink to 0.86, fade to 0.42 alpha and tilt 38 degrees. Example:
                            // offset 0.4 gives scale 0.944, alpha 0.768 and rotationX -15.2.
                            val itemScale = 1f - (1f - MOTOR_COOLDOWN_MIN_SCALE) * distance
                            rotationX = -wheelOffset * MOTOR_COOLDOWN_MAX_ROTATION_X
                            scaleX = itemScale
                            scaleY = itemScale
                            alpha = 1f - (1f - MOTOR_COOLDOWN_MIN_ALPHA) * distance
                        }
                        .clickable {
                            // The selection is reported at once, then the pending index starts the
                            // suppressed scroll animation to the tapped row.
                            onSelect(index)
                            pendingProgrammaticIndex.value = index
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = item,
                        color = if (index == safeSelectedIndex) themedTextColor else themedHintColor,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Picks the visible item whose center is nearest the viewport center. For a viewport from -192 to
 * 256 px the center is 32, so an item at offset 0 with size 64 is at distance 0. With no visible
 * items the result is 0, and callers clamp it to the item range.
 */
private fun findMotorCooldownCenterItemIndex(
    layoutInfo: LazyListLayoutInfo
): Int {
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    return layoutInfo.visibleItemsInfo
        .minByOrNull { itemInfo ->
            kotlin.math.abs(itemInfo.offset + itemInfo.size / 2 - viewportCenter)
        }
        ?.index
        ?: (layoutInfo.visibleItemsInfo.firstOrNull()?.index?.plus(
            if (abs(layoutInfo.visibleItemsInfo.firstOrNull()?.offset ?: 0) >= MOTOR_COOLDOWN_ITEM_HEIGHT_PX_FALLBACK / 2) {
                1
            } else {
                0
            }
        ) ?: 0)
}

/**
 * Signed distance of an item's center from the viewport center in units of 2.5 item heights,
 * clamped to -1..1. With 64 px rows, one row below center gives 0.4 and three rows give 1.
 */
internal fun motorCooldownWheelOffset(
    layoutInfo: LazyListLayoutInfo,
    itemIndex: Int
): Float {
    // An item that is not laid out counts as fully off-center, so it takes the smallest scale and
    // alpha.
    val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex } ?: return 1f
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = itemInfo.offset + itemInfo.size / 2f
    // A zero size would divide by zero below, so the pixel fallback is used instead.
    val itemSize = itemInfo.size.takeIf { it > 0 } ?: MOTOR_COOLDOWN_ITEM_HEIGHT_PX_FALLBACK
    val normalizedDistance = (itemCenter - viewportCenter) / (itemSize * 2.5f)

    return normalizedDistance.coerceIn(-1f, 1f)
}

@Composable
private fun MotorCooldownSelectionOverlay(
    scope: BoxScope,
    isDarkTheme: Boolean
) {
    scope.run {
        // A 32dp band centered in the 224dp column, spanning 96 to 128dp, the same place the
        // centered row occupies. Its top and bottom hairlines frame the selected row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(MOTOR_COOLDOWN_ITEM_HEIGHT_DP.dp)
                .align(Alignment.Center),
            contentAlignment = Alignment.TopStart
        ) {
            val themedDividerColor = if (isDarkTheme) Color(0xFF333333) else colorResource(R.color.color_F0F0F0)
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(themedDividerColor)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(themedDividerColor)
            )
        }
    }
}

/**
 * 自定义拖拽车缸/冷却组件
 * 使用CustomKeyboard作为Popup容器
 */
@Composable
fun MotorCooldown(
    controller: MotorCooldownController = remember { MotorCooldownController() },
    visible: Boolean = false,
    pickerValueDefault: List<Int> = listOf(0, 0),
    showMark: Boolean = true,
    supportAvoidance: Boolean = true,
    onVisibleChange: (Boolean) -> Unit = {},
    onChange: (MotorCooldownResult) -> Unit = {},
    onConfirm: (MotorCooldownResult) -> Unit = {},
    onCancel: (MotorCooldownResult) -> Unit = {}
) {
    // Internal visibility, separate from the visible parameter; the overlay, the prompt block and
    // keyboard avoidance all follow this one.
    val popupVisible = remember { mutableStateOf(false) }
    val pickerValue = remember { mutableStateOf(listOf(0, 0)) }
    // Empty until the first initByDefaultValue call, which is why the panel below substitutes a
    // single empty row.
    val cylinderList = remember { mutableStateOf<List<MotorCooldownOption>>(emptyList()) }
    val cooldownList = remember { mutableStateOf<List<MotorCooldownOption>>(emptyList()) }
    val keyboardPlaceholderHeight = customKeyboardSafeAreaBottom()

    // Uses the popup's internal visibility as the blocked flag under a fixed owner key.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("motor-cooldown"),
        blocked = popupVisible.value,
        reason = "选择器操作中"
    )

    // Both this effect and the pickerValueDefault effect run on first composition, each loading
    // the lists and the default selection.
    LaunchedEffect(Unit) {
        initByDefaultValue(
            pickerValueDefault = pickerValueDefault,
            cylinderList = cylinderList,
            cooldownList = cooldownList,
            pickerValue = pickerValue
        )
    }

    // Keyed by list equality, so a new pickerValueDefault with different contents resets the
    // selection and overwrites any scrolled choice. An equal list does not rerun it.
    LaunchedEffect(pickerValueDefault) {
        initByDefaultValue(
            pickerValueDefault = pickerValueDefault,
            cylinderList = cylinderList,
            cooldownList = cooldownList,
            pickerValue = pickerValue
        )
    }

    // A true value opens while keeping the current selection. A false value closes without calling
    // onVisibleChange, since the caller already set visible.
    LaunchedEffect(visible) {
        if (visible) {
            openPopup(
                pickerValueDefault = pickerValueDefault,
                cylinderList = cylinderList,
                cooldownList = cooldownList,
                pickerValue = pickerValue,
                popupVisible = popupVisible
            )
        } else {
            closePopup(
                onVisibleChange = onVisibleChange,
                popupVisible = popupVisible,
                emitVisibleChange = false
            )
        }
    }

    // Reassigned on every recomposition so the controller's lambdas capture the latest defaults
    // and callbacks. The value given to open becomes the explicit selection; a null value keeps
    // the current one.
    controller.open = { openValue ->
        openPopup(
            pickerValueDefault = pickerValueDefault,
            cylinderList = cylinderList,
            cooldownList = cooldownList,
            pickerValue = pickerValue,
            popupVisible = popupVisible,
            explicitValue = openValue
        )
    }

    // Unlike closing through the visible parameter, this reports onVisibleChange(false).
    controller.close = {
        closePopup(
            onVisibleChange = onVisibleChange,
            popupVisible = popupVisible,
            emitVisibleChange = true
        )
    }

    // The panel height is both wheel rows plus the action bar and the safe area, so 224 + 48 +
    // 34dp gives 306dp.
    CustomKeyboardAvoidanceEffect(
        visible = popupVisible.value,
        panelHeight = MOTOR_COOLDOWN_PICKER_HEIGHT_DP.dp + MOTOR_COOLDOWN_ACTION_HEIGHT_DP.dp + keyboardPlaceholderHeight,
        supportAvoidance = supportAvoidance
    )

    // A mask tap closes and reports visibility but does not call onCancel.
    MotorCooldownPopup(
        visible = popupVisible.value,
        showMark = showMark,
        onMaskClick = {
            closePopup(
                onVisibleChange = onVisibleChange,
                popupVisible = popupVisible,
                emitVisibleChange = true
            )
        }
    ) {
        // ifEmpty keeps each wheel at one blank row before the lists load, and getOrElse guards
        // the index reads against a short pickerValue.
        MotorCooldownPanel(
            cylinderItems = cylinderList.value.map { it.label }.ifEmpty { listOf("") },
            cooldownItems = cooldownList.value.map { it.label }.ifEmpty { listOf("") },
            selectedCylinderIndex = pickerValue.value.getOrElse(0) { 0 },
            selectedCooldownIndex = pickerValue.value.getOrElse(1) { 0 },
            safeAreaBottom = keyboardPlaceholderHeight,
            onCylinderChange = { value ->
                onCylinderChange(
                    onChange = onChange,
                    cylinderList = cylinderList,
                    pickerValue = pickerValue,
                    cooldownList = cooldownList,
                    value = value
                )
            },
            onCooldownChange = { value ->
                onCooldownChange(
                    onChange = onChange,
                    cooldownList = cooldownList,
                    pickerValue = pickerValue,
                    cylinderList = cylinderList,
                    value = value
                )
            },
            onCancel = {
                onCancelClick(
                    onCancel = onCancel,
                    cylinderList = cylinderList,
                    pickerValue = pickerValue,
                    cooldownList = cooldownList,
                    onVisibleChange = onVisibleChange,
                    popupVisible = popupVisible
                )
            },
            onConfirm = {
                onConfirmClick(
                    onConfirm = onConfirm,
                    cylinderList = cylinderList,
                    pickerValue = pickerValue,
                    cooldownList = cooldownList,
                    onVisibleChange = onVisibleChange,
                    popupVisible = popupVisible
                )
            }
        )
    }
}
