/*
 * Shows a bottom panel with three linked scroll wheels over CarEnergyData, CarGearboxData and
 * CarMotorData: the gearbox options depend on the energy index, and the motor options depend on
 * both the energy and gearbox indexes. SelectThird keeps the selection as a three-element index
 * list, plus the three option lists, in remembered state. syncSelectThirdMotorListState rebuilds
 * those lists and clamps the indexes in energy, gearbox, motor order. The picker opens either
 * through the visible parameter or through the controller's open lambda. Each
 * SelectThirdWheelColumn reports scrolls and taps through onSelect; the handlers in SelectThird
 * then reset the lower columns, build a SelectThirdResult and call onChange. Cancel and confirm
 * build the same result and then close.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalConfiguration

import cn.valrorio.common.R
import cn.valrorio.common.constants.CarEnergyData
import cn.valrorio.common.constants.CarEnergyDataItem
import cn.valrorio.common.constants.CarGearboxData
import cn.valrorio.common.constants.CarGearboxDataItem
import cn.valrorio.common.constants.CarMotorData
import cn.valrorio.common.constants.CarMotorDataItem
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlin.math.abs
import kotlin.math.floor

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Gap between the button row and the wheel area; with the top margin and button height, the button
 * row takes 10 + 40 + 10 = 60 dp of the panel.
 */
private const val SELECT_THIRD_BUTTON_BOTTOM_MARGIN_DP = 10

private const val SELECT_THIRD_BUTTON_HEIGHT_DP = 40

private const val SELECT_THIRD_BUTTON_TOP_MARGIN_DP = 10

/**
 * Horizontal padding on both sides of the panel, used for both the buttons and the wheels.
 */
private const val SELECT_THIRD_COMPACT_MARGIN_DP = 15

/**
 * Fraction of the screen height given to the panel content. For example, an 800 dp screen gives
 * 800 × 0.382 = 305.6 dp.
 */
private const val SELECT_THIRD_DRAWER_HEIGHT_RATIO = 0.382f

/**
 * Panel content height used when the screen height works out to zero or less.
 */
private const val SELECT_THIRD_FALLBACK_PANEL_HEIGHT_DP = 220

private const val SELECT_THIRD_LARGE_MARGIN_RATIO = 0.2f

private const val SELECT_THIRD_MAX_RATIO_BREAKPOINT = 2f

private const val SELECT_THIRD_MEDIUM_MARGIN_RATIO = 0.1f

private const val SELECT_THIRD_MIN_RATIO_BREAKPOINT = 1.5f

/**
 * Vertical content padding of each wheel, equal to (140 − 28) / 2 = 56 dp. Even the first and last
 * item can therefore scroll into the center band of a 140 dp wheel.
 */
private const val SELECT_THIRD_PICKER_CONTENT_PADDING_DP = 56

private const val SELECT_THIRD_PICKER_HEIGHT_DP = 140

private const val SELECT_THIRD_PICKER_ITEM_HEIGHT_DP = 28

/**
 * Pixel height assumed for a row when no laid-out item reports a positive size. It is used in the
 * rounding, offset and center-finding maths.
 */
private const val SELECT_THIRD_PICKER_ITEM_HEIGHT_PX_FALLBACK = 28

/**
 * Tilt in degrees of a row at the far edge (normalized offset ±1). Rows between the edge and the
 * center get a proportional share of it.
 */
private const val SELECT_THIRD_PICKER_MAX_ROTATION_X = 32f

/**
 * Opacity of a row at offset ±1; the centered row stays at 1 and rows in between fade linearly.
 */
private const val SELECT_THIRD_PICKER_MIN_ALPHA = 0.48f

/**
 * Scale of a row at offset ±1, interpolated linearly from 1 at the center, like the alpha.
 */
private const val SELECT_THIRD_PICKER_MIN_SCALE = 0.88f

private const val SELECT_THIRD_PICKER_VISIBLE_COUNT = 5

private const val SELECT_THIRD_TIP_HEIGHT_DP = 34

/**
 * 能源类型 / 变速箱类型 / 电机类型 - 三列级联选择器
 *
 * 数据来源：CarEnergyData / CarGearboxData / CarMotorData
 *
 * @param visible 弹窗显示状态
 * @param pickerValueDefault 默认选中索引 [energyIndex, gearboxIndex, motorIndex]
 * @param showMark 是否显示遮罩
 * @param supportAvoidance 是否支持键盘避让
 * @param supportPanAvoidance 是否支持输入框避让
 * @param tip 顶部提示文字
 * @param onVisibleChange 弹窗显隐变化
 * @param onChange 三级联动值变化事件
 * @param onConfirm 点击确认事件
 * @param onCancel 点击取消事件
 */
@Composable
fun SelectThird(
    controller: SelectThirdController = remember { SelectThirdController() },
    visible: Boolean = false,
    pickerValueDefault: List<Int> = listOf(0, 4, 0),
    showMark: Boolean = true,
    supportAvoidance: Boolean = false,
    supportPanAvoidance: Boolean = true,
    tip: String = "上下滑动可选择",
    onVisibleChange: (Boolean) -> Unit = {},
    onChange: (SelectThirdResult) -> Unit = {},
    onConfirm: (SelectThirdResult) -> Unit = {},
    onCancel: (SelectThirdResult) -> Unit = {}
) {
    // Actual shown state of the panel. It can differ from the visible parameter, because the
    // controller and the panel's own buttons also open and close it.
    val currentVisible = remember { mutableStateOf(false) }
    // True only while the panel was opened through the controller. Syncs then use
    // controllerDefaultIndex instead of pickerValueDefault, and every close resets it to false.
    val usingControllerDefault = remember { mutableStateOf(false) }
    val controllerDefaultIndex = remember { mutableStateOf(listOf(0, 4, 0)) }
    // Current selection as [energy, gearbox, motor] indexes. Each write replaces the whole list,
    // so Compose sees a new value.
    val pickerIndex = remember { mutableStateOf(listOf(0, 4, 0)) }
    // Option lists for the three wheels. They start empty and are filled by the first sync;
    // gearboxList and motorList are replaced whenever a higher column changes.
    val energyList = remember { mutableStateOf<List<CarEnergyDataItem>>(emptyList()) }
    val gearboxList = remember { mutableStateOf<List<CarGearboxDataItem>>(emptyList()) }
    val motorList = remember { mutableStateOf<List<CarMotorDataItem>>(emptyList()) }

    val keyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // Remembered per screen height. For example, 800 dp gives 305.6 dp, and a zero height falls
    // back to 220 dp.
    val panelContentHeight = remember(screenHeight) {
        val calculated = screenHeight * SELECT_THIRD_DRAWER_HEIGHT_RATIO
        if (calculated > 0.dp) calculated else SELECT_THIRD_FALLBACK_PANEL_HEIGHT_DP.dp
    }
    val horizontalMargin = SELECT_THIRD_COMPACT_MARGIN_DP.dp
    // Full panel height including the bottom safe area; this is the height handed to the keyboard
    // avoidance effect.
    val panelTotalHeight = panelContentHeight + keyboardSafeAreaBottom

    // Looks up the gearbox options for one energy index. An out-of-range index yields an empty
    // list instead of throwing.
    fun getGearboxListByEnergy(energyIndex: Int): List<CarGearboxDataItem> {
        return CarGearboxData.data.getOrNull(energyIndex).orEmpty()
    }

    // Looks up the motor options for an energy and gearbox pair. A miss at either level yields an
    // empty list.
    fun getMotorListByEnergyAndGearbox(energyIndex: Int, gearboxIndex: Int): List<CarMotorDataItem> {
        return CarMotorData.data
            .getOrNull(energyIndex)
            ?.getOrNull(gearboxIndex)
            .orEmpty()
    }

    // Rebuilds all three lists and the index list from pickerValueDefault, the controller default
    // or the given override, in that order of precedence from last to first.
    fun syncMotorListState(indexes: List<Int>? = null) {
        syncSelectThirdMotorListState(
            defaultValue = pickerValueDefault,
            usingControllerDefault = usingControllerDefault,
            controllerDefaultIndex = controllerDefaultIndex,
            cars = energyList,
            gearboxlist = gearboxList,
            motorlist = motorList,
            pickerindex = pickerIndex,
            overrideDefaultValue = indexes
        )
    }

    // Driven by the real shown state rather than the visible parameter, so it also follows opens
    // and closes made through the controller.
    PromptBlockEffect(rememberPromptBlockOwner("select-third"), currentVisible.value, "选择器操作中")

    // Controller path. Passing updateControllerDefault = true stores the given indexes, or
    // pickerValueDefault when null, so later syncs while open keep using them.
    val open: (List<Int>?) -> Unit = { indexes ->
        openSelectThirdPicker(
            defaultValue = pickerValueDefault,
            usingControllerDefault = usingControllerDefault,
            controllerDefaultIndex = controllerDefaultIndex,
            cars = energyList,
            gearboxlist = gearboxList,
            motorlist = motorList,
            pickerindex = pickerIndex,
            currentVisible = currentVisible,
            indexes = indexes,
            updateControllerDefault = true
        )
    }
    // Closing from the panel or the overlay reports false through onVisibleChange, so the parent
    // can keep its visible flag in step.
    val close = {
        closeSelectThirdPicker(
            onVisibleChange = onVisibleChange,
            usingControllerDefault = usingControllerDefault,
            currentVisible = currentVisible
        )
    }
    // Reassigned on every recomposition, so a controller call always uses lambdas that capture the
    // latest pickerValueDefault and onVisibleChange.
    controller.open = open
    controller.close = close

    // Fills the lists once on first composition, so the wheels have data before anything opens the
    // panel.
    LaunchedEffect(Unit) {
        syncMotorListState()
    }

    // A new pickerValueDefault only resyncs while the panel is closed and not under a controller
    // default, so the selection never jumps under an open picker.
    LaunchedEffect(pickerValueDefault) {
        if (!usingControllerDefault.value && !currentVisible.value) {
            syncMotorListState()
        }
    }

    // Parameter-driven open or close. Opening passes updateControllerDefault = false, so
    // pickerValueDefault applies.
    LaunchedEffect(visible) {
        if (visible) {
            openSelectThirdPicker(
                defaultValue = pickerValueDefault,
                usingControllerDefault = usingControllerDefault,
                controllerDefaultIndex = controllerDefaultIndex,
                cars = energyList,
                gearboxlist = gearboxList,
                motorlist = motorList,
                pickerindex = pickerIndex,
                currentVisible = currentVisible,
                indexes = null,
                updateControllerDefault = false
            )
        } else {
            // notifyVisibleChange is false here because the parent already set visible to false;
            // echoing that back through onVisibleChange is not needed.
            closeSelectThirdPicker(
                onVisibleChange = onVisibleChange,
                usingControllerDefault = usingControllerDefault,
                currentVisible = currentVisible,
                notifyVisibleChange = false
            )
        }
    }

    // Receives the full panel height, including the safe area, so the avoidance offset matches
    // what is drawn.
    CustomKeyboardAvoidanceEffect(
        visible = currentVisible.value,
        panelHeight = panelTotalHeight,
        supportAvoidance = supportAvoidance,
        supportPanAvoidance = supportPanAvoidance
    )

    // Closing from outside the panel goes through close, so it notifies onVisibleChange like the
    // buttons do.
    SelectThirdPopup(
        visible = currentVisible.value,
        showMark = showMark,
        onExternalClose = close
    ) {
        // An empty option list becomes one blank row, so each wheel always has an item and the
        // clamped indexes stay valid.
        val energyItems = energyList.value.map { it.label }.ifEmpty { listOf("") }
        val gearboxItems = gearboxList.value.map { it.label }.ifEmpty { listOf("") }
        val motorItems = motorList.value.map { it.label }.ifEmpty { listOf("") }
        // Missing positions read as 0, although every sync and handler writes exactly three
        // entries.
        val selectedEnergyIndex = pickerIndex.value.getOrElse(0) { 0 }
        val selectedGearIndex = pickerIndex.value.getOrElse(1) { 0 }
        val selectedMotorIndex = pickerIndex.value.getOrElse(2) { 0 }

        // Clamped to the energy list's range, and ignored when equal to the current index. This
        // stops the wheel's own scroll report from firing onChange twice. A real change reloads
        // both lower lists and resets the gearbox and motor indexes to 0; for example, moving from
        // energy 1 to energy 2 gives [2, 0, 0].
        val handleEnergyChange: (Int) -> Unit = { newIndex: Int ->
            val normalizedIndex = newIndex.coerceIn(0, (energyList.value.size - 1).coerceAtLeast(0))
            if (normalizedIndex != pickerIndex.value.getOrElse(0) { 0 }) {
                // Lists are replaced before pickerIndex, so the result built below reads labels
                // from the new lists.
                gearboxList.value = getGearboxListByEnergy(normalizedIndex)
                motorList.value = getMotorListByEnergyAndGearbox(normalizedIndex, 0)
                pickerIndex.value = listOf(normalizedIndex, 0, 0)
                val result = SelectThirdResult(
                    name = resolveSelectThirdName(
                        energyList.value,
                        gearboxList.value,
                        motorList.value,
                        pickerIndex.value
                    ),
                    value = pickerIndex.value,
                    number = resolveSelectThirdNumber(motorList.value, pickerIndex.value)
                )
                onChange(result)
            }
        }

        // Keeps the energy index, reloads the motor list for the new gearbox and resets the motor
        // index to 0. For example, [2, 1, 3] with gearbox 4 chosen gives [2, 4, 0].
        val handleGearboxChange: (Int) -> Unit = { newIndex: Int ->
            val normalizedIndex = newIndex.coerceIn(0, (gearboxList.value.size - 1).coerceAtLeast(0))
            if (normalizedIndex != pickerIndex.value.getOrElse(1) { 0 }) {
                val energyIndex = pickerIndex.value.getOrElse(0) { 0 }
                motorList.value = getMotorListByEnergyAndGearbox(energyIndex, normalizedIndex)
                pickerIndex.value = listOf(energyIndex, normalizedIndex, 0)
                val result = SelectThirdResult(
                    name = resolveSelectThirdName(
                        energyList.value,
                        gearboxList.value,
                        motorList.value,
                        pickerIndex.value
                    ),
                    value = pickerIndex.value,
                    number = resolveSelectThirdNumber(motorList.value, pickerIndex.value)
                )
                onChange(result)
            }
        }

        // Only the motor index changes; neither list is reloaded.
        val handleMotorChange: (Int) -> Unit = { newIndex ->
            val normalizedIndex = newIndex.coerceIn(0, (motorList.value.size - 1).coerceAtLeast(0))
            if (normalizedIndex != pickerIndex.value.getOrElse(2) { 0 }) {
                pickerIndex.value = listOf(
                    pickerIndex.value.getOrElse(0) { 0 },
                    pickerIndex.value.getOrElse(1) { 0 },
                    normalizedIndex
                )
                val result = SelectThirdResult(
                    name = resolveSelectThirdName(
                        energyList.value,
                        gearboxList.value,
                        motorList.value,
                        pickerIndex.value
                    ),
                    value = pickerIndex.value,
                    number = resolveSelectThirdNumber(motorList.value, pickerIndex.value)
                )
                onChange(result)
            }
        }

        // The result reflects the current wheel positions, including any onChange already sent,
        // not the values at open time.
        val handleCancel = {
            val result = SelectThirdResult(
                name = resolveSelectThirdName(
                    energyList.value,
                    gearboxList.value,
                    motorList.value,
                    pickerIndex.value
                ),
                value = pickerIndex.value,
                number = resolveSelectThirdNumber(motorList.value, pickerIndex.value)
            )

            try {
                onCancel(result)
            } finally {
                // finally ensures the panel closes even when onCancel throws.
                close()
            }
        }
        val handleConfirm = {
            val result = SelectThirdResult(
                name = resolveSelectThirdName(
                    energyList.value,
                    gearboxList.value,
                    motorList.value,
                    pickerIndex.value
                ),
                value = pickerIndex.value,
                number = resolveSelectThirdNumber(motorList.value, pickerIndex.value)
            )

            try {
                onConfirm(result)
            } finally {
                // The same applies to onConfirm: close still runs if the callback throws.
                close()
            }
        }

        SelectThirdPanel(
            panelContentHeight = panelContentHeight,
            safeAreaBottom = keyboardSafeAreaBottom,
            horizontalMargin = horizontalMargin,
            tip = tip,
            energyItems = energyItems,
            gearboxItems = gearboxItems,
            motorItems = motorItems,
            selectedEnergyIndex = selectedEnergyIndex,
            selectedGearboxIndex = selectedGearIndex,
            selectedMotorIndex = selectedMotorIndex,
            onEnergySelect = handleEnergyChange,
            onGearboxSelect = handleGearboxChange,
            onMotorSelect = handleMotorChange,
            onCancel = handleCancel,
            onConfirm = handleConfirm
        )
    }
}

@Composable
private fun SelectThirdPopup(
    visible: Boolean,
    showMark: Boolean,
    onExternalClose: () -> Unit,
    content: @Composable () -> Unit
) {
    // showMark is not forwarded; the mask is always transparent here, and the overlay's
    // onExternalClose is the picker's close.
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

@Composable
private fun BoxScope.SelectThirdSelectionOverlay(isDark: Boolean) {
    // Color of the two hairlines around the center band, picked by dark mode.
    val selectionLineColor = if (isDark) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    // A band one row high (28 dp), centered in the 140 dp wheel. This matches where the 56 dp
    // content padding puts the selected row.
    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .height(SELECT_THIRD_PICKER_ITEM_HEIGHT_DP.dp)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(selectionLineColor)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(0.5.dp)
                .background(selectionLineColor)
        )
    }
}

@Composable
private fun SelectThirdPanel(
    panelContentHeight: Dp,
    safeAreaBottom: Dp,
    horizontalMargin: Dp,
    tip: String,
    energyItems: List<String>,
    gearboxItems: List<String>,
    motorItems: List<String>,
    selectedEnergyIndex: Int,
    selectedGearboxIndex: Int,
    selectedMotorIndex: Int,
    onEnergySelect: (Int) -> Unit,
    onGearboxSelect: (Int) -> Unit,
    onMotorSelect: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit
) {
    // Dark mode is collected as state, so every color below updates when the display service's
    // flag changes.
    val isDark by displayService.isDarkMode().collectAsState()
    val panelBackgroundColor = if (isDark) Color(0xFF333333) else colorResource(id = R.color.color_DCDCDC)
    val contentBackgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val tipTextColor = if (isDark) Color(0xFFF0F0F0) else colorResource(id = R.color.color_272727)
    val wheelTextColor = if (isDark) Color(0xFF8B8B8B) else colorResource(id = R.color.color_A9A9A9)
    // A tip that is blank after trimming is not drawn, and the wheels then move up by the tip
    // height.
    val resolvedTip = tip.trim()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(panelContentHeight + safeAreaBottom)
            .background(panelBackgroundColor)
            .padding(
                start = horizontalMargin,
                top = 0.dp,
                end = horizontalMargin,
                bottom = safeAreaBottom
            )
            .clip(RoundedCornerShape(0.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Cancel and confirm share the row equally through weight(1f), with 5 dp between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 0.dp,
                    top = SELECT_THIRD_BUTTON_TOP_MARGIN_DP.dp,
                    end = 0.dp,
                    bottom = SELECT_THIRD_BUTTON_BOTTOM_MARGIN_DP.dp
                )
                .height(SELECT_THIRD_BUTTON_HEIGHT_DP.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Top
        ) {
            SelectThirdActionButton(
                text = "取消",
                color = tipTextColor,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.weight(1f),
                onClick = onCancel
            )
            SelectThirdActionButton(
                text = "确定",
                color = Color(0xFFC40000),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                onClick = onConfirm
            )
        }

        // Takes all height left after the button row, and holds the optional tip and the wheel
        // row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(contentBackgroundColor, RoundedCornerShape(5.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            if (resolvedTip.isNotEmpty()) {
                Text(
                    text = resolvedTip,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .height(SELECT_THIRD_TIP_HEIGHT_DP.dp)
                        .padding(top = 8.dp),
                    color = wheelTextColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center
                )
            }

            // Offset by the tip's 34 dp only when a tip is shown, so the tip never overlaps the
            // wheels.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        top = if (resolvedTip.isNotEmpty()) SELECT_THIRD_TIP_HEIGHT_DP.dp else 0.dp
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Three equal-width wheels. Each one receives its column's items, its selected
                // index and the matching handler from SelectThird.
                SelectThirdWheelColumn(
                    items = energyItems,
                    selectedIndex = selectedEnergyIndex,
                    modifier = Modifier.weight(1f),
                    onSelect = onEnergySelect
                )
                SelectThirdWheelColumn(
                    items = gearboxItems,
                    selectedIndex = selectedGearboxIndex,
                    modifier = Modifier.weight(1f),
                    onSelect = onGearboxSelect
                )
                SelectThirdWheelColumn(
                    items = motorItems,
                    selectedIndex = selectedMotorIndex,
                    modifier = Modifier.weight(1f),
                    onSelect = onMotorSelect
                )
            }
        }
    }
}

@Composable
private fun SelectThirdActionButton(
    text: String,
    color: Color,
    fontWeight: FontWeight,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val isDark by displayService.isDarkMode().collectAsState()
    val buttonBackgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    Box(
        modifier = modifier
            .height(SELECT_THIRD_BUTTON_HEIGHT_DP.dp)
            .background(buttonBackgroundColor, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = displayService.getFontSize(14f).sp,
            fontWeight = fontWeight
        )
    }
}

@Composable
private fun SelectThirdWheelColumn(
    items: List<String>,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    onSelect: (Int) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    val isDark by displayService.isDarkMode().collectAsState()
    val wheelBackgroundColor = if (isDark) Color(0xFF272727) else colorResource(id = R.color.color_FFFFFF)
    val selectedTextColor = if (isDark) Color(0xFFF0F0F0) else colorResource(id = R.color.color_272727)
    val unselectedTextColor = if (isDark) Color(0xFF8B8B8B) else colorResource(id = R.color.color_606060)

    // Clamped into the item range; with an empty list the index becomes 0.
    val safeSelectedIndex = selectedIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = safeSelectedIndex,
        initialFirstVisibleItemScrollOffset = 0
    )
    // These wrappers let the long-running scroll collector below read the latest selection,
    // callback and haptics without being restarted.
    val selectedIndexState = rememberUpdatedState(safeSelectedIndex)
    val onSelectState = rememberUpdatedState(onSelect)
    val hapticState = rememberUpdatedState(haptic)
    // Snapping to the center makes a fling settle with one item in the center band.
    val flingBehavior = rememberSnapFlingBehavior(listState, SnapPosition.Center)
    // Index of a tapped row that still needs an animated scroll. It is kept apart from the
    // selection so the tap effect can clear it on its own.
    val pendingProgrammaticIndex = remember { mutableStateOf<Int?>(null) }
    val isProgrammaticScroll = remember { mutableStateOf(false) }

    // Moves the wheel to the external selection when they disagree, for example after a higher
    // column reset this one to 0. It is skipped while a scroll is in progress, so it does not
    // fight a user drag or a tap animation.
    LaunchedEffect(items, safeSelectedIndex) {
        if (items.isEmpty()) {
            return@LaunchedEffect
        }

        // Clamped because the nearest visible item can be an index beyond the current, shorter
        // list.
        val centerIndex = findSelectThirdCenterItemIndex(listState.layoutInfo)
            .coerceIn(0, items.lastIndex)
        if (centerIndex == safeSelectedIndex || listState.isScrollInProgress) {
            return@LaunchedEffect
        }

        // The flag stays set only for the jump, so the collector does not report the resulting
        // scroll as a user change.
        isProgrammaticScroll.value = true
        try {
            listState.scrollToItem(safeSelectedIndex)
        } finally {
            isProgrammaticScroll.value = false
        }
    }

    // Animates to a tapped row. The flag suppresses reports during the animation, because onSelect
    // was already called at tap time.
    LaunchedEffect(pendingProgrammaticIndex.value) {
        val targetIndex = pendingProgrammaticIndex.value ?: return@LaunchedEffect
        try {
            if (items.isNotEmpty()) {
                isProgrammaticScroll.value = true
                listState.animateScrollToItem(targetIndex.coerceIn(0, items.lastIndex))
            }
        } finally {
            isProgrammaticScroll.value = false
            // Cleared only if no newer tap replaced the target while this animation ran.
            if (pendingProgrammaticIndex.value == targetIndex) {
                pendingProgrammaticIndex.value = null
            }
        }
    }

    // Restarts when the item count changes, so the clamp below always uses the current size.
    LaunchedEffect(listState, items.size) {
        // Round to the next item once the first visible one is scrolled past half its height
        snapshotFlow {
            // For example, with 70 px rows, firstVisibleItemIndex 3 and offset 40 px, 40 ≥ 35
            // gives index 4.
            val itemHeight = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.size?.takeIf { it > 0 }
                ?: SELECT_THIRD_PICKER_ITEM_HEIGHT_PX_FALLBACK
            listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset >= itemHeight / 2) 1 else 0
        }
            .map { rounded -> rounded.coerceIn(0, (items.size - 1).coerceAtLeast(0)) }
            .distinctUntilChanged()
            .collect { nextIndex ->
                if (!isProgrammaticScroll.value && nextIndex != selectedIndexState.value) {
                    hapticState.value.performHapticFeedback(HapticFeedbackType.Confirm)
                    onSelectState.value(nextIndex)
                }
            }
    }

    Box(
        modifier = modifier
            .height(SELECT_THIRD_PICKER_HEIGHT_DP.dp)
            .background(wheelBackgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        SelectThirdSelectionOverlay(isDark = isDark)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = SELECT_THIRD_PICKER_CONTENT_PADDING_DP.dp),
            flingBehavior = flingBehavior
        ) {
            itemsIndexed(items) { index, itemText ->
                val pickerItemOffset by remember(index, listState.layoutInfo) {
                    derivedStateOf {
                        selectThirdWheelOffset(listState.layoutInfo, index)
                    }
                }

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(SELECT_THIRD_PICKER_ITEM_HEIGHT_DP.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Tapping the already selected row does nothing; any other row queues
                            // the animation and reports the selection at once.
                            if (index != safeSelectedIndex) {
                                pendingProgrammaticIndex.value = index
                                onSelect(index)
                            }
                        }
                        .graphicsLayer {
                            // Worked example: a row whose center is 2 rows below the wheel center
                            // has offset 2 / 2.5 = 0.8. That gives a tilt of −25.6°, a scale of 1
                            // − 0.12 × 0.8 = 0.904 and an alpha of 1 − 0.52 × 0.8 = 0.584.
                            rotationX = pickerItemOffset * -(SELECT_THIRD_PICKER_MAX_ROTATION_X)
                            scaleX = 1f - (1f - SELECT_THIRD_PICKER_MIN_SCALE) * kotlin.math.abs(pickerItemOffset)
                            scaleY = 1f - (1f - SELECT_THIRD_PICKER_MIN_SCALE) * kotlin.math.abs(pickerItemOffset)
                            alpha = 1f - (1f - SELECT_THIRD_PICKER_MIN_ALPHA) * kotlin.math.abs(pickerItemOffset)
                            transformOrigin = TransformOrigin(0.5f, 0.5f)
                            // Camera distance scales with density, so the perspective of the tilt
                            // looks the same across screens.
                            cameraDistance = 12f * density
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = itemText,
                        color = if (kotlin.math.abs(pickerItemOffset) < 0.5f) {
                            selectedTextColor
                        } else {
                            unselectedTextColor
                        },
                        fontSize = displayService.getFontSize(14f).sp
                    )
                }
            }
        }
    }
}

/**
 * Distance of a row's center from the viewport center, in units of 2.5 row heights and clamped to
 * [−1, 1]. A row that is not laid out counts as 1, the fully faded edge value.
 */
internal fun selectThirdWheelOffset(layoutInfo: LazyListLayoutInfo, index: Int): Float {
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return 1f
    val centerOfViewport = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val centerOfItem = item.offset + item.size / 2f
    val itemSize = item.size.takeIf { it > 0 } ?: SELECT_THIRD_PICKER_ITEM_HEIGHT_PX_FALLBACK
    return ((centerOfItem - centerOfViewport) / (itemSize * 2.5f)).coerceIn(-1f, 1f)
}

/**
 * Picks the laid-out item whose center is nearest the viewport center. When nothing is laid out,
 * firstVisibleItem is null and the result is 0.
 */
private fun findSelectThirdCenterItemIndex(layoutInfo: LazyListLayoutInfo): Int {
    val centerOfViewport = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val centerItem = layoutInfo.visibleItemsInfo.minByOrNull {
        abs((it.offset + it.size / 2) - centerOfViewport)
    }
    if (centerItem != null) {
        return centerItem.index
    }

    val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
    val baseIndex = firstVisibleItem?.index ?: 0
    val itemHeight = SELECT_THIRD_PICKER_ITEM_HEIGHT_PX_FALLBACK
    return baseIndex + if (abs(firstVisibleItem?.offset ?: 0) >= itemHeight / 2) 1 else 0
}

/**
 * A null value takes the fallback. Any value of zero or less becomes 0, and positive values pass
 * through unchanged.
 */
private fun normalizeSelectThirdIndex(value: Int?, fallback: Int): Int {
    val rawValue = value ?: fallback
    if (rawValue <= 0) {
        return 0
    }
    return floor(rawValue.toDouble()).toInt()
}

/**
 * Keeps an index inside a list of the given length. For example, index 7 with length 3 gives 2,
 * and any index with an empty list gives 0.
 */
private fun clampSelectThirdIndex(index: Int, length: Int): Int {
    if (length <= 0) {
        return 0
    }
    return index.coerceIn(0, length - 1)
}

/**
 * Joins the three selected labels with "-" and skips empty ones. For example, when the motor list
 * is empty only "energy-gearbox" remains, and out-of-range indexes count as empty.
 */
private fun resolveSelectThirdName(
    energyList: List<CarEnergyDataItem>,
    gearboxList: List<CarGearboxDataItem>,
    motorList: List<CarMotorDataItem>,
    indexes: List<Int>
): String {
    val energyLabel = energyList.getOrNull(indexes.getOrElse(0) { 0 })?.label.orEmpty()
    val gearboxLabel = gearboxList.getOrNull(indexes.getOrElse(1) { 0 })?.label.orEmpty()
    val motorLabel = motorList.getOrNull(indexes.getOrElse(2) { 0 })?.label.orEmpty()

    return listOf(energyLabel, gearboxLabel, motorLabel)
        .filter { it.isNotEmpty() }
        .joinToString(separator = "-")
}

/**
 * The motor item's value alone forms the result's number; it is empty when the motor list or index
 * has no item.
 */
private fun resolveSelectThirdNumber(
    motorList: List<CarMotorDataItem>,
    indexes: List<Int>
): String {
    return motorList.getOrNull(indexes.getOrElse(2) { 0 })?.value.orEmpty()
}

/**
 * Cascade order matters: energy is clamped to CarEnergyData.items, the gearbox list is then taken
 * for that energy, and the motor list for that pair. Each lower index is clamped to the list just
 * derived. For example, defaults [1, 9, 2] with 3 gearboxes give gearbox 2, and motor 2 is then
 * checked against the motor list for (1, 2).
 */
private fun syncSelectThirdMotorListState(
    defaultValue: List<Int>,
    usingControllerDefault: MutableState<Boolean>,
    controllerDefaultIndex: MutableState<List<Int>>,
    cars: MutableState<List<CarEnergyDataItem>>,
    gearboxlist: MutableState<List<CarGearboxDataItem>>,
    motorlist: MutableState<List<CarMotorDataItem>>,
    pickerindex: MutableState<List<Int>>,
    overrideDefaultValue: List<Int>? = null,
) {
    // Precedence is an explicit override first, then the controller default while the panel is
    // controller-opened, then the composable's pickerValueDefault.
    val normalizedDefaults = normalizeSelectThirdIndexes(
        overrideDefaultValue
            ?: if (usingControllerDefault.value) controllerDefaultIndex.value else defaultValue
    )
    val energyIndex = clampSelectThirdIndex(normalizedDefaults[0], CarEnergyData.items.size)
    val nextGearboxList = CarGearboxData.data.getOrNull(energyIndex).orEmpty()
    val gearboxIndex = clampSelectThirdIndex(normalizedDefaults[1], nextGearboxList.size)
    val nextMotorList = CarMotorData.data.getOrNull(energyIndex)?.getOrNull(gearboxIndex).orEmpty()
    val motorIndex = clampSelectThirdIndex(normalizedDefaults[2], nextMotorList.size)

    cars.value = CarEnergyData.items
    gearboxlist.value = nextGearboxList
    motorlist.value = nextMotorList
    pickerindex.value = listOf(energyIndex, gearboxIndex, motorIndex)
}

private fun openSelectThirdPicker(
    defaultValue: List<Int>,
    usingControllerDefault: MutableState<Boolean>,
    controllerDefaultIndex: MutableState<List<Int>>,
    cars: MutableState<List<CarEnergyDataItem>>,
    gearboxlist: MutableState<List<CarGearboxDataItem>>,
    motorlist: MutableState<List<CarMotorDataItem>>,
    pickerindex: MutableState<List<Int>>,
    currentVisible: MutableState<Boolean>,
    indexes: List<Int>?,
    updateControllerDefault: Boolean
) {
    // The keyboard is hidden before the panel is shown, so the two never appear together.
    Uni.hideKeyboard()
    // Overwritten on every open, so a parameter-driven open drops any earlier controller default.
    usingControllerDefault.value = updateControllerDefault
    if (updateControllerDefault) {
        controllerDefaultIndex.value = indexes ?: defaultValue
    }
    syncSelectThirdMotorListState(
        defaultValue = defaultValue,
        usingControllerDefault = usingControllerDefault,
        controllerDefaultIndex = controllerDefaultIndex,
        cars = cars,
        gearboxlist = gearboxlist,
        motorlist = motorlist,
        pickerindex = pickerindex,
        overrideDefaultValue = indexes
    )
    // Visibility is set only after the lists and indexes are rebuilt, so the first frame of the
    // panel shows the synced selection.
    currentVisible.value = true
}

private fun closeSelectThirdPicker(
    onVisibleChange: (Boolean) -> Unit,
    usingControllerDefault: MutableState<Boolean>,
    currentVisible: MutableState<Boolean>,
    notifyVisibleChange: Boolean = true
) {
    // Always reset, even when already hidden. Visibility changes, and onVisibleChange fires, only
    // on a real shown-to-hidden transition.
    usingControllerDefault.value = false
    if (currentVisible.value) {
        currentVisible.value = false
        if (notifyVisibleChange) {
            onVisibleChange(false)
        }
    }
}

/**
 * A null list, or one shorter than three entries, is replaced wholesale by [0, 4, 0]. Otherwise
 * each entry is normalized; for example, [2, −1, 7] becomes [2, 0, 7] before clamping against the
 * data.
 */
private fun normalizeSelectThirdIndexes(defaultValue: List<Int>?): List<Int> {
    val sourceValue = if (defaultValue == null || defaultValue.size < 3) {
        listOf(0, 4, 0)
    } else {
        defaultValue
    }

    return listOf(
        normalizeSelectThirdIndex(sourceValue.getOrNull(0), 0),
        normalizeSelectThirdIndex(sourceValue.getOrNull(1), 4),
        normalizeSelectThirdIndex(sourceValue.getOrNull(2), 0)
    )
}
