/*
 * Builds a bottom-sheet picker with two linked wheels: fuel type on the left, gearbox entries on
 * the right. The selection for the three data levels lives in pickerValue, along with lists
 * filtered from CarEnergyData, CarGearboxData and CarMotorData; only the first two levels are
 * shown as wheels. MotorController, the visible flag or a default index change opens the popup or
 * reloads it. Each wheel reports scroll or tap selections upward, the owner clamps them and resets
 * the lower levels, then the new index flows back down and the wheel scrolls to match. Cancel,
 * confirm and mask taps build a MotorResult from the current state and then close the popup.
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
import cn.valrorio.common.constants.CarEnergyData
import cn.valrorio.common.constants.CarEnergyDataItem
import cn.valrorio.common.constants.CarGearboxData
import cn.valrorio.common.constants.CarGearboxDataItem
import cn.valrorio.common.constants.CarMotorData
import cn.valrorio.common.constants.CarMotorDataItem
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.math.abs

/**
 * The wheel is 224dp tall and each row is 32dp, so exactly seven rows fit in the wheel.
 */
private const val MOTOR_PICKER_HEIGHT_DP = 224
private const val MOTOR_PICKER_ITEM_HEIGHT_DP = 32
/**
 * Used when a measured row reports zero size, and as the half-row threshold when no row is
 * visible.
 */
private const val MOTOR_PICKER_ITEM_HEIGHT_PX_FALLBACK = 32
/**
 * (224 - 32) / 2 = 96, so this padding lets the first and last rows scroll into the centre slot.
 */
private const val MOTOR_PICKER_CONTENT_PADDING_DP = 96
/**
 * Floor values reached by rows at the normalised distance 1 from the centre; rows in between are
 * interpolated linearly.
 */
private const val MOTOR_PICKER_MIN_SCALE = 0.86f
private const val MOTOR_PICKER_MIN_ALPHA = 0.42f
private const val MOTOR_PICKER_MAX_ROTATION_X = 38f
private const val MOTOR_PANEL_ACTION_HEIGHT_DP = 48

@Composable
fun Motor(
    controller: MotorController = remember { MotorController() },
    visible: Boolean = false,
    pickerValueDefault: List<Int> = listOf(0, 0, 0),
    showMark: Boolean = true,
    energyTypes: List<String> = emptyList(),
    supportAvoidance: Boolean = true,
    useFullScreenWindow: Boolean = false,
    onVisibleChange: (Boolean) -> Unit = {},
    onChange: (MotorResult) -> Unit = {},
    onConfirm: (MotorResult) -> Unit = {},
    onCancel: (MotorResult) -> Unit = {},
) {
    // Holds whether the popup is shown, kept apart from the visible parameter because the
    // controller and the mask can also change it.
    var popupVisible by remember { mutableStateOf(false) }
    // Indexes into the shown fuel list, the gearbox list and the area list, in that order; every
    // write goes through clampMotorIndex.
    var pickerValue by remember { mutableStateOf(listOf(0, 0, 0)) }
    // The fuel list after the energyTypes filter; row positions here can differ from positions in
    // CarEnergyData.items.
    var provinceDataList by remember { mutableStateOf<List<CarEnergyDataItem>>(emptyList()) }
    var cityDataList by remember { mutableStateOf<List<CarGearboxDataItem>>(emptyList()) }
    var areaDataList by remember { mutableStateOf<List<CarMotorDataItem>>(emptyList()) }
    val keyboardSafeAreaBottom = customKeyboardSafeAreaBottom()
    // 面板高度（操作栏 + 滚轮）加上底部安全区
    val safeAreaBottom = 272.dp + keyboardSafeAreaBottom
    // Passes popupVisible as the blocked flag, so blocking follows the popup and not the visible
    // parameter.
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("motor"),
        blocked = popupVisible,
        reason = "选择器操作中",
    )

    // Expects an index into the full fuel data, not a row of the filtered list; an out-of-range
    // index yields an empty list.
    fun getCityListByProvince(provinceIndex: Int): List<CarGearboxDataItem> {
        return CarGearboxData.data.getOrElse(provinceIndex) { emptyList() }

    }
    // Maps a row of the shown fuel list to its position in the full data.
    fun dataIndexOfProvince(index: Int): Int {
        val item = provinceDataList.getOrNull(index) ?: return index
        return CarEnergyData.items.indexOf(item).takeIf { it >= 0 } ?: index
    }
    // Indexes the motor data by full fuel index, then by gearbox row; a miss at either level
    // yields an empty list.
    fun getAreaListByIndexes(provinceIndex: Int, cityIndex: Int): List<CarMotorDataItem> {
        return CarMotorData.data
            .getOrNull(provinceIndex)
            ?.getOrNull(cityIndex)
            ?: emptyList()
    }

    // Rebuilds all three lists and the selection from the given indexes, or from
    // pickerValueDefault when none are given. Each level is clamped to its own list before the
    // next list is looked up, so a stale default like [9, 9, 9] lands on the last valid row of
    // each level.
    fun initByDefaultValue(indexes: List<Int>? = null) {
        val defaultIndexes = normalizeDefaultIndexes(indexes ?: pickerValueDefault)
        // 燃料类型：根据能源类型过滤；为空则使用全部
        provinceDataList =if (energyTypes.isNotEmpty()) {
            CarEnergyData.items.filter { energyTypes.contains(it.label) }
        } else {
            CarEnergyData.items
        }
        val provinceIndex = clampMotorIndex(
            index = defaultIndexes[0],
            length = provinceDataList.size,
        )
        // The lower levels are keyed by the full fuel index, so the filtered row goes through
        // dataIndexOfProvince first.
        val nextCityList = getCityListByProvince(dataIndexOfProvince(provinceIndex))
        val cityIndex = clampMotorIndex(
            index = defaultIndexes[1],
            length = nextCityList.size,
        )
        val nextAreaList = getAreaListByIndexes(dataIndexOfProvince(provinceIndex), cityIndex)
        val areaIndex = clampMotorIndex(
            index = defaultIndexes[2],
            length = nextAreaList.size,
        )
        // Written only after all three indexes are clamped, so the lists and pickerValue change
        // together.
        cityDataList = nextCityList
        areaDataList = nextAreaList
        pickerValue = listOf(provinceIndex, cityIndex, areaIndex)
    }

    // Joins the non-empty labels with "-", e.g. "A-B-C", or "A-B" when the area list is empty.
    // cityCode comes from the selected area item's value and is empty when there is no such item.
    fun buildResult(): MotorResult {
        val provinceLabel = provinceDataList.getOrNull(pickerValue.getOrElse(0) { 0 })?.label.orEmpty()
        val cityLabel = cityDataList.getOrNull(pickerValue.getOrElse(1) { 0 })?.label.orEmpty()
        val areaItem = areaDataList.getOrNull(pickerValue.getOrElse(2) { 0 })
        val labelText = listOf(provinceLabel, cityLabel, areaItem?.label.orEmpty())
            .filter { it.isNotEmpty() }
            .joinToString("-")
        val valueText = areaItem?.value.orEmpty()
        return MotorResult(
            label = labelText,
            value = pickerValue,
            cityCode = valueText,
        )
    }

    // With notify the parent hears about the close even when the popup was already closed; the
    // visible=false path passes false so the parent is not told back about its own change.
    fun closePopup(notify: Boolean) {
        if (notify) {
            onVisibleChange(false)
        }
        if (!popupVisible) {
            return
        }
        popupVisible = false
    }

    // Without indexes the current selection is kept, so reopening shows the last choice.
    // onVisibleChange is never called here.
    fun openPopup(indexes: List<Int>? = null) {
        Uni.hideKeyboard()
        if (indexes != null) {
            initByDefaultValue(indexes = indexes)
        }
        if (popupVisible) {
            return
        }
        popupVisible = true
    }

    // A new fuel row reloads both lower lists and resets both to row 0, then reports the new
    // result through onChange.
    fun onProvinceChange(nextIndex: Int) {
        val safeNextIndex = clampMotorIndex(
            index = nextIndex,
            length = provinceDataList.size,
        )
        // Returning on an unchanged index stops repeated scroll reports of the same row from
        // resetting the lower levels or firing onChange.
        if (safeNextIndex == pickerValue[0]) {
            return
        }
        cityDataList = getCityListByProvince(dataIndexOfProvince(safeNextIndex))
        areaDataList = getAreaListByIndexes(dataIndexOfProvince(safeNextIndex), 0)
        pickerValue = listOf(safeNextIndex, 0, 0)
        onChange(buildResult())
    }

    // Changing the gearbox row reloads the area list for the current fuel row and resets the area
    // index to 0; the fuel index stays as it is.
    fun onCityChange(nextIndex: Int) {
        val safeNextIndex = clampMotorIndex(
            index = nextIndex,
            length = cityDataList.size,
        )
        if (safeNextIndex == pickerValue[1]) {
            return
        }
        val nextAreaIndex = 0
        areaDataList = getAreaListByIndexes(dataIndexOfProvince(pickerValue[0]), safeNextIndex)
        pickerValue = listOf(pickerValue[0], safeNextIndex, nextAreaIndex)
        onChange(buildResult())
    }

    fun onCancelClick() {
        onCancel(buildResult())
        closePopup(notify = true)
    }

    fun onConfirmClick() {
        onConfirm(buildResult())
        closePopup(notify = true)
    }

    // On first composition both this effect and the keyed one below run, so the defaults are
    // applied twice.
    LaunchedEffect(Unit) {
        initByDefaultValue()
    }

    // Reloads whenever the default indexes or the fuel filter change, overwriting any selection
    // the user made.
    LaunchedEffect(pickerValueDefault, energyTypes) {
        initByDefaultValue()
    }

    // Follows the visible parameter in both directions without calling onVisibleChange.
    LaunchedEffect(visible) {
        if (visible) {
            openPopup()
        } else {
            closePopup(notify = false)
        }
    }

    // Reassigned on every recomposition, so the controller's lambdas always call the latest local
    // functions and callbacks.
    controller.open = { indexes ->
        openPopup(indexes)
    }
    controller.close = {
        closePopup(notify = true)
    }
    // The panel height passed here is the whole sheet height plus the keyboard safe area, not just
    // the safe area.
    CustomKeyboardAvoidanceEffect(
        visible = popupVisible,
        panelHeight = safeAreaBottom,
        supportAvoidance = supportAvoidance,
    )

    MotorPopup(
        visible = popupVisible,
        showMark = showMark,
        useFullScreenWindow = useFullScreenWindow,
        onMaskClick = { closePopup(notify = true) },
    ) {
        // A wheel always gets at least one row, so an empty list shows a single blank row at index
        // 0 and does not render an empty column.
        MotorPanel(
            provinceItems = provinceDataList.map { it.label }.ifEmpty { listOf("") },
            cityItems = cityDataList.map { it.label }.ifEmpty { listOf("") },
            selectedProvinceIndex = pickerValue.getOrElse(0) { 0 },
            selectedCityIndex = pickerValue.getOrElse(1) { 0 },
            safeAreaBottom = keyboardSafeAreaBottom,
            onProvinceChange = { onProvinceChange(it) },
            onCityChange = { onCityChange(it) },
            onCancel = { onCancelClick() },
            onConfirm = { onConfirmClick() },
        )
    }
}

@Composable
private fun MotorPopup(
    visible: Boolean,
    showMark: Boolean,
    useFullScreenWindow: Boolean,
    onMaskClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // With showMark off the mask is transparent but still catches taps, because background
    // interaction is disabled.
    val maskColor = if (showMark) {
        Color.Black.copy(alpha = 0.5f)
    } else {
        Color.Transparent
    }
    CustomKeyboardOverlay(
        visible = visible,
        maskColor = maskColor,
        allowBackgroundInteraction = false,
        useFullScreenWindow = useFullScreenWindow,
        300,
        260,
        300,
        260,
        onMaskClick = onMaskClick,
        content = content,
    )
}

@Composable
private fun MotorPanel(
    provinceItems: List<String>,
    cityItems: List<String>,
    selectedProvinceIndex: Int,
    selectedCityIndex: Int,
    safeAreaBottom: Dp,
    onProvinceChange: (Int) -> Unit,
    onCityChange: (Int) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkTheme = getDisplayService().isDarkMode().collectAsState().value

    val background = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(cn.valrorio.common.R.color.color_FFFFFF)
    }
    // The bottom padding equals the keyboard safe area, which keeps the buttons and wheels above
    // it; the owner adds this same value to the panel height.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            // 拦截面板上的点击，不传递给遮罩
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
            )
            .padding(bottom = safeAreaBottom),
    ) {
        MotorActionBar(
            onCancel = onCancel,
            onConfirm = onConfirm,
        )
        // Both wheels split the width equally and share the fixed 224dp height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(MOTOR_PICKER_HEIGHT_DP.dp)
                .background(background),
        ) {
            MotorWheelColumn(
                labels = provinceItems,
                selectedIndex = selectedProvinceIndex,
                modifier = Modifier.weight(1f),
                onSelect = onProvinceChange,
            )
            MotorWheelColumn(
                labels = cityItems,
                selectedIndex = selectedCityIndex,
                modifier = Modifier.weight(1f),
                onSelect = onCityChange,
            )
        }
    }
}

@Composable
private fun MotorActionBar(
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkTheme = getDisplayService().isDarkMode().collectAsState().value
    val background = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(cn.valrorio.common.R.color.color_FFFFFF)
    }

    val border = if (isDarkTheme) {
        Color(0xFF333333)
    } else {
        colorResource(cn.valrorio.common.R.color.color_DCDCDC)
    }

    val cancel = if (isDarkTheme){
        Color(0xFFF0F0F0)
    }else{
        colorResource(cn.valrorio.common.R.color.color_000000)
    }
    val confirm = Color(0xFFC40000)

    // The border is drawn around the whole bar, and the cancel cell adds its own border, which
    // separates the two buttons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(MOTOR_PANEL_ACTION_HEIGHT_DP.dp)
            .background(background)
            .border(0.5.dp, border),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
        modifier = Modifier
            .weight(1f)
            .height(MOTOR_PANEL_ACTION_HEIGHT_DP.dp)
            .border(0.5.dp, border)
            .clickable { onCancel() },
        contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "取消",
                color = cancel,
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Center,
            )
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(MOTOR_PANEL_ACTION_HEIGHT_DP.dp)
                .clickable { onConfirm() },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "确定",
                color = confirm,
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Wheel that keeps its scroll position and the selectedIndex from its owner in step in both
 * directions. Scrolling reports the row under the centre slot through onSelect, and tapping a row
 * reports it at once and animates it into the slot. An external index change scrolls the list to
 * match. suppressScrollCallback keeps programmatic scrolls from being reported back as user
 * choices.
 */
@Composable
private fun MotorWheelColumn(
    labels: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamped so an empty or shrunk list never indexes out of range; e.g. index 5 with 3 labels
    // becomes 2, and with no labels it becomes 0.
    val safeSelectedIndex = selectedIndex.coerceIn(0, (labels.lastIndex).coerceAtLeast(0))
    // The initial index is only used the first time this state is remembered; later changes arrive
    // through the sync effect below.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = safeSelectedIndex,
        initialFirstVisibleItemScrollOffset = 0,
    )
    // Lets the long-running scroll collector compare against, and call, the latest index and
    // callback without restarting.
    val currentSelectedIndex = rememberUpdatedState(safeSelectedIndex)
    val currentOnSelect = rememberUpdatedState(onSelect)
    val snapFlingBehavior = rememberSnapFlingBehavior(
        lazyListState = listState,
        snapPosition = SnapPosition.Center,
    )
    // Half a row in pixels, e.g. 16px at density 1, the scroll offset past which the next row
    // counts as centred.
    val halfItemHeightPx = with(LocalDensity.current) { (MOTOR_PICKER_ITEM_HEIGHT_DP.dp / 2).roundToPx() }
    // Set by a row tap; the effect keyed on it animates that row into the centre slot.
    var pendingScrollIndex by remember { mutableStateOf<Int?>(null) }
    // True while this wheel scrolls itself, so the collector ignores the positions it passes
    // through.
    var suppressScrollCallback by remember { mutableStateOf(false) }
    val isDarkTheme = getDisplayService().isDarkMode().collectAsState().value

    val background = if (isDarkTheme) {
        Color(0xFF272727)
    } else {
        colorResource(cn.valrorio.common.R.color.color_FFFFFF)
    }
    val selectedTextColor = if (isDarkTheme) {
        Color(0xFFF0F0F0)
    } else {
        colorResource(cn.valrorio.common.R.color.color_333333)
    }
    val textColor = if (isDarkTheme) {
        Color(0xFF8B8B8B)
    } else {
        colorResource(cn.valrorio.common.R.color.color_8B8B8B)
    }


    // Runs when the labels or the external index change, e.g. after the city wheel is reset to row
    // 0 by a fuel change. It returns early if the centred row already matches or the user is
    // dragging or flinging, so a jump never fights a live gesture.
    LaunchedEffect(labels, safeSelectedIndex) {
        if (labels.isEmpty()) {
            return@LaunchedEffect
        }
        // The centred row is measured from the layout, not from pickerValue, because a settled
        // scroll may not match the index yet.
        val centerIndex = findMotorCenterItemIndex(listState.layoutInfo)
            .coerceIn(0, labels.lastIndex)
        if (centerIndex == safeSelectedIndex) {
            return@LaunchedEffect
        }
        if (listState.isScrollInProgress) {
            return@LaunchedEffect
        }
        // Suppression brackets the jump so the collector does not report the new position as a
        // selection.
        suppressScrollCallback = true
        listState.scrollToItem(index = safeSelectedIndex)
        suppressScrollCallback = false
    }

    // A new tap changes the key, which cancels the running animation and starts a new one for the
    // new row.
    LaunchedEffect(pendingScrollIndex) {
        val targetIndex = pendingScrollIndex ?: return@LaunchedEffect
        if (labels.isNotEmpty()) {
            suppressScrollCallback = true
            try {
                listState.animateScrollToItem(index = targetIndex.coerceIn(0, labels.lastIndex))
            } finally {
                // Only the coroutine whose target is still pending clears the flag; a cancelled
                // older run leaves it to the newer one.
                if (pendingScrollIndex == targetIndex) {
                    suppressScrollCallback = false
                    pendingScrollIndex = null
                }
            }
        }
        // Also reached when the list is empty, so a tap never stays pending.
        pendingScrollIndex = null
    }

    // Turns scrolling into selection: because of the 96dp padding, the first visible row sits in
    // the centre slot when its offset is 0. distinctUntilChanged and the comparison with the
    // current index keep a settled wheel from reporting the same row again.
    LaunchedEffect(listState, labels.size, halfItemHeightPx) {
        snapshotFlow {
            // The row nearest the top counts as selected once it has scrolled at least half of the
            // 32dp row height, converted to pixels, out of view.
            listState.firstVisibleItemIndex + if (listState.firstVisibleItemScrollOffset >= halfItemHeightPx) {
                1
            } else {
                0
            }
        }
            .map { targetIndex -> targetIndex.coerceIn(0, labels.lastIndex.coerceAtLeast(0)) }
            .distinctUntilChanged()
            .collect { targetIndex ->
                if (suppressScrollCallback) {
                    return@collect
                }
                // Drops the clamped index 0 that an empty label list produces.
                if (targetIndex !in labels.indices) {
                    return@collect
                }
                if (targetIndex != currentSelectedIndex.value) {
                    currentOnSelect.value(targetIndex)
                }
            }
    }

    Box(
        modifier = modifier
            .height(MOTOR_PICKER_HEIGHT_DP.dp)
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn before the list so the divider lines sit under the rows.
        MotorSelectionOverlay(isDarkTheme = isDarkTheme)
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = MOTOR_PICKER_CONTENT_PADDING_DP.dp),
            flingBehavior = snapFlingBehavior,
        ) {
            // Row scale, alpha and rotation are set in the graphics layer from layoutInfo as the
            // list scrolls. With a 32px row centred 40px below the slot, offset is 0.5, so scale
            // is 0.93, alpha is 0.71 and rotationX is 19 degrees.
            itemsIndexed(labels) { itemIndex, label ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(MOTOR_PICKER_ITEM_HEIGHT_DP.dp)
                        .graphicsLayer {
                            // 离中心越远，缩小、变淡并绕 X 轴翻转
                            val offset = motorWheelOffset(listState.layoutInfo, itemIndex)
                            val distance = abs(offset)
                            val scale = 1f - (1f - MOTOR_PICKER_MIN_SCALE) * distance
                            scaleX = scale
                            scaleY = scale
                            alpha = 1f - (1f - MOTOR_PICKER_MIN_ALPHA) * distance
                            rotationX = offset * MOTOR_PICKER_MAX_ROTATION_X
                        }
                        .clickable {
                            // Reports the tap at once, before the animation finishes; the owner's
                            // clamped index then comes back as selectedIndex.
                            pendingScrollIndex = itemIndex
                            onSelect(itemIndex)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The highlight follows the owner's selected index, not the scroll position,
                    // so during a drag it stays on the last reported row.
                    Text(
                        text = label,
                        color = if (itemIndex == safeSelectedIndex) selectedTextColor else textColor,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// 选中行上下两条分隔线
@Composable
private fun BoxScope.MotorSelectionOverlay(
    isDarkTheme: Boolean,
) {
    val color = if (isDarkTheme) {
        Color(0xFF333333)
    } else {
        colorResource(cn.valrorio.common.R.color.color_F0F0F0)
    }

    // A 32dp band centred in the 224dp wheel, which is the slot that the 96dp padding leaves for
    // the selected row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(MOTOR_PICKER_ITEM_HEIGHT_DP.dp)
            .align(Alignment.Center),
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(color)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(color)
        )
    }
}

/**
 * Null takes the fallback and anything at or below zero becomes 0, e.g. -3 gives 0 and 5 stays 5;
 * there is no upper bound, because the caller clamps later.
 */
private fun normalizeMotorIndex(value: Int?, fallback: Int): Int {
    val safeValue = value ?: fallback
    return if (safeValue <= 0) {
        0
    } else {
        safeValue
    }
}

/**
 * Fewer than three entries are replaced by all zeros and anything after the third is ignored, e.g.
 * [2, 1] gives [0, 0, 0] and [2, -1, 4, 9] gives [2, 0, 4].
 */
private fun normalizeDefaultIndexes(pickerValueDefault: List<Int>?): List<Int> {
    val fallbackIndexes = listOf(0, 0, 0)
    val rawIndexes = if (pickerValueDefault == null || pickerValueDefault.size < 3) {
        fallbackIndexes
    } else {
        pickerValueDefault
    }
    return listOf(
        normalizeMotorIndex(value = rawIndexes[0], fallback = 0),
        normalizeMotorIndex(value = rawIndexes[1], fallback = 0),
        normalizeMotorIndex(value = rawIndexes[2], fallback = 0),
    )
}

/**
 * Empty lists map to 0; otherwise the index is clamped, e.g. 7 with length 5 gives 4 and -2 gives
 * 0.
 */
private fun clampMotorIndex(index: Int, length: Int): Int {
    if (length <= 0) {
        return 0
    }
    return index.coerceIn(0, length - 1)
}

/**
 * 计算滚轮项目中心相对视口中心线的归一化偏移。
 *
 * @param layoutInfo 当前滚轮布局信息
 * @param itemIndex 当前滚轮项目下标
 * @return 位于中心时为 0，向上下两端趋近 -1 / 1；项目不可见时返回 1
 */
internal fun motorWheelOffset(layoutInfo: LazyListLayoutInfo, itemIndex: Int): Float {
    val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == itemIndex }
        ?: return 1f
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2f
    val itemCenter = itemInfo.offset + itemInfo.size / 2f
    // The zero-size fallback only guards the divisor; itemCenter above still uses the measured
    // size.
    val itemHeight = if (itemInfo.size > 0) itemInfo.size else MOTOR_PICKER_ITEM_HEIGHT_PX_FALLBACK
    val distance = itemCenter - viewportCenter
    // Dividing by 2.5 row heights means a row's centre must be 2.5 rows away from the slot before
    // the offset saturates at plus or minus 1.
    return (distance / (itemHeight * 2.5f)).coerceIn(-1f, 1f)
}

/**
 * Picks the visible row whose integer centre is nearest the viewport's integer centre; on a tie
 * the row listed first in visibleItemsInfo wins.
 */
private fun findMotorCenterItemIndex(layoutInfo: LazyListLayoutInfo): Int {
    val viewportCenter = (layoutInfo.viewportStartOffset + layoutInfo.viewportEndOffset) / 2
    val items = layoutInfo.visibleItemsInfo
    val closestItem = items.minByOrNull { abs(it.offset + it.size / 2 - viewportCenter) }
    if (closestItem != null) {
        return closestItem.index
    }
    // Reached only when no row is visible, so firstItem is null here and the result is 0.
    val firstItem = items.firstOrNull()
    return (firstItem?.index ?: 0) +
            if (abs(firstItem?.offset ?: 0) >= MOTOR_PICKER_ITEM_HEIGHT_PX_FALLBACK / 2) 1 else 0
}
