package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.SelectCarMotorCooldownController
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleOptionInputItem
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData

@Composable
internal fun MotorSystem(
    service: BillService,
    selectCarBrandController: SelectCarBrandController,
    modifier: Modifier,
    detailFontPx: Float,
    subFontPx: Float
) {
    // Each field starts empty. carSystemValue and the other readers below take both the service
    // and this state, so the shown value does not come from local state alone.
    val carSystemState = remember { mutableStateOf("") }
    val motorPailiangState = remember { mutableStateOf("") }
    val motorValueState = remember { mutableStateOf("") }
    val carGearboxState = remember { mutableStateOf("") }
    val motorCooldownState = remember { mutableStateOf("") }
    val refreshCounter = remember { mutableIntStateOf(0) }
    // Holds the increment lambda in state so the helper functions below always invoke the current
    // one.
    val refreshCallback = rememberUpdatedState {
        refreshCounter.intValue += 1
    }
    // Remembered so the picker controllers, and anything they hold open, survive recomposition.
    val selectSingleController = remember { SelectSingleController() }
    val cooldownController = remember { SelectCarMotorCooldownController() }

    // Returns true when disabled so callers return before opening anything. It also bumps the
    // refresh counter so the denied tap still triggers a refresh.
    fun denyIfDisabled(disabled: Boolean): Boolean {
        if (!disabled) {
            return false
        }
        refreshCallback.value.invoke()
        return true
    }

    fun markRefresh() {
        refreshCounter.intValue += 1
    }

    fun openMotorGearboxPicker(
        controller: SelectSingleController,
        disabled: Boolean
    ) {
        if (denyIfDisabled(disabled)) {
            return
        }
        // The current gearbox is passed as the preselected value, and the options are rebuilt from
        // BillData.motorGearbox on every open.
        controller.open(
            SelectSingleOpenParams(
                value = carGearboxState.value,
                title = "变速箱",
                options = BillData.motorGearbox.map { option ->
                    SelectSingleOptionInputItem(
                        label = option.label,
                        value = option.value
                    )
                }
            )
        )
    }

    fun applyMotorGearbox(
        result: SelectSingleResult
    ) {
        // The trimmed label, not the option value, is stored. A blank result returns early, so an
        // existing gearbox is never cleared from here.
        val value = result.label.trim()
        if (value.isBlank()) {
            return
        }
        // The local state, the bill field and the refresh counter are updated in that order, so
        // the bill already holds the new gearbox when the refresh fires.
        carGearboxState.value = value
        service.bill.carGearbox = value
        markRefresh()
    }

    val carInfoType = service.bill.carInfoType
    val disabled = isViewOrNoEdit(service)
    // True whenever carInfoType differs from MANUAL_CAR_INFO_TYPE; the toggle below passes "精准"
    // when this is true and "手动" otherwise.
    val isManualType = carInfoType != MANUAL_CAR_INFO_TYPE
    val carSystem = carSystemValue(service, carSystemState)
    val motorPailiang = motorPailiangValue(service, motorPailiangState)
    val motorValue = motorValueValue(service, motorValueState)
    // Unlike the fields above, the gearbox is read only from local state, which applyMotorGearbox
    // keeps in step with the bill.
    val carGearbox = carGearboxState.value
    val isSellCar = service.bill.carInfoType == SELL_CAR_INFO_TYPE
    // && binds tighter than ||, so the rows show for a sell-car bill with isManualType true, or as
    // soon as either engine displacement or gearbox holds text. isSellCar derives from
    // carInfoType, which is already a key.
    val showEngineRows = remember(carInfoType, isManualType, motorPailiang, carGearbox) {
        isSellCar && isManualType || motorPailiang.isNotBlank() || carGearbox.isNotBlank()
    }
    SelectCarBrandInlinePanelHost(service = service, controller = selectCarBrandController)
    MotorSystemContent(
        modifier = modifier,
        isManualType = isManualType,
        disabled = disabled,
        isSellCar = isSellCar,
        carSystem = carSystem,
        motorPailiang = motorPailiang,
        motorValue = motorValue,
        carGearbox = carGearbox,
        showEngineRows = showEngineRows,
        onToggleManual = {
            updateCarInfoType(
                service = service,
                disabled = disabled,
                carSystemState = carSystemState,
                motorPailiangState = motorPailiangState,
                motorValueState = motorValueState,
                carGearboxState = carGearboxState,
                motorCooldownState = motorCooldownState,
                refreshCounter = refreshCounter,
                refreshCallback = refreshCallback,
                carInfoType = if (isManualType) "精准" else "手动"
            )
        },
        onCarSystemClick = { openCarSystemSelector(selectCarBrandController, disabled) },
        onCarSystemInput = { value -> updateManualCarSystemFromInput(service, carSystemState, refreshCallback, value) },
        onManualInputFocusChange = { focused -> updateCarSystemManualFocus(selectCarBrandController, focused) },
        onMotorPailiangClick = { openMotorPailiangPicker(selectCarBrandController, disabled) },
        onMotorCooldownClick = { openMotorCooldownPicker(service, motorCooldownState, disabled) },
        onMotorGearboxClick = {
            openMotorGearboxPicker(
                controller = selectSingleController,
                disabled = disabled
            )
        }
    )
    SelectCarMotorCooldownInlinePanelHost(
        service = service,
        controller = cooldownController,
        onConfirm = { result ->
            applyMotorCooldown(
                service = service,
                motorPailiangState = motorPailiangState,
                motorValueState = motorValueState,
                motorCooldownState = motorCooldownState,
                refreshCounter = refreshCounter,
                refreshCallback = refreshCallback,
                result = result
            )
        }
    )
    SelectSingleInlinePanel(
        controller = selectSingleController,
        onSelect = { result ->
            applyMotorGearbox(
                result = result
            )
        }
    )
}

@Composable
private fun MotorSystemContent(
    modifier: Modifier,
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    motorPailiang: String,
    motorValue: String,
    carGearbox: String,
    showEngineRows: Boolean,
    onToggleManual: () -> Unit,
    onCarSystemClick: () -> Unit,
    onCarSystemInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
    onMotorPailiangClick: () -> Unit,
    onMotorCooldownClick: () -> Unit,
    onMotorGearboxClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Column(
            modifier = Modifier.background(colorResource(R.color.color_FFFFFF))
        ) {
            MotorSystemBrandRow(
                isManualType = isManualType,
                disabled = disabled,
                isSellCar = isSellCar,
                carSystem = carSystem,
                onToggleManual = onToggleManual,
                onCarSystemClick = onCarSystemClick,
                onCarSystemInput = onCarSystemInput,
                onManualInputFocusChange = onManualInputFocusChange
            )
            MotorSystemDivider(
                thickness = 15,
                margin = 15,
                color = R.color.color_F0F0F0
            )
        }
        // Both the engine row and the gearbox row depend on the same flag, so they always appear
        // or disappear together.
        if (showEngineRows) {
            MotorSystemSubRow(
                title = "发动机",
                content = {
                    MotorEngineSlot(
                    scope = this,
                    motorPailiang = motorPailiang,
                    motorValue = motorValue,
                    onMotorPailiangClick = onMotorPailiangClick,
                    onMotorCooldownClick = onMotorCooldownClick
                )
                }
            )
            MotorSystemSubRow(
                title = "变速箱",
                highlighted = true,
                badge = 13,
                onClick = onMotorGearboxClick,
                content = {
                    MotorGearboxSlot(
                    scope = this,
                    carGearbox = carGearbox,
                    onMotorGearboxClick = onMotorGearboxClick
                )
                }
            )
        }
    }
}
