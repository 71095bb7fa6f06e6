package cn.valrorio.discover.pages.discover.market.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerBothDateTypeConfig
import cn.valrorio.common.components.DatePickerBoth
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.services.getLocationService
import cn.valrorio.discover.R

// 上牌日期选项
private val LicenceDateTypeConfig = listOf(
    DatePickerBothDateTypeConfig(title = "上牌日期", dateTypeList = SelectDateTypeList),
)

/**
 * 发布求购 - 页面主体
 */
@Composable
private fun PublishScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val density = LocalDensity.current
    // 导航栏高度不可用时，底部至少留 10dp
    val safeBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
        .let { if (it > 0.dp) it else 10.dp }
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // The draft is restored only once per screen instance. Later recompositions keep the edited
    // state.
    val clueState = remember { mutableStateOf(PublishDraftCache.restore()) }
    val clue by clueState
    var autoLocatedPlate by remember { mutableStateOf("") }
    val carAgeController = remember { SelectSingleController() }
    val daysController = remember { SelectSingleController() }
    val showDatePickerState = remember { mutableStateOf(false) }
    val showDatePicker by showDatePickerState

    // Listeners are registered once in DisposableEffect(Unit), so they call these holders to
    // always reach the lambdas from the latest composition instead of those captured on first run.
    val latestApplyBrandPayload by rememberUpdatedState { payload: Any? -> applyBrandPayload(clueState, payload) }
    val latestApplyOutsideColorPayload by rememberUpdatedState { payload: Any? -> applyOutsideColorPayload(clueState, payload) }
    val latestApplyLicensePlatePayload by rememberUpdatedState { payload: Any? -> applyLicensePlatePayload(clueState, payload) }

    // 若草稿中未带预上牌城市，再尝试通过定位获取
    LaunchedEffect(Unit) {
        if (clue.licensePlate.isNotBlank()) return@LaunchedEffect
        // A failed location lookup is ignored. The plate stays blank and the user picks one
        // manually.
        try {
            val location = getLocationService().getCurrentLocation()
            // Checked again after the suspending location call because a plate picked while it was
            // pending must not be overwritten.
            if (clue.licensePlate.isBlank()) {
                val parts = listOf(location.province.trim(), location.city.trim())
                    .filter { it.isNotBlank() }
                // For example, "广东" and "深圳" give "广东-深圳", while "北京" and "北京" give "北京". Blank
                // parts are dropped first.
                val plate = when {
                    parts.isEmpty() -> ""
                    parts.size == 1 -> parts[0]
                    parts[0] == parts[1] -> parts[0]
                    else -> parts.joinToString("-")
                }
                if (plate.isNotBlank()) {
                    // Remembered so the dirty check treats an auto-filled plate as unchanged, not
                    // as user input.
                    autoLocatedPlate = plate
                    // clue is read through the state delegate here, so the copy starts from the
                    // current value after the suspension.
                    updateClue(clueState, clue.copy(licensePlate = plate))
                }
            }
        } catch (_: Exception) {
        }
    }

    // 注册回调，监听品牌/颜色/车牌选择返回事件
    DisposableEffect(Unit) {
        val unregisterBrand = PlatformBridge.addEventListener("select-brand-confirmAction") { payload ->
            latestApplyBrandPayload(payload)
            false
        }
        val unregisterColor = PlatformBridge.addEventListener("select-color-confirmAction") { payload ->
            latestApplyOutsideColorPayload(payload)
            false
        }
        val unregisterLicense = PlatformBridge.addEventListener("select-licenseplate-confirmAction") { payload ->
            latestApplyLicensePlatePayload(payload)
            false
        }
        // All three listeners are removed when the screen leaves composition, so a closed page no
        // longer receives selection events.
        onDispose {
            unregisterBrand()
            unregisterColor()
            unregisterLicense()
        }
    }

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top
    ) {
        // Blank car age is normalised to "不限" so that empty and "不限" both count as untouched.
        // Other fields are compared with PublishClueState's defaults, and the plate with the
        // auto-located value.
        val showDirtyDot = clue.copy(carAge = clue.carAge.ifBlank { "不限" }) != PublishClueState(
            carAge = "不限",
            licensePlate = autoLocatedPlate
        )
        NavBar(
            title = "发布求购",
            backgroundColor = colorResource(id = R.color.color_FFFFFF),
            textColor = colorResource(id = R.color.color_333333),
            iconColor = colorResource(id = R.color.color_333333),
            onBackClick = {
                closePage(onBack)
            },
            autoClose = showDirtyDot,
            onRightClick = {
                onPublish(clueState, scope, onBack)
            }
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(colorResource(id = R.color.color_F0F0F0))
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top
        ) {
            BrandSection(
                selectedCount = clue.brand,
                onOpenBrandPage = { openBrandPage(onNavigate, clueState) },
                onRemoveBrand = { index -> removeBrand(clueState, index) },
                onClearBrand = { clearBrand(clueState) }
            )

            DividerLine()
            SelectRow(
                title = "求购车龄",
                value = clue.carAge.ifBlank { "不限" },
                icon = "\ueab5",
                onClick = { openCarAgePicker(carAgeController, clueState) }
            )
            // The date range row appears only for this exact car-age option.
            if (clue.carAge == "自定义上牌日期") {
                DividerLine()
                DateRangeRow(
                    startDate = clue.startDate,
                    endDate = clue.endDate,
                    onClick = { openDateDialog(showDatePickerState) }
                )
            }
            DividerLine()
            SelectRow(
                title = "外观颜色",
                value = clue.outsideColor.joinToString("  ").takeIf { clue.outsideColor.isNotEmpty() } ?: "不限",
                icon = "\ueac3",
                onClick = { openOutsideColorPage(onNavigate, clueState) }
            )
            DividerLine()
            BuyTypeRow(
                buyType = clue.buyType,
                onChange = { changeBuyType(clueState, it) }
            )
            DividerLine()
            SelectRow(
                title = "预上牌城市",
                value = clue.licensePlate.ifBlank { "未选择" },
                icon = "\ueab5",
                onClick = { openLicensePlatePage(onNavigate) }
            )
            DividerLine()
            SelectRow(
                title = "求购期限",
                value = "${clue.days}天",
                icon = "\ueab5",
                onClick = { openDaysPicker(daysController, clueState) }
            )
            RemarksEditor(
                remarks = clue.remarks,
                onChange = { changeRemarks(clueState, it) }
            )

            Spacer(Modifier.height(100.dp))
        }

        BottomPublishBar(
            safeBottom = safeBottom,
            onPublish = { onPublish(clueState, scope, onBack) }
        )
    }

    // These dialogs sit outside the Column and are opened through their controllers, not by
    // composition flags.
    SelectSingle(
        selectController = carAgeController,
        onResult = { confirmCarAge(clueState, it) }
    )
    SelectSingle(
        selectController = daysController,
        onResult = { confirmDays(clueState, it) }
    )
    // The picker is composed only while the flag is true, so each opening starts from the current
    // start and end dates.
    if (showDatePicker) DatePickerBoth(
        list = LicenceDateTypeConfig,
        title = "上牌日期",
        startDate = clue.startDate,
        endDate = clue.endDate,
        isSingle = false,
        onConfirm = { confirmLicenceDate(clueState, it) },
        onDismiss = { closeDatePicker(showDatePickerState) }
    )
}
