/*
 * Builds a truck bill's basic-info section by choosing which caller-supplied field slots to
 * compose, and in what order, from the bill type, the truck type and several viewer flags.
 * BasicInfoTruckContent holds one composable lambda per field, and the code here only decides
 * whether and where each lambda runs. BasicInfoTruck reads the current bill from BillService and
 * always composes TruckPrimaryInfoContent. It optionally composes TruckMoreInfoContent, which can
 * nest TruckPublicInfoContent and then TruckStaffVisibleInfoContent. The private String predicates
 * at the end compare the bill-type, truck-type and trailer-type strings against fixed literals and
 * drive every branch.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DividerLine

/**
 * Every slot defaults to an empty lambda, so a caller supplies only the fields it renders; a slot
 * the rules select but the caller left out composes nothing. The Boolean arguments are computed by
 * the callers below, for example !newCar for specialCar and !mortgageCar for the three trailer
 * slots.
 */
data class BasicInfoTruckContent(
    val specialCar: @Composable (isShowReturnSales: Boolean) -> Unit = {},
    val tonnageLevel: @Composable (isShowReturnSales: Boolean, isShowReturnWeightSales: Boolean) -> Unit = { _, _ -> },
    val firstLicenceDate: @Composable () -> Unit = {},
    val trailerType: @Composable (isShowReturnSales: Boolean) -> Unit = {},
    val suspendType: @Composable (isShowReturnSales: Boolean) -> Unit = {},
    val axlesNumber: @Composable (isShowReturnSales: Boolean) -> Unit = {},
    val truckMeasure: @Composable () -> Unit = {},
    val environmentStandard: @Composable () -> Unit = {},
    val truckSeating: @Composable () -> Unit = {},
    val vehicleMileage: @Composable () -> Unit = {},
    val departureDate: @Composable () -> Unit = {},
    val reductionGears: @Composable () -> Unit = {},
    val annualInspection: @Composable () -> Unit = {},
    val compulsoryInsurance: @Composable () -> Unit = {},
    val commercialInsurance: @Composable () -> Unit = {},
    val carMotor: @Composable () -> Unit = {},
    val carGearbox: @Composable () -> Unit = {},
    val rearAxle: @Composable () -> Unit = {},
    val tractionWeight: @Composable () -> Unit = {},
    val containerType: @Composable () -> Unit = {},
    val containerLength: @Composable () -> Unit = {},
    val selfWeight: @Composable () -> Unit = {},
    val ratedWeight: @Composable () -> Unit = {},
    val loadWeight: @Composable () -> Unit = {},
    val carSize: @Composable () -> Unit = {},
    val scrapDate: @Composable () -> Unit = {},
    val agitatorTank: @Composable () -> Unit = {},
    val keysCount: @Composable () -> Unit = {},
    val carColor: @Composable () -> Unit = {},
    val transferTimes: @Composable () -> Unit = {},
    val licenseNumber: @Composable () -> Unit = {},
    val carNumber: @Composable () -> Unit = {},
    val attachedStatus: @Composable () -> Unit = {},
    val attachedCompany: @Composable () -> Unit = {},
    val carIntroduce: @Composable () -> Unit = {},
    val kaipiao: @Composable () -> Unit = {},
    val procedureMat: @Composable () -> Unit = {},
    val carLabel: @Composable () -> Unit = {},
    val carStatus: @Composable () -> Unit = {},
    val salePeriod: @Composable () -> Unit = {},
    val carport: @Composable () -> Unit = {},
    val carportNumber: @Composable () -> Unit = {},
    val depositLabel: @Composable () -> Unit = {},
    val carPrice: @Composable () -> Unit = {},
    val staffMoney: @Composable () -> Unit = {},
    val staffRemarks: @Composable () -> Unit = {},
    val getcarInfo: @Composable () -> Unit = {},
    val saleInfo: @Composable () -> Unit = {},
    val claim: @Composable () -> Unit = {},
    val maintain: @Composable () -> Unit = {},
    val mileageRecord: @Composable () -> Unit = {},
    val battery: @Composable () -> Unit = {},
    val detectReport: @Composable () -> Unit = {},
)

/**
 * The defaults are read from service.bill each time this composes, so callers can override any of
 * them. isCreateBill is true when billId is zero or negative. isShowMoreContentInitialized and
 * isShowMore both default to true, so the extended section shows unless a caller turns one of them
 * off.
 */
@Composable
fun BasicInfoTruck(
    service: BillService = BillService.getInstance(),
    isShowMoreContentInitialized: Boolean = true,
    isShowMore: Boolean = true,
    isSellCar: Boolean = false,
    isAssess: Boolean = service.bill.isAssess,
    isStaff: Boolean = false,
    showGetcarInfo: Boolean = false,
    showSaleInfo: Boolean = false,
    showMaintenance: Boolean = false,
    isXny: Boolean = resolveBasicInfoTruckIsXny(service.bill.energyType, service.bill.carMotor),
    showDetection: Boolean = service.bill.showCustomerDetection,
    getDetection: Boolean = service.canViewDetection(),
    isCreateBill: Boolean = service.bill.billId <= 0,
    content: BasicInfoTruckContent = BasicInfoTruckContent()
) {
    val bill = service.bill
    // A blank bill type is treated as "二手车", so for such a bill neither isNewCar nor isMortgageCar
    // holds.
    val billType = bill.billType.ifBlank { "二手车" }
    val truckType = bill.truckType

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TruckPrimaryInfoContent(
                billType = billType,
                truckType = truckType,
                content = content
            )

            // Both flags must be true; if either is false, only the primary fields compose and
            // vehicleMileage shows only for the cases TruckPrimaryInfoContent picks.
            if (isShowMoreContentInitialized && isShowMore) {
                TruckMoreInfoContent(
                    billType = billType,
                    truckType = truckType,
                    trailerType = bill.trailerType,
                    attachedStatus = bill.attachedStatus,
                    carport = bill.carport,
                    carportNumber = bill.carportNumber,
                    saleStatus = bill.saleStatus,
                    isSellCar = isSellCar,
                    isAssess = isAssess,
                    isStaff = isStaff,
                    showGetcarInfo = showGetcarInfo,
                    showSaleInfo = showSaleInfo,
                    showMaintenance = showMaintenance,
                    isXny = isXny,
                    showDetection = showDetection,
                    getDetection = getDetection,
                    isCreateBill = isCreateBill,
                    content = content
                )
            }
        }
    }
}

/**
 * Worked case: truckType "牵引车" with billType "二手车" composes tonnageLevel(true, true),
 * firstLicenceDate, environmentStandard and vehicleMileage, in that order; specialCar, the trailer
 * slots, truckMeasure, truckSeating and departureDate are skipped.
 */
@Composable
private fun TruckPrimaryInfoContent(
    billType: String,
    truckType: String,
    content: BasicInfoTruckContent
) {
    val newCar = billType.isNewCar()
    val mortgageCar = billType.isMortgageCar()
    if (truckType.isSpecialTruck()) {
        content.specialCar(!newCar)
    }
    if (truckType.isTonnageTruck()) {
        // The first flag is true for any bill that is not new. The second flag is true unless the
        // bill is a mortgage car, because special trucks never reach this branch.
        content.tonnageLevel(
            !newCar,
            !truckType.isSpecialTruck() && !mortgageCar
        )
    }
    if (!newCar) {
        content.firstLicenceDate()
    }
    if (truckType.isTrailerTruck()) {
        // The three trailer-only slots are grouped in their own Column, and each receives true
        // unless the bill is a mortgage car.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content.trailerType(!mortgageCar)
            content.suspendType(!mortgageCar)
            content.axlesNumber(!mortgageCar)
        }
    }
    if (truckType.isMixerTruck()) {
        content.truckMeasure()
    }
    if (!truckType.isTrailerTruck()) {
        content.environmentStandard()
    }
    if (truckType.isVanLightTruck()) {
        content.truckSeating()
    }
    // This branch, together with the two vehicleMileage calls in TruckMoreInfoContent, places
    // mileage exactly once when the extended section shows. Special, trailer and mortgage bills
    // get it at the top of that section, other new cars get it after the insurance fields, and
    // every remaining bill gets it here.
    if (!newCar && !truckType.isSpecialTruck() && !truckType.isTrailerTruck() && !mortgageCar) {
        content.vehicleMileage()
    }
    if (newCar) {
        content.departureDate()
    }
}

/**
 * Several slots are split between mutually exclusive branches, so each still appears once but in a
 * position that depends on the truck type. carSize comes before truckSeating for non-traction
 * trucks and after carColor for traction trucks. truckSeating appears here for every type except
 * "面包车/轻客", which gets it in the primary section. containerLength is emitted for the container
 * group, pickups or trailers, and these three sets do not overlap.
 */
@Composable
private fun TruckMoreInfoContent(
    billType: String,
    truckType: String,
    trailerType: String,
    attachedStatus: Boolean,
    carport: String,
    carportNumber: String,
    saleStatus: String,
    isSellCar: Boolean,
    isAssess: Boolean,
    isStaff: Boolean,
    showGetcarInfo: Boolean,
    showSaleInfo: Boolean,
    showMaintenance: Boolean,
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    isCreateBill: Boolean,
    content: BasicInfoTruckContent
) {
    val newCar = billType.isNewCar()
    val mortgageCar = billType.isMortgageCar()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (truckType.isSpecialTruck() || truckType.isTrailerTruck() || mortgageCar) {
            content.vehicleMileage()
        }
        if (truckType.isMixerTruck()) {
            content.agitatorTank()
            content.reductionGears()
        }
        content.scrapDate()
        content.annualInspection()
        content.compulsoryInsurance()
        content.commercialInsurance()
        if (newCar && !truckType.isSpecialTruck() && !truckType.isTrailerTruck() && !mortgageCar) {
            content.vehicleMileage()
        }
        // Trailers, vans or light passenger vehicles, and pickups all skip motor and gearbox. A
        // blank truck type still gets these slots.
        if (!truckType.isTrailerTruck() &&
            !truckType.isVanLightTruck() &&
            !truckType.isPickupTruck()
        ) {
            content.carMotor()
            content.carGearbox()
        }
        if (truckType.isTractionTruck()) {
            content.tractionWeight()
        }
        if (!truckType.isVanLightTruck() && !truckType.isPickupTruck()) {
            content.rearAxle()
        }
        if (truckType.isContainerGroupTruck()) {
            content.containerType()
            content.containerLength()
        }
        // Pickups compose the three weight slots before containerLength, whereas the container
        // group composes containerLength first and the weights only after truckSeating.
        if (truckType.isPickupTruck()) {
            content.selfWeight()
            content.ratedWeight()
            content.loadWeight()
            content.containerLength()
        }
        if (!truckType.isTractionTruck()) {
            content.carSize()
        }
        if (!truckType.isVanLightTruck()) {
            content.truckSeating()
        }
        if (truckType.isContainerGroupTruck()) {
            content.selfWeight()
            content.ratedWeight()
            content.loadWeight()
        }
        if (truckType.isTrailerTruck() || truckType.isBlank()) {
            if (truckType.isTrailerTruck()) {
                content.containerLength()
            }
            // trailerType is matched here, not truckType. A mixer truck gets truckMeasure in the
            // primary section instead.
            if (truckType.isTrailerTruck() && trailerType.isTankOrMixerTrailer()) {
                content.truckMeasure()
            }
        }
        content.keysCount()
        content.carColor()
        if (truckType.isTractionTruck()) {
            content.carSize()
        }
        content.departureDate()
        content.transferTimes()
        content.licenseNumber()
        content.carNumber()
        content.attachedStatus()
        // The attachedStatus slot always composes, but the company slot follows it only when the
        // bill's attachedStatus is true.
        if (attachedStatus) {
            content.attachedCompany()
        }
        // A sell-car view ends the section at the attachment fields, which also hides all
        // staff-only content further down.
        if (!isSellCar) {
            TruckPublicInfoContent(
                carport = carport,
                carportNumber = carportNumber,
                saleStatus = saleStatus,
                isAssess = isAssess,
                isStaff = isStaff,
                showGetcarInfo = showGetcarInfo,
                showSaleInfo = showSaleInfo,
                showMaintenance = showMaintenance,
                isXny = isXny,
                showDetection = showDetection,
                getDetection = getDetection,
                isCreateBill = isCreateBill,
                content = content
            )
        }
    }
}

/**
 * carIntroduce composes before the Column, so it sits above the 3dp divider that starts the public
 * block.
 */
@Composable
private fun TruckPublicInfoContent(
    carport: String,
    carportNumber: String,
    saleStatus: String,
    isAssess: Boolean,
    isStaff: Boolean,
    showGetcarInfo: Boolean,
    showSaleInfo: Boolean,
    showMaintenance: Boolean,
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    isCreateBill: Boolean,
    content: BasicInfoTruckContent
) {
    content.carIntroduce()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DividerLine(dividerHeight = 3.dp)
        content.kaipiao()
        content.procedureMat()
        content.carLabel()
        content.carStatus()
        content.salePeriod()
        content.carport()
        // Example: with carport "" and carportNumber "A1", the number slot composes. Only when
        // both are blank is a 15dp divider drawn in its place.
        if (carport.isBlank() && carportNumber.isBlank()) {
            DividerLine(15.dp, 15.dp)
        } else {
            content.carportNumber()
        }
        content.depositLabel()
        content.carPrice()
        content.staffMoney()
        content.staffRemarks()

        // isAssess is checked first, so an assessment shows getcarInfo regardless of isStaff or
        // sale status. Otherwise, only a saleStatus of exactly "库存" reaches the staff block, and
        // any other status adds nothing after staffRemarks.
        when {
            isAssess -> {
                content.getcarInfo()
            }

            saleStatus == "库存" -> {
                TruckStaffVisibleInfoContent(
                    isStaff = isStaff,
                    showGetcarInfo = showGetcarInfo,
                    showSaleInfo = showSaleInfo,
                    showMaintenance = showMaintenance,
                    isXny = isXny,
                    showDetection = showDetection,
                    getDetection = getDetection,
                    isCreateBill = isCreateBill,
                    content = content
                )
            }
        }
    }
}

/**
 * Every branch requires isStaff, so for a non-staff viewer this composes only an empty Column. The
 * maintenance, battery and detection groups are also withheld while isCreateBill is true.
 */
@Composable
private fun TruckStaffVisibleInfoContent(
    isStaff: Boolean,
    showGetcarInfo: Boolean,
    showSaleInfo: Boolean,
    showMaintenance: Boolean,
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    isCreateBill: Boolean,
    content: BasicInfoTruckContent
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 3dp divider is drawn only when at least one of getcarInfo or saleInfo will follow
        // it.
        if (isStaff && (showGetcarInfo || showSaleInfo)) {
            DividerLine(dividerHeight = 3.dp)
        }
        if (isStaff && showGetcarInfo) {
            content.getcarInfo()
        }
        if (isStaff && showSaleInfo) {
            content.saleInfo()
        }
        // Claim, maintain and mileageRecord always appear together, separated by default dividers.
        if (isStaff && showMaintenance && !isCreateBill) {
            DividerLine(dividerHeight = 3.dp)
            content.claim()
            DividerLine()
            content.maintain()
            DividerLine()
            content.mileageRecord()
        }
        // Battery follows the maintenance group and additionally requires isXny, which by default
        // is derived from the bill's energy type and motor.
        if (isStaff && showMaintenance && isXny && !isCreateBill) {
            DividerLine()
            content.battery()
        }
        // Both showDetection, which defaults to the bill flag, and getDetection, which defaults to
        // service.canViewDetection(), must hold.
        if (showDetection && getDetection && isStaff && !isCreateBill) {
            DividerLine()
            content.detectReport()
        }
    }
}

/**
 * These are substring checks, not equality checks. A match in either field makes the result true,
 * so an empty energyType still yields true if carMotor contains "电".
 */
private fun resolveBasicInfoTruckIsXny(energyType: String, carMotor: String): Boolean {
    return energyType.contains("新能源") || energyType.contains("电") || carMotor.contains("电")
}

/**
 * Each predicate uses exact equality with no trimming, so a value with surrounding whitespace
 * matches none of them.
 */
private fun String.isNewCar(): Boolean = this == "新车"

private fun String.isMortgageCar(): Boolean = this == "抵押车"

private fun String.isSpecialTruck(): Boolean = this == "专用车"

/**
 * "牵引车" also satisfies isTractionTruck, so traction trucks take both the tonnage branch and the
 * traction-only branches.
 */
private fun String.isTonnageTruck(): Boolean =
    this == "牵引车" || this == "载货车" || this == "自卸车"

private fun String.isTrailerTruck(): Boolean = this == "挂车"

private fun String.isMixerTruck(): Boolean = this == "搅拌车"

private fun String.isVanLightTruck(): Boolean = this == "面包车/轻客"

private fun String.isPickupTruck(): Boolean = this == "皮卡"

private fun String.isTractionTruck(): Boolean = this == "牵引车"

/**
 * A blank truck type counts as part of this group, so a bill without a truck type gets the
 * container and weight slots along with carMotor, carGearbox and rearAxle.
 */
private fun String.isContainerGroupTruck(): Boolean =
    this == "载货车" || this == "自卸车" || this == "专用车" || isBlank()

private fun String.isTankOrMixerTrailer(): Boolean = this == "罐式" || this == "搅拌车"
