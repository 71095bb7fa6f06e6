package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

// Truck-content section of the basic page: each function places one field group of the
// truck form for the given bill service.

@Composable
private fun pageBasicTruckContentLambda110(service: BillService, state: PageBasicState, onVehicleLicenceDateShowDialog: () -> Unit) {
    // First licence date and mileage are the only groups here that read PageBasicState, passing
    // its isSellCar flag into the field.
    FirstLicenceDate(
        service,
        isSellCar = state.isSellCar,
        onShowDialog = onVehicleLicenceDateShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda111(service: BillService, onTrailerTypeShowDialog: () -> Unit, required: Boolean) {
    // Trailer type and suspension type take their required flag from the caller rather than fixing
    // it, so the same group can be mandatory or optional depending on the call site.
    TrailerType(
        service,
        required = required,
        onShowDialog = onTrailerTypeShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda112(service: BillService, onSuspendTypeShowDialog: () -> Unit, required: Boolean) {
    SuspendType(
        service,
        required = required,
        onShowDialog = onSuspendTypeShowDialog
    )
}

/**
 * Groups with no dialog callback, like this one, receive only the service; any editing they do
 * goes through the service rather than a handler passed in here.
 */
@Composable
private fun pageBasicTruckContentLambda117(service: BillService) {
    DepartureDate(service)
}

@Composable
private fun pageBasicTruckContentLambda113(service: BillService, onTruckMeasureShowDialog: () -> Unit) {
    TruckMeasure(
        service,
        onShowDialog = onTruckMeasureShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda114(service: BillService, onEnvironmentStandardShowDialog: () -> Unit) {
    EnvironmentStandard(
        service,
        onShowDialog = onEnvironmentStandardShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda118(service: BillService) {
    AgitatorTank(service)
}

@Composable
private fun pageBasicTruckContentLambda119(service: BillService) {
    ReductionGears(service)
}

/**
 * Uses the same isSellCar flag from state as the first licence date group.
 */
@Composable
private fun pageBasicTruckContentLambda116(service: BillService, state: PageBasicState, onVehicleMileageShowDialog: () -> Unit) {
    VehicleMileage(
        service,
        isSellCar = state.isSellCar,
        onShowDialog = onVehicleMileageShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda120(service: BillService, onScrapDateShowDialog: () -> Unit) {
    ScrapDate(
        service,
        onShowDialog = onScrapDateShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda121(service: BillService) {
    AnnualInspection(service)
}

/**
 * The picker callback takes the tapped BillItem, or null, and an optional callback; this wrapper
 * only forwards it unchanged to CompulsoryInsurance.
 */
@Composable
private fun pageBasicTruckContentLambda122(service: BillService, onCompulsoryInsurancePickerShowDialog: (BillItem?, (() -> Unit)?) -> Unit) {
    CompulsoryInsurance(
        service,
        onShowDialog = onCompulsoryInsurancePickerShowDialog
    )
}

/**
 * Same callback shape as compulsory insurance: the item may be null, and the second argument is an
 * optional callback.
 */
@Composable
private fun pageBasicTruckContentLambda123(service: BillService, onCommercialInsurancePickerShowDialog: (BillItem?, (() -> Unit)?) -> Unit) {
    CommercialInsurance(
        service,
        onShowDialog = onCommercialInsurancePickerShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda124(service: BillService) {
    CarMotor(service)
}

@Composable
private fun pageBasicTruckContentLambda125(service: BillService) {
    CarGearbox(service)
}

@Composable
private fun pageBasicTruckContentLambda126(service: BillService) {
    TractionWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda127(service: BillService) {
    RearAxle(service)
}

@Composable
private fun pageBasicTruckContentLambda128(service: BillService) {
    ContainerType(service)
}

@Composable
private fun pageBasicTruckContentLambda129(service: BillService) {
    ContainerLength(service)
}

@Composable
private fun pageBasicTruckContentLambda115(service: BillService, onTruckSeatingShowDialog: () -> Unit) {
    TruckSeating(
        service,
        onShowDialog = onTruckSeatingShowDialog
    )
}

@Composable
private fun pageBasicTruckContentLambda130(service: BillService) {
    SelfWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda131(service: BillService) {
    RatedWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda132(service: BillService) {
    LoadWeight(service)
}

@Composable
private fun pageBasicTruckContentLambda133(service: BillService) {
    CarSize(service)
}
