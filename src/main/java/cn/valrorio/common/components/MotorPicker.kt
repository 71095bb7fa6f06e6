/*
 * Shows a three-column cascading wheel picker in a bottom overlay panel. The first column lists
 * CarEnergyData.items, the second lists the gearbox entries for the chosen energy index, and the
 * third lists the motor entries for the chosen energy and gearbox pair. MotorPicker keeps the
 * shared state: the popup flag, a three-index selection, and the three item lists. It hands these
 * to private helpers that seed, clamp and cascade the indexes, and each change is reported through
 * onChange using buildResult. Each wheel is a snapping LazyColumn that reports whichever item sits
 * in its center band, and it scrolls itself when the selection changes from outside. The popup
 * opens through the visible parameter or controller.open, and it closes through visible,
 * controller.close, a mask tap, or the cancel and confirm buttons.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.setValue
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
import cn.valrorio.common.constants.CarEnergyData
import cn.valrorio.common.constants.CarEnergyDataItem
import cn.valrorio.common.constants.CarGearboxData
import cn.valrorio.common.constants.CarGearboxDataItem
import cn.valrorio.common.constants.CarMotorData
import cn.valrorio.common.constants.CarMotorDataItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.abs
import kotlin.math.floor

private const val MOTOR_PICKER_ACTION_HEIGHT_DP = 48
/**
 * Top and bottom padding of each wheel is (224 - 32) / 2 = 96dp, which lets the first and last
 * items scroll into the 32dp center band.
 */
private const val MOTOR_PICKER_CONTENT_PADDING_DP = 96
private const val MOTOR_PICKER_ITEM_HEIGHT_DP = 32
/**
 * Used by motorPickerWheelOffset as the item height when an item is measured at 0px, so that it
 * never divides by zero.
 */
private const val MOTOR_PICKER_ITEM_HEIGHT_PX_FALLBACK = 32
/**
 * These three limits are reached when an item's wheel offset is ±1: rotation of 38 degrees, alpha
 * 0.42 and scale 0.86.
 */
private const val MOTOR_PICKER_MAX_ROTATION_X = 38f
private const val MOTOR_PICKER_MIN_ALPHA = 0.42f
private const val MOTOR_PICKER_MIN_SCALE = 0.86f
private const val MOTOR_PICKER_PICKER_HEIGHT_DP = 224

/**
 * Reassigns the controller's open and close lambdas on every recomposition, so that they capture
 * the current pickerValueDefault and callbacks. The shown code only ever calls onVisibleChange
 * with false, never with true.
 */
@Composable
fun MotorPicker(
    controller: MotorPickerController = remember { MotorPickerController() },
    visible: Boolean = false,
    pickerValueDefault: List<Int> = listOf(0, 4, 0),
    showMark: Boolean = true,
    supportAvoidance: Boolean = true,
    onVisibleChange: (Boolean) -> Unit = {},
    onChange: (MotorPickerResult) -> Unit = {},
    onConfirm: (MotorPickerResult) -> Unit = {},
    onCancel: (MotorPickerResult) -> Unit = {},
) {
    // Internal visibility flag, separate from the visible parameter, so that controller.open can
    // show the panel without the parent changing visible.
    val popupVisible = remember { mutableStateOf(false) }
    // Holds [energy, gearbox, motor] indexes into the three lists. Every assignment writes a new
    // three-element list, so the handlers can index [0], [1] and [2] directly.
    val pickerValue = remember { mutableStateOf(listOf(0, 4, 0)) }
    val energyDataList: MutableState<List<CarEnergyDataItem>> = remember { mutableStateOf(emptyList()) }
    val gearboxDataList: MutableState<List<CarGearboxDataItem>> = remember { mutableStateOf(emptyList()) }
    val motorDataList: MutableState<List<CarMotorDataItem>> = remember { mutableStateOf(emptyList()) }
    val safeAreaBottom = customKeyboardSafeAreaBottom()
    // Total panel height for keyboard avoidance: 224 + 48 + safe area. For example, a 34dp bottom
    // inset gives 306dp.
    val keyboardHeight = MOTOR_PICKER_PICKER_HEIGHT_DP.dp + MOTOR_PICKER_ACTION_HEIGHT_DP.dp + safeAreaBottom

    // Ties the prompt block to popupVisible under the owner key "motor-picker", so it lasts
    // exactly as long as the panel is shown.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("motor-picker"),
        blocked = popupVisible.value,
        reason = "选择器操作中"
    )

    LaunchedEffect(Unit) {
        initByDefaultValue(pickerValueDefault, energyDataList, gearboxDataList, motorDataList, pickerValue)
    }
    // Re-seeds the lists and indexes whenever pickerValueDefault changes by equality. This also
    // replaces any selection made while the popup is open.
    LaunchedEffect(pickerValueDefault) {
        initByDefaultValue(pickerValueDefault, energyDataList, gearboxDataList, motorDataList, pickerValue)
    }
    // Opening through visible passes no override, so the current selection is kept. Closing
    // through visible passes emitEvent = false, so the parent's own change is not echoed back
    // through onVisibleChange.
    LaunchedEffect(visible) {
        if (visible) {
            openPopup(pickerValueDefault, energyDataList, gearboxDataList, motorDataList, pickerValue, popupVisible)
        } else {
            closePopup(onVisibleChange, popupVisible, emitEvent = false)
        }
    }
    // A non-null override re-seeds every column from it before the panel is shown. A null override
    // keeps the current selection.
    controller.open = { override ->
        openPopup(
            pickerValueDefault = pickerValueDefault,
            energyDataList = energyDataList,
            gearboxDataList = gearboxDataList,
            motorDataList = motorDataList,
            pickerValue = pickerValue,
            popupVisible = popupVisible,
            pickerValueOverride = override,
        )
    }
    controller.close = {
        closePopup(onVisibleChange, popupVisible, emitEvent = true)
    }
    CustomKeyboardAvoidanceEffect(
        visible = popupVisible.value,
        panelHeight = keyboardHeight,
        supportAvoidance = supportAvoidance,
    )

    // A mask tap closes and notifies onVisibleChange but, unlike the cancel button, does not call
    // onCancel.
    MotorPickerPopup(
        visible = popupVisible.value,
        showMark = showMark,
        onMaskClick = {
            closePopup(onVisibleChange, popupVisible, emitEvent = true)
        },
    ) {
        MotorPickerPanel(
            energyItems = energyDataList.value.map { it.label }.ifEmpty { listOf("") },
            gearboxItems = gearboxDataList.value.map { it.label }.ifEmpty { listOf("") },
            motorItems = motorDataList.value.map { it.label }.ifEmpty { listOf("") },
            selectedEnergyIndex = pickerValue.value.getOrElse(0) { 0 },
            selectedGearboxIndex = pickerValue.value.getOrElse(1) { 0 },
            selectedMotorIndex = pickerValue.value.getOrElse(2) { 0 },
            safeAreaBottom = safeAreaBottom,
            onEnergyChange = { index ->
                handleEnergyChange(energyDataList, pickerValue, gearboxDataList, motorDataList, onChange, index)
            },
            onGearboxChange = { index ->
                handleGearboxChange(gearboxDataList, pickerValue, motorDataList, onChange, energyDataList, index)
            },
            onMotorChange = { index ->
                handleMotorChange(motorDataList, pickerValue, onChange, energyDataList, gearboxDataList, index)
            },
            onCancel = {
                handleCancelClick(onCancel, energyDataList, pickerValue, gearboxDataList, motorDataList, onVisibleChange, popupVisible)
            },
            onConfirm = {
                handleConfirmClick(onConfirm, energyDataList, pickerValue, gearboxDataList, motorDataList, onVisibleChange, popupVisible)
            },
        )
    }
}

/**
 * A null list, or one with fewer than three entries, is replaced as a whole by [0, 4, 0]. Entries
 * past the third are ignored, and negative entries become 0. For example, [2, -1] gives [0, 4, 0],
 * and [2, -1, 7, 9] gives [2, 0, 7].
 */
private fun normalizeDefaultIndexes(indexes: List<Int>?): List<Int> {
    val source = indexes.orEmpty()
    val fallback = listOf(0, 4, 0)
    val value = if (source.size >= 3) source else fallback
    return listOf(
        normalizeMotorPickerIndex(value.getOrNull(0), fallback[0]),
        normalizeMotorPickerIndex(value.getOrNull(1), fallback[1]),
        normalizeMotorPickerIndex(value.getOrNull(2), fallback[2]),
    )
}

/**
 * Clamps in cascade order, because each list depends on the index before it: energy is clamped to
 * the energy item count, gearbox to the list for that energy, and motor to the list for that pair.
 * For example, a default gearbox index of 4 against a three-entry gearbox list becomes 2. An empty
 * list yields index 0. An override, when given, wins over the default.
 */
private fun initByDefaultValue(
    pickerValueDefault: List<Int>,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>,
    pickerValue: MutableState<List<Int>>,
    pickerValueOverride: List<Int>? = null
) {
    val normalizedDefaults = normalizeDefaultIndexes(pickerValueOverride ?: pickerValueDefault)
    val energyIndex = clampMotorPickerIndex(normalizedDefaults[0], CarEnergyData.items.size)
    val nextGearboxList = getGearboxListByEnergy(energyIndex)
    val gearboxIndex = clampMotorPickerIndex(normalizedDefaults[1], nextGearboxList.size)
    val nextMotorList = getMotorListByIndexes(energyIndex, gearboxIndex)
    val motorIndex = clampMotorPickerIndex(normalizedDefaults[2], nextMotorList.size)

    energyDataList.value = CarEnergyData.items
    gearboxDataList.value = nextGearboxList
    motorDataList.value = nextMotorList
    pickerValue.value = listOf(energyIndex, gearboxIndex, motorIndex)
}

/**
 * showMark picks either a half-transparent black mask or a transparent one. Enter and exit
 * durations are handed to CustomKeyboardOverlay unchanged.
 */
@Composable
private fun MotorPickerPopup(
    visible: Boolean,
    showMark: Boolean,
    onMaskClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val maskColor = if (showMark) {
        Color.Black.copy(alpha = 0.5f)
    } else {
        Color.Transparent
    }
    CustomKeyboardOverlay(
        visible = visible,
        maskColor = maskColor,
        maskEnterDuration = 300,
        maskExitDuration = 260,
        panelEnterDuration = 300,
        panelExitDuration = 260,
        onMaskClick = onMaskClick,
        content = content,
    )
}

/**
 * Stacks the action bar above a 224dp row of three equal-width wheels. Each wheel's change goes
 * straight to its handler in MotorPicker.
 */
@Composable
private fun MotorPickerPanel(
    energyItems: List<String>,
    gearboxItems: List<String>,
    motorItems: List<String>,
    selectedEnergyIndex: Int,
    selectedGearboxIndex: Int,
    selectedMotorIndex: Int,
    safeAreaBottom: Dp,
    onEnergyChange: (Int) -> Unit,
    onGearboxChange: (Int) -> Unit,
    onMotorChange: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkTheme by displayService.isDarkMode.collectAsState()
    val panelColor = if (isDarkTheme) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(panelColor)
            // Swallows taps so they don't reach the mask behind the panel
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {}
            .padding(bottom = safeAreaBottom)
    ) {
        MotorPickerActionBar(onCancel = onCancel, onConfirm = onConfirm)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MOTOR_PICKER_PICKER_HEIGHT_DP.dp)
                .background(panelColor)
        ) {
            MotorPickerWheelColumn(
                items = energyItems,
                selectedIndex = selectedEnergyIndex,
                modifier = Modifier.weight(1f),
                onSelect = onEnergyChange,
            )
            MotorPickerWheelColumn(
                items = gearboxItems,
                selectedIndex = selectedGearboxIndex,
                modifier = Modifier.weight(1f),
                onSelect = onGearboxChange,
            )
            MotorPickerWheelColumn(
                items = motorItems,
                selectedIndex = selectedMotorIndex,
                modifier = Modifier.weight(1f),
                onSelect = onMotorChange,
            )
        }
    }
}

/**
 * Splits a 48dp bar into equal cancel and confirm halves. Only the cancel half draws its own
 * border, which separates it from the confirm half.
 */
@Composable
private fun MotorPickerActionBar(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkTheme by displayService.isDarkMode.collectAsState()
    val backgroundColor = if (isDarkTheme) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val borderColor = if (isDarkTheme) Color(0xFF333333) else colorResource(R.color.color_DCDCDC)
    val cancelTextColor = if (isDarkTheme) Color(0xFFF0F0F0) else colorResource(R.color.color_000000)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MOTOR_PICKER_ACTION_HEIGHT_DP.dp)
            .background(backgroundColor)
            .border(0.5.dp, borderColor),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(MOTOR_PICKER_ACTION_HEIGHT_DP.dp)
                .border(0.5.dp, borderColor)
                .clickable { onCancel() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "取消",
                color = cancelTextColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center,
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(MOTOR_PICKER_ACTION_HEIGHT_DP.dp)
                .clickable { onConfirm() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "确定",
                color = Color(0xFFC40000),
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Runs three effects over one LazyListState. The first moves the list when the selection changes
 * from outside. The second animates to a tapped item. The third watches scrolling and reports
 * which index is centered. suppressScrollCallback keeps the first two from being reported back as
 * user selections.
 */
@Composable
private fun MotorPickerWheelColumn(
    items: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit,
) {
    // With no items the range is 0..0, so the index becomes 0.
    val safeSelectedIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = safeSelectedIndex)
    // These updated-state references let the long-running scroll collector read the latest
    // selection and callback without restarting.
    val currentSelectedIndex by rememberUpdatedState(safeSelectedIndex)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val flingBehavior = rememberSnapFlingBehavior(listState, SnapPosition.Center)
    // Half of one 32dp row in pixels. For example, at density 2.75 this is 44px.
    val halfItemHeightPx = with(LocalDensity.current) { (MOTOR_PICKER_ITEM_HEIGHT_DP.dp / 2).roundToPx() }
    // Set by a tap, and cleared when that tap's animation finishes or is cancelled.
    var pendingScrollIndex by remember { mutableStateOf<Int?>(null) }
    // Set while the list is scrolled programmatically so the scroll isn't reported as a selection
    var suppressScrollCallback by remember { mutableStateOf(false) }
    val isDarkTheme by displayService.isDarkMode.collectAsState()
    val backgroundColor = if (isDarkTheme) Color(0xFF272727) else colorResource(R.color.color_FFFFFF)
    val selectedTextColor = if (isDarkTheme) Color(0xFFF0F0F0) else colorResource(R.color.color_333333)
    val normalTextColor = if (isDarkTheme) Color(0xFF8B8B8B) else colorResource(R.color.color_8B8B8B)

    // Runs when the items or the clamped selection change, for example when a cascade resets this
    // column to 0. It jumps without animation, and is skipped if the item is already centered or
    // the user is scrolling. With 96dp top padding, scrollToItem(i) puts item i in the center
    // band.
    LaunchedEffect(items, safeSelectedIndex) {
        if (items.isEmpty()) {
            return@LaunchedEffect
        }
        // Before the first layout there are no visible items, and the center index comes back as
        // 0.
        val centerIndex = findMotorPickerCenterItemIndex(listState.layoutInfo).coerceIn(0, items.lastIndex)
        if (centerIndex == safeSelectedIndex || listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        suppressScrollCallback = true
        listState.scrollToItem(safeSelectedIndex)
        suppressScrollCallback = false
    }

    // Keyed on the tapped index. A new tap relaunches the effect and cancels the running
    // animation. The finally block clears the flag only if no newer tap has replaced the target,
    // so a cancelled run does not unsuppress the newer one.
    LaunchedEffect(pendingScrollIndex) {
        val targetIndex = pendingScrollIndex ?: return@LaunchedEffect
        try {
            if (items.isNotEmpty()) {
                suppressScrollCallback = true
                listState.animateScrollToItem(targetIndex.coerceIn(0, items.lastIndex))
            }
        } finally {
            if (pendingScrollIndex == targetIndex) {
                suppressScrollCallback = false
                pendingScrollIndex = null
            }
        }
    }

    // The effect restarts when the item count changes, which keeps the clamp range current.
    LaunchedEffect(listState, items.size, halfItemHeightPx) {
        // An item counts as centered once it has scrolled past half of the item height
        snapshotFlow {
            // The first visible item sits in the center band. Once it has scrolled at least half a
            // row, the next item counts as centered. For example, firstVisibleItemIndex 3 with a
            // 20px offset and a 16px half height gives 4.
            listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset >= halfItemHeightPx) 1 else 0
        }
            .map { index -> index.coerceIn(0, (items.size - 1).coerceAtLeast(0)) }
            .distinctUntilChanged()
            .collect { index ->
                if (suppressScrollCallback || items.isEmpty()) {
                    return@collect
                }
                // Reports only indexes that differ from the current selection, so settling on the
                // already-selected item emits nothing.
                if (index != currentSelectedIndex) {
                    currentOnSelect(index)
                }
            }
    }

    Box(
        modifier = modifier
            .height(MOTOR_PICKER_PICKER_HEIGHT_DP.dp)
            .background(backgroundColor)
    ) {
        MotorPickerSelectionOverlay(isDarkTheme = isDarkTheme)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = MOTOR_PICKER_CONTENT_PADDING_DP.dp),
            flingBehavior = flingBehavior,
        ) {
            itemsIndexed(items) { index, item ->
                val offset = motorPickerWheelOffset(listState.layoutInfo, index)
                val distance = abs(offset)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(MOTOR_PICKER_ITEM_HEIGHT_DP.dp)
                        .graphicsLayer {
                            rotationX = -offset * MOTOR_PICKER_MAX_ROTATION_X
                            scaleX = 1f - (1f - MOTOR_PICKER_MIN_SCALE) * distance
                            scaleY = scaleX
                            alpha = 1f - (1f - MOTOR_PICKER_MIN_ALPHA) * distance
                        }
                        .clickable {
                            // The animation target is set before onSelect, so the wheel scrolls to
                            // the tapped row while the parent updates the selection at once.
                            pendingScrollIndex = index
                            onSelect(index)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = item,
                        color = if (index == safeSelectedIndex) selectedTextColor else normalTextColor,
                        fontSize = displayService.getFontSize(15f).sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Draws two 1dp lines at the top and bottom of the 32dp center band. It is placed before the
 * LazyColumn in the Box, so the items draw over it.
 */
@Composable
private fun BoxScope.MotorPickerSelectionOverlay(isDarkTheme: Boolean) {
    val lineColor = if (isDarkTheme) Color(0xFF333333) else colorResource(R.color.color_F0F0F0)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(MOTOR_PICKER_ITEM_HEIGHT_DP.dp)
            .align(Alignment.Center)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(lineColor)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(lineColor)
        )
    }
}

/**
 * Looks up each label by its index, using an empty string when the index is out of range. Empty
 * labels are dropped before joining with "-", so "A", "", "C" gives "A-C". cityCode is the
 * selected motor item's value, or an empty string.
 */
private fun buildResult(
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    pickerValue: MutableState<List<Int>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>
): MotorPickerResult {
    val energy = energyDataList.value.getOrNull(pickerValue.value.getOrElse(0) { 0 })?.label.orEmpty()
    val gearbox = gearboxDataList.value.getOrNull(pickerValue.value.getOrElse(1) { 0 })?.label.orEmpty()
    val selectedMotor = motorDataList.value.getOrNull(pickerValue.value.getOrElse(2) { 0 })
    val motor = selectedMotor?.label.orEmpty()
    return MotorPickerResult(
        label = listOf(energy, gearbox, motor).filter { it.isNotEmpty() }.joinToString("-"),
        value = pickerValue.value,
        cityCode = selectedMotor?.value.orEmpty(),
    )
}

private fun getGearboxListByEnergy(selectedEnergyIndex: Int): List<CarGearboxDataItem> {
    // An energy index outside the table gives an empty list.
    return CarGearboxData.data.getOrNull(selectedEnergyIndex).orEmpty()
}

private fun getMotorListByIndexes(selectedEnergyIndex: Int, selectedGearboxIndex: Int): List<CarMotorDataItem> {
    // Either index being out of range gives an empty list.
    return CarMotorData.data.getOrNull(selectedEnergyIndex)?.getOrNull(selectedGearboxIndex).orEmpty()
}

/**
 * Returns without emitting when the clamped index equals the current one, so repeated reports are
 * ignored. Otherwise it loads the gearbox list for the new energy and the motor list for gearbox
 * 0, then resets both lower columns to 0. For example, [1, 2, 3] with energy 0 chosen becomes [0,
 * 0, 0].
 */
private fun handleEnergyChange(
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    pickerValue: MutableState<List<Int>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>,
    onChange: (MotorPickerResult) -> Unit,
    nextValue: Int
) {
    val nextEnergy = clampMotorPickerIndex(nextValue, energyDataList.value.size)
    val currentEnergy = pickerValue.value[0]
    if (nextEnergy == currentEnergy) {
        return
    }
    val gearboxList = getGearboxListByEnergy(nextEnergy)
    val motorList = getMotorListByIndexes(nextEnergy, 0)
    gearboxDataList.value = gearboxList
    motorDataList.value = motorList
    pickerValue.value = listOf(nextEnergy, 0, 0)
    emitChange(onChange, energyDataList, pickerValue, gearboxDataList, motorDataList)
}

/**
 * Keeps the energy index, reloads the motor list for the new gearbox, and resets the motor index
 * to 0 before emitting.
 */
private fun handleGearboxChange(
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    pickerValue: MutableState<List<Int>>,
    motorDataList: MutableState<List<CarMotorDataItem>>,
    onChange: (MotorPickerResult) -> Unit,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    nextValue: Int
) {
    val nextGearbox = clampMotorPickerIndex(nextValue, gearboxDataList.value.size)
    val currentGearbox = pickerValue.value[1]
    if (nextGearbox == currentGearbox) {
        return
    }
    val energy = pickerValue.value[0]
    val motorList = getMotorListByIndexes(energy, nextGearbox)
    motorDataList.value = motorList
    pickerValue.value = listOf(energy, nextGearbox, 0)
    emitChange(onChange, energyDataList, pickerValue, gearboxDataList, motorDataList)
}

private fun handleMotorChange(
    motorDataList: MutableState<List<CarMotorDataItem>>,
    pickerValue: MutableState<List<Int>>,
    onChange: (MotorPickerResult) -> Unit,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    nextValue: Int
) {
    // Clamps against the current motor list. Only the third index changes, and no list is
    // reloaded.
    val nextMotor = clampMotorPickerIndex(nextValue, motorDataList.value.size)
    if (nextMotor == pickerValue.value[2]) {
        return
    }
    pickerValue.value = listOf(pickerValue.value[0], pickerValue.value[1], nextMotor)
    emitChange(onChange, energyDataList, pickerValue, gearboxDataList, motorDataList)
}

/**
 * Reports the selection as it is now, not as it was when the popup opened. The selection is not
 * rolled back.
 */
private fun handleCancelClick(
    onCancel: (MotorPickerResult) -> Unit,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    pickerValue: MutableState<List<Int>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>,
    onVisibleChange: (Boolean) -> Unit,
    popupVisible: MutableState<Boolean>
) {
    onCancel(buildResult(energyDataList, pickerValue, gearboxDataList, motorDataList))
    closePopup(onVisibleChange, popupVisible, emitEvent = true)
}

/**
 * Calls onConfirm with the current result before hiding, so the callback still runs while
 * popupVisible is true.
 */
private fun handleConfirmClick(
    onConfirm: (MotorPickerResult) -> Unit,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    pickerValue: MutableState<List<Int>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>,
    onVisibleChange: (Boolean) -> Unit,
    popupVisible: MutableState<Boolean>
) {
    onConfirm(buildResult(energyDataList, pickerValue, gearboxDataList, motorDataList))
    closePopup(onVisibleChange, popupVisible, emitEvent = true)
}

private fun closePopup(
    onVisibleChange: (Boolean) -> Unit,
    popupVisible: MutableState<Boolean>,
    emitEvent: Boolean
) {
    // When emitEvent is set, onVisibleChange(false) fires even if the panel is already hidden.
    if (emitEvent) {
        onVisibleChange(false)
    }
    if (!popupVisible.value) {
        return
    }
    popupVisible.value = false
}

private fun openPopup(
    pickerValueDefault: List<Int>,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>,
    pickerValue: MutableState<List<Int>>,
    popupVisible: MutableState<Boolean>,
    pickerValueOverride: List<Int>? = null
) {
    // Hides the soft keyboard on every open call, even when the panel is already showing.
    Uni.hideKeyboard()
    // An override re-seeds the selection even when the panel is already open.
    if (pickerValueOverride != null) {
        initByDefaultValue(pickerValueDefault, energyDataList, gearboxDataList, motorDataList, pickerValue, pickerValueOverride)
    }
    if (popupVisible.value) {
        return
    }
    popupVisible.value = true
}

private fun emitChange(
    onChange: (MotorPickerResult) -> Unit,
    energyDataList: MutableState<List<CarEnergyDataItem>>,
    pickerValue: MutableState<List<Int>>,
    gearboxDataList: MutableState<List<CarGearboxDataItem>>,
    motorDataList: MutableState<List<CarMotorDataItem>>
) {
    onChange(buildResult(energyDataList, pickerValue, gearboxDataList, motorDataList))
}

/**
 * A null value takes the fallback, zero or negative becomes 0, and positive values pass through
 * unchanged.
 */
private fun normalizeMotorPickerIndex(value: Int?, fallback: Int): Int {
    val index = value ?: fallback
    if (index <= 0) {
        return 0
    }
    return floor(index.toDouble()).toInt()
}

/**
 * A list length of zero or less gives 0. Otherwise the index is held within range, so (7, 5) gives
 * 4 and (-2, 5) gives 0.
 */
private fun clampMotorPickerIndex(index: Int, length: Int): Int {
    if (length <= 0) {
        return 0
    }
    return index.coerceIn(0, length - 1)
}

// Signed distance of the item's center from the viewport center, in units of 2.5 item heights, clamped to [-1, 1]
internal fun motorPickerWheelOffset(layoutInfo: LazyListLayoutInfo, itemIndex: Int): Float {
    // Items that are not laid out count as fully off-center.
    val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex } ?: return 1f
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = itemInfo.offset + itemInfo.size / 2f
    val itemHeight = itemInfo.size.takeIf { it > 0 } ?: MOTOR_PICKER_ITEM_HEIGHT_PX_FALLBACK
    // For example, a 48px item whose center is 60px below the viewport center gives 60 / 120 =
    // 0.5.
    return ((itemCenter - viewportCenter) / (itemHeight * 2.5f)).coerceIn(-1f, 1f)
}

/**
 * Returns the visible item whose center is nearest the viewport center, using integer pixels. On a
 * tie, the first such item in layout order wins.
 */
private fun findMotorPickerCenterItemIndex(layoutInfo: LazyListLayoutInfo): Int {
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val closest = layoutInfo.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }
    if (closest != null) {
        return closest.index
    }
    val first = layoutInfo.visibleItemsInfo.firstOrNull()
    return (first?.index ?: 0) + if (abs(first?.offset ?: 0) >= 16) 1 else 0
}
