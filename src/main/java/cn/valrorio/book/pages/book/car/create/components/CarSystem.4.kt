package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.components.SelectThirdResult

private fun applyDriveMode(
    service: BillService,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    selectedLabel: String
) {
    // Surrounding whitespace is stripped before the blank check, so a label of only spaces counts
    // as empty and the stored value never carries padding.
    val driveText = selectedLabel.trim()
    // A blank selection is ignored. The previous drive mode stays in both the field and the bill,
    // and no refresh is requested.
    if (driveText.isBlank()) {
        return
    }
    // The displayed text and the bill's drive mode get the same trimmed value. The refresh is
    // requested only after both are updated.
    driveModeText.value = driveText
    service.bill.driveMode = driveText
    markRefresh(refreshToken, refreshCarsInfo)
}

// Switches the car info type between the accurate and the manual entry mode.
private fun selectCarInfoType(
    isAccurate: Boolean,
    service: BillService,
    isManualEntry: Boolean,
    carInfoState: State<String>,
    carSystemText: MutableState<String>,
    motorText: MutableState<String>,
    gearboxText: MutableState<String>,
    energyTypeText: MutableState<String>,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>
) {
    // The mode reaches updateCarInfoType as a label string, "精准" for accurate and "手动" for manual,
    // not as a boolean.
    updateCarInfoType(
        service, isManualEntry, carInfoState, carSystemText, motorText, gearboxText,
        energyTypeText, driveModeText, refreshToken, refreshCarsInfo,
        if (isAccurate) "精准" else "手动"
    )
}

private fun onEnergyTypeSelected(
    service: BillService,
    energyTypeText: MutableState<String>,
    motorText: MutableState<String>,
    gearboxText: MutableState<String>,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    result: SelectSingleResult
) {
    // Only the selected label is forwarded, and every other field of the result is ignored.
    applyEnergyType(
        service, energyTypeText, motorText, gearboxText, driveModeText,
        refreshToken, refreshCarsInfo, result.label
    )
}

private fun onDriveModeSelected(
    service: BillService,
    driveModeText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    result: SelectSingleResult
) {
    applyDriveMode(service, driveModeText, refreshToken, refreshCarsInfo, result.label)
}

private fun onMotorLabelSelected(
    service: BillService,
    labelText: MutableState<String>,
    motorText: MutableState<String>,
    gearboxText: MutableState<String>,
    engineText: MutableState<String>,
    refreshToken: MutableIntState,
    refreshCarsInfo: State<() -> Unit>,
    result: SelectThirdResult
) {
    applyMotorLabelSelection(
        service, labelText, motorText, gearboxText, engineText,
        refreshToken, refreshCarsInfo, result.label
    )
}

@Composable
private fun CarSystemContent(
    modifier: Modifier,
    showManualToggleRow: Boolean,
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    motorText: String,
    gearboxText: String,
    energyType: String,
    driveModeText: String,
    hasSystemInfo: Boolean,
    isElectric: Boolean,
    showMainDivider: Boolean,
    onToggleManual: () -> Unit,
    onCarSystemClick: () -> Unit,
    onCarSystemInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
    onMotorClick: () -> Unit,
    onGearboxClick: () -> Unit,
    onEnergyTypeClick: () -> Unit,
    onDriveModeClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.background(colorResource(id = R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CarSystemBrandRow(
                isManualType,
                disabled,
                isSellCar,
                carSystem,
                showManualToggleRow,
                onToggleManual,
                onCarSystemClick,
                onCarSystemInput,
                onManualInputFocusChange
            )
            if (showMainDivider) {
                CarSystemDivider(15, 15, R.color.color_F0F0F0)
            }
        }

        // The two sub rows never show together. With system info, electric cars get energy type
        // and drive mode and all others get motor and gearbox. Without system info, neither row
        // appears.
        if (hasSystemInfo && !isElectric) {
            CarSystemSubRow("发动机/变速箱") {
                // The fourth argument is true only while the motor text still equals the "请选择"
                // placeholder.
                MotorGearboxSlot(
                    motorText,
                    gearboxText,
                    isManualType,
                    motorText == "请选择",
                    onMotorClick,
                    onGearboxClick
                )
            }
        }
        if (hasSystemInfo && isElectric) {
            CarSystemSubRow("能源类型/驱动方式") {
                EnergyDriveSlot(
                    energyType,
                    driveModeText,
                    isManualType,
                    onEnergyTypeClick,
                    onDriveModeClick
                )
            }
        }
    }
}
