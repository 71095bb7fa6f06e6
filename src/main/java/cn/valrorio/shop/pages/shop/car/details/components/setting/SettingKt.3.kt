package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.shop.pages.shop.car.details.components.agency.Agency
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike the string setters below, this falls back to "showZdj" only when "value" is missing or
 * null. A non-map payload reads as an empty map, so both keys are then missing.
 */
private fun setShowZdj(state: MutableState<SettingBill>, payload: Any?) {
    val map = payload.asMap().orEmpty()
    updateBill(state) {
        it.copy(
            showZdj = (map["value"] ?: map["showZdj"]).asBoolean(),
        )
    }
}

/**
 * A blank "value" counts as absent, so "showDownPayment" is used instead.
 */
private fun setDownPaymentValue(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            showDownPayment = payload.asMapValue("value")?.takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("showDownPayment"),
        )
    }
}

private fun setMaintenanceUrl(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            // Falls back from "value" to "maintenanceUrl", then to "maintenance".
            maintenance = (payload.asMapValue("value").takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("maintenanceUrl")).takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("maintenance"),
        )
    }
}

private fun setClaimSettlement(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            claimSettlement = payload.asMapValue(
                "value"
            )?.takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("claimSettlement"),
        )
    }
}

private fun setBatteryReport(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        it.copy(
            batteryReport = payload.asMapValue("value")?.takeIf { value -> value.isNotBlank() }
                ?: payload.asMapValue("batteryReport"),
        )
    }
}

/**
 * The fallback key is the lowercase "mileagerecord", the same spelling as the bill field.
 */
private fun setMileageRecord(state: MutableState<SettingBill>, payload: Any?) {
    updateBill(state) {
        val value = payload.asMapValue("value")?.takeIf { it.isNotBlank() }
            ?: payload.asMapValue("mileagerecord")
        it.copy(mileagerecord = value)
    }
}

/**
 * Identical to the secondary handler except for the trailing false flag passed to
 * handlePriceTypeResult.
 */
private fun onPriceTypePrimaryResult(
    scope: CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    payload: Any?,
) {
    handlePriceTypeResult(scope, shop, state, payload, false)
}

private fun onPriceTypeSecondaryResult(
    scope: CoroutineScope,
    shop: SettingShop,
    state: MutableState<SettingBill>,
    payload: Any?,
) {
    handlePriceTypeResult(scope, shop, state, payload, true)
}

/**
 * Adds the rows in this fixed order: agency, the mode-specific rows, the optional footer, then the
 * bottom spacer. Compact mode adds only the agency row, the compact price row and the footer rows.
 */
private fun SettingLazyColumn(
    isCompact: Boolean,
    showPrimaryMaintain: Boolean,
    showSecondaryMaintain: Boolean,
    hasMaintenance: Boolean,
    car: SettingCar,
    shop: SettingShop,
    submit: (Any?, Any?) -> Unit,
    state: MutableState<SettingBill>,
    isSelected: Boolean,
    scope: CoroutineScope,
    yearField: String,
    attachPath: String,
    keyboardController: KeyboardCustomController,
    selectController: SelectSingleController,
    uploadGroup: String,
    uploadListState: LazyListState,
    uploadImages: SnapshotStateList<Any?>,
    canEdit: Boolean,
    onSave: () -> Unit,
    content: LazyListScope,
) {
    content.item {
        Agency(
            state.value.toAgencyBill(),
            car.toAgencyCar(),
            shop.toAgencyShop(),
            isCompact,
            submit,
            modifier = Modifier.fillMaxWidth()
        )
    }
    if (!isCompact) {
        content.item {
            SettingCard {
                CardContent(
                    showSecondaryMaintain = showSecondaryMaintain,
                    isSelected = isSelected,
                    state = state,
                    showPrimaryMaintain = showPrimaryMaintain,
                    scope = scope,
                    shop = shop,
                    yearField = yearField,
                    attachPath = attachPath,
                    submit = submit,
                    car = car,
                    keyboardController = keyboardController,
                    selectController = selectController
                )
            }
        }
        // When both maintain sections are shown, the maintenance row replaces the staff row. The
        // two are never both added.
        if (showPrimaryMaintain && showSecondaryMaintain) {
            content.item {
                MaintenanceItem(
                    scope = scope,
                    state = state,
                    uploadGroup = uploadGroup,
                    uploadListState = uploadListState,
                    submit = submit,
                    uploadImages = uploadImages
                )
            }
        } else if (state.value.showStaffMaintain2 || state.value.showStaffMaintain || state.value.showStaffMileagerecord || (state.value.showStaffBattery && state.value.isXny())) {
            content.item {
                StaffItem(
                    uploadGroup = uploadGroup,
                    uploadListState = uploadListState,
                    submit = submit,
                    state = state
                )
            }
        }
        content.item {
            PriceItem(
                state = state,
                submit = submit,
                shop = shop
            )
        }
        content.item {
            BatteryItem(
                state = state
            )
        }
    } else {
        content.item {
            PriceItemCompact(
                state = state,
                submit = submit,
                shop = shop
            )
        }
    }
    // Without maintenance there is no footer. Upload follows canEdit, and the submit action
    // appears only in compact mode.
    if (hasMaintenance) {
        content.item {
            FooterItem(
                hasUploadFlow = canEdit,
                showSubmitAction = isCompact,
                shop = shop,
                scope = scope,
                state = state,
                onSave = onSave
            )
        }
    }
    // Always added last, giving 24dp of space below the final row in both modes.
    content.item { Spacer(modifier = Modifier.height(24.dp)) }
}
