/*
 * Renders one row of a lazy list by passing the item at index, the bill type and the current
 * insurance texts to ProcedureItemCell, along with its callbacks. Each callback object is
 * remembered, so recomposition reuses it until one of its listed keys changes. The callbacks share
 * state holders that the caller owns: the item list and the two insurance picker flags.
 */
package cn.valrorio.book.pages.book.car.procedure

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cn.valrorio.common.components.DatePickerController

@Composable
private fun LazyItemScope.ProcedureItemContent(
    index: Int,
    items: List<ProcedureMatItem>,
    routeState: ProcedureRouteState,
    editEnabled: Boolean,
    canEdit: Boolean,
    itemsState: MutableState<List<ProcedureMatItem>>,
    guaranteePickerController: DatePickerController,
    compulsoryInsuranceState: MutableState<String>,
    commercialInsuranceState: MutableState<String>,
    showCommercialPickerState: MutableState<Boolean>,
    showCompulsoryPickerState: MutableState<Boolean>,
    currentYear: Int,
) {
    // Throws if index is outside items, so the caller must pass an index taken from this same
    // list.
    val item = items[index]
    ProcedureItemCell(
        item = item,
        index = index,
        carType = routeState.bill.billType,
        editEnabled = editEnabled,
        compulsoryInsuranceText = compulsoryInsuranceState.value,
        commercialInsuranceText = commercialInsuranceState.value,
        onNameChange = remember(routeState, canEdit, itemsState) {
            ItemNameChange(canEdit, routeState, itemsState)
        },
        onMoneyChange = remember(itemsState) {
            ItemMoneyChange(itemsState)
        },
        onShowCommercialInsurance = remember(routeState, canEdit) {
            ShowCommercialPicker(
                canEdit,
                routeState,
                showCommercialPickerState,
                showCompulsoryPickerState
            )
        },
        onShowCompulsoryInsurance = remember(routeState, canEdit) {
            ShowCompulsoryPicker(
                canEdit,
                routeState,
                showCompulsoryPickerState,
                showCommercialPickerState
            )
        },
        onDeleteItem = remember(routeState, canEdit, item, guaranteePickerController, itemsState, index) {
            ItemDelete(
                item,
                guaranteePickerController,
                currentYear,
                canEdit,
                routeState,
                index,
                itemsState
            )
        },
    )
}
