package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R

/**
 * Stateless: every value arrives as a parameter and every change leaves through a callback, so the
 * caller owns all field state.
 */
@Composable
private fun TruckSystemContent(
    modifier: Modifier,
    isManualType: Boolean,
    disabled: Boolean,
    isSellCar: Boolean,
    carSystem: String,
    showSubInfo: Boolean,
    isVanOrPickup: Boolean,
    horsepower: String,
    truckActuator: String,
    truckType: String,
    carMotor: String,
    carGearbox: String,
    onToggleManual: () -> Unit,
    onCarSystemClick: () -> Unit,
    onCarSystemInput: (String) -> Unit,
    onManualInputFocusChange: (Boolean) -> Unit,
    onHorsepowerInput: (String) -> Unit,
    onTruckActuatorClick: () -> Unit,
    onTruckTypeClick: () -> Unit,
    onCarMotorClick: () -> Unit,
    onCarGearboxClick: () -> Unit,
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
            TruckSystemBrandRow(
                isManualType = isManualType,
                disabled = disabled,
                isSellCar = isSellCar,
                carSystem = carSystem,
                onToggleManual = onToggleManual,
                onCarSystemClick = onCarSystemClick,
                onCarSystemInput = onCarSystemInput,
                onManualInputFocusChange = onManualInputFocusChange
            )

            // Drawn whether or not showSubInfo is set, so the brand row keeps its divider even
            // when no sub row follows.
            TruckSystemDivider(15, 15)
        }


        // Vans and pickups pick motor/gearbox; other trucks enter horsepower and pick the drive
        if (showSubInfo) {
            // When showSubInfo is false, the sub-info values and their callbacks are ignored. The
            // title checks the same isVanOrPickup flag as the slot below, so heading and fields
            // always switch together.
            TruckSystemSubRow(
                title = if (isVanOrPickup) "发动机/变速箱" else "马力/驱动/车型"
            ) {
                if (isVanOrPickup) {
                    // Both branches receive truckType and onTruckTypeClick, so truck type stays
                    // selectable for every kind of truck.
                    VanOrPickupSubInfoSlot(
                        scope = this,
                        carMotor = carMotor,
                        carGearbox = carGearbox,
                        truckType = truckType,
                        onCarMotorClick = onCarMotorClick,
                        onCarGearboxClick = onCarGearboxClick,
                        onTruckTypeClick = onTruckTypeClick
                    )
                } else {
                    TruckSubInfoSlot(
                        scope = this,
                        horsepower = horsepower,
                        truckActuator = truckActuator,
                        truckType = truckType,
                        onHorsepowerInput = onHorsepowerInput,
                        onTruckActuatorClick = onTruckActuatorClick,
                        onTruckTypeClick = onTruckTypeClick
                    )
                }
            }
        }
    }
}
