package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.runtime.Composable
import cn.valrorio.book.services.BillService

@Composable
fun pageBasicHeaderEngineNumber(service: BillService) {
    // The engine number row is built from the service alone, with no sell flag and no callbacks.
    EngineNumber(service)
}

/**
 * Unlike the truck and motor headers, this one takes no onSelected callback, so a car system
 * choice reports back only through onModified, onDone and onChanged.
 */
@Composable
fun pageBasicHeaderCarSystem(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit,
    onDone: () -> Unit,
    onChanged: (String) -> Unit
) {
    // Only the sell flag is taken from state and read on each recomposition, so the system picker
    // follows the current mode without holding the state object itself.
    CarSystem(
        service = service,
        isSellCar = state.isSellCar(),
        onNavigate = onNavigate,
        onModified = onModified,
        onTextInputModified = onTextInputModified,
        onDone = onDone,
        onChanged = onChanged
    )
}

@Composable
fun pageBasicHeaderTruckSystem(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit,
    onDone: () -> Unit,
    onSelected: () -> Unit,
    onChanged: (String) -> Unit
) {
    // onSelected is passed through unchanged to the truck picker; the header adds no handling of
    // its own around it.
    TruckSystem(
        service = service,
        isSellCar = state.isSellCar(),
        onNavigate = onNavigate,
        onModified = onModified,
        onTextInputModified = onTextInputModified,
        onDone = onDone,
        onSelected = onSelected,
        onChanged = onChanged
    )
}

@Composable
fun pageBasicHeaderMotorSystem(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit,
    onDone: () -> Unit,
    onSelected: () -> Unit,
    onChanged: (String) -> Unit
) {
    // Forwards the same callbacks as the truck header, including onSelected; callers can handle
    // the motor and truck sections alike.
    MotorSystem(
        service = service,
        isSellCar = state.isSellCar(),
        onNavigate = onNavigate,
        onModified = onModified,
        onTextInputModified = onTextInputModified,
        onDone = onDone,
        onSelected = onSelected,
        onChanged = onChanged
    )
}

// Builds the composable slots shown in the basic info section of a car bill.
@Composable
private fun pageBasicCarContent(
    service: BillService,
    state: PageBasicState,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit,
    onTextInputModified: () -> Unit
): BasicInfoCarContent = BasicInfoCarContent(
    carBatteryType = {
        carBatteryType(service)
    },
    firstLicenceDate = {
        firstLicenceDate(
            service = service,
            state = state,
            onModified = onModified
        )
    },
    departureDate = {
        departureDate(service)
    },
    environmentStandard = {
        environmentStandard(service, onModified)
    },
    carColor = {
        carColor(service, state)
    },
    vehicleMileage = {
        vehicleMileage(service, state, onModified)
    },
    location = {
        location(service, onNavigate, onModified)
    },
    keysCount = {
        keysCount(service, onModified)
    },
    energyType = {
        pageBasicCarSlot79(service = service)
    },
    manufacturer = {
        pageBasicCarSlot80(service = service, onNavigate = onNavigate)
    },
    chooseModelNumber = {
        pageBasicCarSlot81(service = service, onNavigate = onNavigate)
    },
    environmentalProtectionStandard = {
        pageBasicCarSlot82(service)
    },
    market = {
        pageBasicCarSlot83(service)
    },
    yearModel = {
        pageBasicCarSlot84(service, state, onModified)
    },
    issueDate = {
        pageBasicCarSlot85(service, onModified)
    },
    registerDate = {
        pageBasicCarSlot86(service, onModified)
    },
    carType = {
        pageBasicCarSlot87(service, onNavigate)
    },
    licencePlateColor = {
        pageBasicCarSlot88(service, onNavigate, onModified)
    },
    licencePlateType = {
        pageBasicCarSlot89(service, onNavigate, onModified)
    },
    licencePlateNattyType = {
        pageBasicCarSlot90(service, onNavigate)
    },
    country = {
        pageBasicCarSlot91(service, onNavigate)
    },
    hasEtc = {
        pageBasicCarSlot92(service, onModified)
    },
    hasLeaseSign = {
        pageBasicCarSlot93(service, onNavigate, onModified)
    },
    isTransfer = {
        pageBasicCarSlot94(service)
    },
    hasPlate = {
        pageBasicCarSlot95(service, onNavigate)
    },
    hasSpareTyre = {
        pageBasicCarSlot96(service)
    },
    driveType = {
        pageBasicCarSlot97(service, state, onNavigate)
    },
    gearbox = {
        pageBasicCarSlot98(service, state, onNavigate)
    },
    dischargeStandard = {
        pageBasicCarSlot99(service, state, onModified)
    },
    carItemColor = {
        pageBasicCarSlot100(service, onTextInputModified)
    },
    authorityCode = {
        pageBasicCarSlot101(service, onNavigate, onModified)
    },
    rpmChoice = {
        pageBasicCarSlot102(service, onNavigate)
    },
    instrumentPanelScreen = {
        pageBasicCarSlot103(service, onNavigate)
    },
    tireSpecification = {
        pageBasicCarSlot104(service, onNavigate, onModified)
    },
    environmentProtectionStandard2 = {
        pageBasicCarSlot105(service, onNavigate, onModified)
    },
    buyCarType = {
        pageBasicCarSlot106(service, onNavigate)
    },
    leaseType = {
        pageBasicCarSlot107(service, onNavigate)
    }
)

@Composable
fun carBatteryType(service: BillService) {
    // Battery type takes only the service; nothing from the page state or callbacks reaches it.
    CarBatteryType(service)
}

@Composable
fun firstLicenceDate(
    service: BillService,
    state: PageBasicState,
    onModified: () -> Unit
) {
    // The sell flag is passed by name next to onModified, so the date field is given the current
    // sell mode on every recomposition.
    FirstLicenceDate(service, isSellCar = state.isSellCar(), onModified = onModified)
}

@Composable
fun departureDate(service: BillService) {
    // Departure date takes only the service, so this wrapper passes it no callback to report
    // edits.
    DepartureDate(service)
}

@Composable
fun environmentStandard(
    service: BillService,
    onModified: () -> Unit
) {
    // Only the modified callback is forwarded; the standard field gets no navigation here.
    EnvironmentStandard(service, onModified = onModified)
}

@Composable
fun carColor(
    service: BillService,
    state: PageBasicState
) {
    // Color receives the sell flag but no modified callback, so this wrapper reports no change for
    // it.
    CarColor(
        service = service,
        isSellCar = state.isSellCar()
    )
}

@Composable
fun vehicleMileage(
    service: BillService,
    state: PageBasicState,
    onModified: () -> Unit
) {
    // Mileage gets the sell flag and the modified callback; a change here is reported through
    // onModified like the other editable fields.
    VehicleMileage(
        service = service,
        isSellCar = state.isSellCar(),
        onModified = onModified
    )
}

@Composable
fun location(
    service: BillService,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit
) {
    // Location takes both navigation and the modified callback, so picking a place may open
    // another page and also mark the bill as changed.
    Location(service, onNavigate = onNavigate, onModified = onModified)
}

@Composable
fun keysCount(
    service: BillService,
    onModified: () -> Unit
) {
    // Key count changes are reported through onModified; no navigation is passed.
    KeysCount(service, onModified = onModified)
}
