/*
 * Renders the vehicle-details section of a customer sell-car form from the bill held by a
 * BillService. CarInfo draws nothing unless the bill it is given matches the service's current
 * bill; after that it reads every value from service.bill and picks the system, basic-info and
 * extra-field components by carType and billType. Three private builders fill the basic-info
 * cards' field slots, wiring a shared modification callback into the editable fields. That
 * callback is a remembered lambda that calls service.markModified() and then the caller's
 * onModified, and it is passed down to most editing children. SellCarInfo is an entry point that
 * takes the same parameters and hands them straight to CarInfo.
 */
package cn.valrorio.book.pages.book.customer.create.components.sell_car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.create.components.AnnualInspection
import cn.valrorio.book.pages.book.car.create.components.AssessPrice
import cn.valrorio.book.pages.book.car.create.components.BasicInfoCarContent
import cn.valrorio.book.pages.book.car.create.components.BasicInfoCar
import cn.valrorio.book.pages.book.car.create.components.BasicInfoMotorContent
import cn.valrorio.book.pages.book.car.create.components.BasicInfoMotor
import cn.valrorio.book.pages.book.car.create.components.BasicInfoTruckContent
import cn.valrorio.book.pages.book.car.create.components.BasicInfoTruck
import cn.valrorio.book.pages.book.car.create.components.BasicTravel
import cn.valrorio.book.pages.book.car.create.components.BasicTruckLength
import cn.valrorio.book.pages.book.car.create.components.CarImage
import cn.valrorio.book.pages.book.car.create.components.CarSystem
import cn.valrorio.book.pages.book.car.create.components.CommercialInsurance
import cn.valrorio.book.pages.book.car.create.components.CompulsoryInsurance
import cn.valrorio.book.pages.book.car.create.components.ConditionLevel
import cn.valrorio.book.pages.book.car.create.components.DepartureDate
import cn.valrorio.book.pages.book.car.create.components.EngineNumber
import cn.valrorio.book.pages.book.car.create.components.EnvironmentStandard
import cn.valrorio.book.pages.book.car.create.components.EstPrice
import cn.valrorio.book.pages.book.car.create.components.FirstLicenceDate
import cn.valrorio.book.pages.book.car.create.components.KeysCount
import cn.valrorio.book.pages.book.car.create.components.LargeSpace
import cn.valrorio.book.pages.book.car.create.components.LicenseNumber
import cn.valrorio.book.pages.book.car.create.components.Location
import cn.valrorio.book.pages.book.car.create.components.MotorScrapDate
import cn.valrorio.book.pages.book.car.create.components.MotorSystem
import cn.valrorio.book.pages.book.car.create.components.MotorType
import cn.valrorio.book.pages.book.car.create.components.OwnerPrice
import cn.valrorio.book.pages.book.car.create.components.PledgeTimes
import cn.valrorio.book.pages.book.car.create.components.ProcedureMat
import cn.valrorio.book.pages.book.car.create.components.RegistransferTimes
import cn.valrorio.book.pages.book.car.create.components.ServCosts
import cn.valrorio.book.pages.book.car.create.components.SpecialCar
import cn.valrorio.book.pages.book.car.create.components.SuspendType
import cn.valrorio.book.pages.book.car.create.components.TonnageLevel
import cn.valrorio.book.pages.book.car.create.components.TrailerType
import cn.valrorio.book.pages.book.car.create.components.TransferTimes
import cn.valrorio.book.pages.book.car.create.components.TruckMeasure
import cn.valrorio.book.pages.book.car.create.components.TruckSeating
import cn.valrorio.book.pages.book.car.create.components.TruckSystem
import cn.valrorio.book.pages.book.car.create.components.UseProperty
import cn.valrorio.book.pages.book.car.create.components.VehicleMileage
import cn.valrorio.book.pages.book.car.create.components.Vin
import cn.valrorio.book.pages.book.car.create.components.ZuoweiCount
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getBillService
import cn.valrorio.common.models.BillDetail

/**
 * Passed to Vin as ocrEventName together with ocrReplaceMode = true; it is private, so only the
 * Vin field in this file uses it.
 */
private const val CUSTOMER_SELL_CAR_OCR_EVENT = "customer.create.sellCar.ocr"

@Composable
fun SellCarInfo(
    bill: BillDetail = getBillService().bill,
    showMore: Boolean = true,
    modifier: Modifier = Modifier,
    service: BillService = getBillService(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onModified: () -> Unit = {}
) {
    // Forwards every argument unchanged and in the same order. Its defaults match CarInfo's, so a
    // bare SellCarInfo() draws the same as a bare CarInfo().
    CarInfo(bill, showMore, modifier, service, onNavigate, onModified)
}

@Composable
fun CarInfo(
    bill: BillDetail = getBillService().bill,
    showMore: Boolean = true,
    modifier: Modifier = Modifier,
    service: BillService = getBillService(),
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
    onModified: () -> Unit = {}
) {
    // Only render when the given bill is the one currently held by the service
    val shouldShow = if (bill.billId > 0L) {
        // With a positive id the match is by id, so a different BillDetail instance carrying the
        // same billId still counts as current.
        service.bill.billId == bill.billId
    } else {
        // With an id of 0 or less the match is by reference identity. A copy with equal fields but
        // a different instance hides the whole section.
        service.bill === bill
    }
    if (!shouldShow) return
    // Keyed on service and onModified, so children get the same lambda instance across
    // recompositions until one of those changes. Order matters: the service is marked before the
    // caller is told.
    val markModified = remember(service, onModified) {
        {
            service.markModified()
            onModified()
        }
    }
    // Shadows the parameter on purpose. The parameter only gates rendering, and everything below
    // reads the service's bill, which the child fields also edit.
    val bill = service.bill
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Compares the raw billType with no blank default, so a bill whose billType is blank still
        // shows Location.
        if (bill.billType != "新车") {
            Location(
                data = service,
                onNavigate = onNavigate,
                onModified = markModified
            )
        }
        Vin(
            data = service,
            onNavigate = onNavigate,
            onModified = markModified,
            ocrEventName = CUSTOMER_SELL_CAR_OCR_EVENT,
            ocrReplaceMode = true
        )
        // Example: a 17-character VIN shows the engine number field. A 16-character VIN hides it
        // unless engineNumber already holds non-blank text, which keeps an entered value visible.
        if (bill.carVIN.length == 17 || bill.engineNumber.isNotBlank()) {
            EngineNumber(data = service)
        }
        // A blank carType falls back to "私家车". Any other value outside these three branches
        // renders no system picker. CarSystem is the only branch without onModified.
        when (bill.carType.ifBlank { "私家车" }) {
            "卡车货车" -> TruckSystem(
                data = service,
                onNavigate = onNavigate,
                onModified = markModified
            )

            "私家车" -> CarSystem(
                data = service,
                requiredMark = false,
                onNavigate = onNavigate
            )

            "摩托车" -> MotorSystem(
                data = service,
                onNavigate = onNavigate,
                onModified = markModified
            )
        }
        // Uses the same blank fallback as the system picker so both cards always agree. Each car
        // type gets its own slot builder, and unknown types render no basic-info card.
        when (bill.carType.ifBlank { "私家车" }) {
            "卡车货车" -> BasicInfoTruck(
                data = service,
                viewonly = false,
                showMore = showMore,
                requiredMark = true,
                fieldSlots = sellCarBasicInfoTruckContent(onNavigate, markModified)
            )

            "私家车" -> BasicInfoCar(
                data = service,
                viewonly = false,
                showMore = showMore,
                requiredMark = true,
                fieldSlots = sellCarBasicInfoCarContent(markModified)
            )

            "摩托车" -> BasicInfoMotor(
                data = service,
                viewonly = false,
                showMore = showMore,
                requiredMark = true,
                fieldSlots = sellCarBasicInfoMotorContent(markModified)
            )
        }
        // With showMore false only Location, VIN, engine number, system and basic info remain.
        // "卡车货车" gets no extra-info block here, but it still gets the price, condition and image
        // sections.
        if (showMore) {
            // Recomputed with the same blank fallback, so a blank carType takes the "私家车" path.
            val type = bill.carType.ifBlank { "私家车" }
            if (type == "私家车") {
                SellCarMoreInfoCar(
                    service = service,
                    onNavigate = onNavigate,
                    onModified = markModified
                )
            } else if (type == "摩托车") {
                SellCarMoreInfoMotor(
                    service = service,
                    onNavigate = onNavigate,
                    onModified = markModified
                )
            }
            // The four price fields share the modification callback and always appear when
            // showMore is true, whatever the car type.
            EstPrice(
                data = service,
                onModified = markModified
            )
            ServCosts(
                data = service,
                onModified = markModified
            )
            AssessPrice(
                data = service,
                onModified = markModified
            )
            OwnerPrice(
                data = service,
                onModified = markModified
            )
            // Reads service.bill when the lambda is invoked rather than capturing the bill, so the
            // star is written to whichever bill the service holds at that moment, and then the
            // bill is marked modified.
            val onCarStar = remember(service, markModified) {
                { star: Int ->
                    val r = service.bill
                    r.carStar = star
                    markModified()
                }
            }
            // Same pattern as onCarStar: it writes conditionRemarks on the service's current bill,
            // then calls markModified.
            val onConditionRemarks = remember(service, markModified) {
                { remarks: String ->
                    val r = service.bill
                    r.conditionRemarks = remarks
                    markModified()
                }
            }
            // ConditionLevel gets both write callbacks and never edits the bill directly from this
            // file.
            ConditionLevel(
                data = service,
                onCarStar = onCarStar,
                onConditionRemarks = onConditionRemarks
            )
            // Receives onNavigate but no modification callback.
            CarImage(
                data = service,
                showAllPhotos = true,
                onNavigate = onNavigate
            )
        }
    }
}

/**
 * Slots for the "私家车" basic-info card. The date, emission standard and mileage slots mark the bill
 * modified, while the passenger capacity and drive slots pass data = null and get no callback.
 */
@Composable
private fun sellCarBasicInfoCarContent(markModified: () -> Unit) = BasicInfoCarContent(
    firstLicenseDate = {
        FirstLicenceDate(onModified = markModified)
    },
    approvedPassengerCapacity = { LargeSpace(data = null) },
    environmentStandard = {
        EnvironmentStandard(onModified = markModified)
    },
    drive = { BasicTravel(data = null) },
    vehicleMileage = {
        VehicleMileage(onModified = markModified)
    }
)

/**
 * Slots for the "卡车货车" card. Lambdas that take requiredMark forward the value BasicInfoTruck
 * supplies instead of fixing it here. Slots given {} render nothing in this form.
 */
@Composable
private fun sellCarBasicInfoTruckContent(
    onNavigate: (String, Map<String, Any>) -> Unit,
    markModified: () -> Unit
) = BasicInfoTruckContent(
    specialCar = { requiredMark ->
        SpecialCar(requiredMark = requiredMark, onModified = markModified)
    },
    tonnageLevel = { requiredMark, usePostMarketMileageRule ->
        TonnageLevel(
            requiredMark = requiredMark,
            usePostMarketMileageRule = usePostMarketMileageRule,
            onModified = markModified
        )
    },
    firstLicenseDate = {
        FirstLicenceDate(onModified = markModified)
    },
    trailerType = { requiredMark ->
        TrailerType(requiredMark = requiredMark, onModified = markModified)
    },
    springSuspension = { requiredMark ->
        SuspendType(requiredMark = requiredMark, onModified = markModified)
    },
    truckBoxLength = { BasicTruckLength(data = null) },
    roomLength = {
        TruckMeasure(onModified = markModified)
    },
    environmentStandard = {
        EnvironmentStandard(onModified = markModified)
    },
    approvedPassengerCapacity = {
        TruckSeating(onModified = markModified)
    },
    vehicleMileage = {
        VehicleMileage(onModified = markModified)
    },
    drive = { BasicTravel(data = null) },
    horsepower = {},
    fuelType = {},
    gearbox = {},
    annualInspection = {},
    compulsoryInsurance = {
        CompulsoryInsurance(requiredMark = false, onNavigate = onNavigate)
    },
    commercialInsurance = {
        CommercialInsurance(requiredMark = false, onNavigate = onNavigate)
    },
    useProperty = {},
    carColor = {},
    driveForm = {},
    axleCount = {},
    tyreSpec = {},
    cabType = {},
    brakeType = {},
    fuelTankVolume = {},
    retarder = {},
    interiorCondition = {},
    keysCount = {
        KeysCount(onModified = markModified)
    },
    departureDate = {},
    transferTimes = {
        TransferTimes(forceUseFirstLicenceDate = true, requiredMark = false, onModified = markModified)
    },
    procedureMat = {
        LicenseNumber()
        ProcedureMat(onNavigate = onNavigate, onModified = markModified)
    },
    carImage = {},
    remarks = {}
)

/**
 * Slots for the "摩托车" card. They match the car builder and add a scrapping date slot that also
 * marks the bill modified.
 */
@Composable
private fun sellCarBasicInfoMotorContent(markModified: () -> Unit) = BasicInfoMotorContent(
    firstLicenseDate = {
        FirstLicenceDate(onModified = markModified)
    },
    approvedPassengerCapacity = { LargeSpace(data = null) },
    environmentStandard = {
        EnvironmentStandard(onModified = markModified)
    },
    drive = { BasicTravel(data = null) },
    vehicleMileage = {
        VehicleMileage(onModified = markModified)
    },
    scrappingDate = {
        MotorScrapDate(onModified = markModified)
    }
)

/**
 * Extra fields for a "私家车" sell bill. The order of fields depends on billType: "新车" moves keys and
 * mileage up front and drops the emission standard, departure date and licence number, while "抵押车"
 * adds the register-transfer and pledge counts.
 */
@Composable
private fun SellCarMoreInfoCar(
    service: BillService,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit
) {
    val bill = service.bill
    // A blank billType counts as "二手车". This changes which fields show and also lets TransferTimes
    // appear.
    val billType = bill.billType.ifBlank { "二手车" }
    val isRehistransfer = billType == "新车"
    val isPledge = billType == "抵押车"

    if (isRehistransfer) {
        KeysCount(data = service, onModified = onModified)
    }
    AnnualInspection(data = service, requiredMark = false)
    CompulsoryInsurance(data = service, requiredMark = false, onNavigate = onNavigate)
    CommercialInsurance(data = service, requiredMark = false, onNavigate = onNavigate)
    if (isRehistransfer) {
        VehicleMileage(data = service, onModified = onModified)
    }
    // Also hidden when carMotor is "纯电动", whatever the bill type.
    if (!isRehistransfer && bill.carMotor != "纯电动") {
        EnvironmentStandard(data = service, onModified = onModified)
    }
    UseProperty(data = service)
    // Keys count appears exactly once: near the top for "新车", here for every other type.
    if (!isRehistransfer) {
        KeysCount(data = service, onModified = onModified)
    }
    // Needs the bill type to be "二手车" (blank included) and firstLicenceDate to differ from the
    // "新车未上牌" marker. Example: a "抵押车" bill never shows TransferTimes.
    if (billType == "二手车" && bill.firstLicenceDate != "新车未上牌") {
        TransferTimes(data = service, forceUseFirstLicenceDate = true, requiredMark = false, onModified = onModified)
    }
    if (isPledge) {
        RegistransferTimes(data = service, onModified = onModified)
        PledgeTimes(data = service, onModified = onModified)
    }
    ZuoweiCount(data = service, onModified = onModified)
    // ProcedureMat appears exactly once. For "抵押车" it comes before the departure date, and for
    // every other type it comes after, by the check below.
    if (isPledge) {
        ProcedureMat(data = service, onModified = onModified, onNavigate = onNavigate)
    }
    if (!isRehistransfer) {
        DepartureDate(data = service)
    }
    if (!isPledge) {
        ProcedureMat(data = service, onModified = onModified, onNavigate = onNavigate)
    }

    if (!isRehistransfer) {
        LicenseNumber(data = service)
    }
}

/**
 * Extra fields for a "摩托车" sell bill. It has no pledge branch, adds the motor type, and puts the
 * seat count before the emission standard, unlike the car version.
 */
@Composable
private fun SellCarMoreInfoMotor(
    service: BillService,
    onNavigate: (String, Map<String, Any>) -> Unit,
    onModified: () -> Unit
) {
    val bill = service.bill
    val billType = bill.billType.ifBlank { "二手车" }
    val isRehistransfer = billType == "新车"

    if (isRehistransfer) {
        KeysCount(data = service, onModified = onModified)
    }
    AnnualInspection(data = service, requiredMark = false)
    CompulsoryInsurance(data = service, requiredMark = false, onNavigate = onNavigate)
    CommercialInsurance(data = service, requiredMark = false, onNavigate = onNavigate)
    MotorType(data = service, onModified = onModified)
    if (isRehistransfer) {
        VehicleMileage(data = service, onModified = onModified)
    }
    // Same rule as the car block: only "二手车" or a blank type, and only when firstLicenceDate
    // differs from "新车未上牌".
    if (billType == "二手车" && bill.firstLicenceDate != "新车未上牌") {
        TransferTimes(data = service, forceUseFirstLicenceDate = true, requiredMark = false, onModified = onModified)
    }
    ZuoweiCount(data = service, onModified = onModified)
    if (!isRehistransfer && bill.carMotor != "纯电动") {
        EnvironmentStandard(data = service, onModified = onModified)
    }
    UseProperty(data = service)
    // For any type other than "新车", keys count and departure date appear here together. For "新车",
    // keys count already appeared at the top.
    if (!isRehistransfer) {
        KeysCount(data = service, onModified = onModified)
        DepartureDate(data = service)
    }
    // Always rendered exactly once, since motorcycles have no pledge ordering to adjust.
    ProcedureMat(data = service, onModified = onModified, onNavigate = onNavigate)

    if (!isRehistransfer) {
        LicenseNumber(data = service)
    }
}
