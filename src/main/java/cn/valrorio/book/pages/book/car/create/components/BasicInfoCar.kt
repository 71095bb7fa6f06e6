/*
 * Renders a car bill's basic-information section as one white column, emitting field slots from a
 * BasicInfoCarContent according to the bill type and visibility flags. BasicInfoCar reads defaults
 * from the service's current bill, emits the base fields, then may nest MoreBasicInfoContent,
 * which may nest CarPublicInfoContent, which may nest StaffVisibleInfoContent; each level receives
 * only the values its descendants read. Bill type is tested by exact string matches in the
 * predicates at the end, so any other value counts as neither new, used nor mortgage. Within each
 * block the order of slot calls is the on-screen order.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DividerLine

/**
 * Defaults are evaluated from service.bill at each call, so callers may override any flag;
 * isCreateBill is true for a billId of zero or below, and the extended section needs both
 * isShowMoreContentInitialized and isShowMore to be true.
 */
@Composable
fun BasicInfoCar(
    service: BillService = BillService.instance,
    isShowMoreContentInitialized: Boolean = true,
    isShowMore: Boolean = true,
    isSellCar: Boolean = false,
    isAssess: Boolean = service.bill.isAssess == true,
    isStaff: Boolean = false,
    showGetcarInfo: Boolean = false,
    showSaleInfo: Boolean = false,
    showMaintenance: Boolean = false,
    isXny: Boolean = resolveBasicInfoCarIsXny(service.bill.energyType, service.bill.carMotor),
    showDetection: Boolean = service.bill.showCustomerDetection,
    getDetection: Boolean = service.canViewDetection(),
    isCreateBill: Boolean = service.bill.billId <= 0,
    content: BasicInfoCarContent = BasicInfoCarContent(),
) {
    val bill = service.bill
    val billType = bill.billType
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    )
    {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Battery type appears only for used cars whose huandian value contains a hyphen.
            if (shouldShowCarBatteryType(billType, bill.huandian)) {
                content.carBatteryType()
            }

            // A mortgage or unrecognised bill type takes these non-new branches, so it gets the
            // used-car layout here.
            if (!isNewCar(billType)) {
                content.firstLicenceDate()
            }

            // The two branches are exclusive, so carColor is emitted exactly once either way, just
            // at a different position.
            if (isNewCar(billType)) {
                content.departureDate()
                content.environmentStandard()
                content.carColor()
            }

            if (!isNewCar(billType)) {
                content.vehicleMileage()
                content.carColor()
                content.location()
            }
            if (isShowMoreContentInitialized && isShowMore) {
                MoreBasicInfoContent(
                    billType = billType,
                    carMotor = bill.carMotor,
                    firstLicenceDate = bill.firstLicenceDate,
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
                    content = content,
                )
            }
        }
    }
}

/**
 * Continues the field list below BasicInfoCar's base fields; several slots are placed here or
 * there by bill type so that none repeats, and the public and staff part is skipped entirely for a
 * sell-car view.
 */
@Composable
private fun MoreBasicInfoContent(
    billType: String,
    carMotor: String,
    firstLicenceDate: String,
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
    content: BasicInfoCarContent,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // keysCount comes first for new cars and after the mortgage block for all others, so it is
        // emitted once in every case.
        if (isNewCar(billType)) {
            content.keysCount()
        }

        content.annualInspection()
        content.compulsoryInsurance()
        content.commercialInsurance()
        // Non-new cars already showed mileage in BasicInfoCar, so only new cars get it here.
        if (isNewCar(billType))
            content.vehicleMileage()
        // New cars showed environmentStandard earlier; other types show it here unless carMotor is
        // exactly "纯电动".
        if (carMotor != "纯电动" && !isNewCar(billType)) {
            content.environmentStandard()
        }
        content.useProperty()
        content.zuoweiCount()
        // Needs a used-car type and a firstLicenceDate other than "新车未上牌"; a new car or mortgage
        // car never shows transfer times here.
        if (firstLicenceDate != "新车未上牌" && isUsedCar(billType)) {
            content.transferTimes()
        }

        // Mortgage cars get registransferTimes and pledgeTimes here and, in CarPublicInfoContent,
        // lose procedureMat.
        if (isMortgageCar(billType)) {
            content.registransferTimes()
            content.pledgeTimes()
        }

        if (!isNewCar(billType)) {
            content.keysCount()
            content.departureDate()
        }

        if (!isSellCar) {
            CarPublicInfoContent(
                billType = billType,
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
                content = content,
            )
        }
    }
}

/**
 * carIntroduce is emitted before this Column, so it goes straight into the caller's column above
 * the divider.
 */
@Composable
private fun CarPublicInfoContent(
    billType: String,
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
    content: BasicInfoCarContent,
) {
    content.carIntroduce()

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DividerLine(dividerHeight = 3.dp)

        content.kaipiao()
        if (!isMortgageCar(billType)) {
            content.procedureMat()
        }
        content.carLabel()

        content.carStatus()
        content.salePeriod()

        content.carport()
        // When both carport fields are blank a spacer divider replaces the carport number; if
        // either has text the number slot is shown.
        if (carport.isBlank() && carportNumber.isBlank()) {
            DividerLine(15.dp, 15.dp)
        } else {
            content.carportNumber()
        }

        content.carNumber()

        if (!isNewCar(billType))
            content.licenseNumber()

        content.depositLabel()
        content.carPrice()
        content.staffMoney()
        content.staffRemarks()

        // An assessment bill always shows getcarInfo here without the staff checks; otherwise the
        // staff block appears only when saleStatus equals "库存" exactly, and for any other status
        // nothing follows staffRemarks.
        if (isAssess) {
            content.getcarInfo()
        } else if (saleStatus == "库存") {
            StaffVisibleInfoContent(
                isStaff = isStaff,
                showGetcarInfo = showGetcarInfo,
                showSaleInfo = showSaleInfo,
                showMaintenance = showMaintenance,
                isXny = isXny,
                showDetection = showDetection,
                getDetection = getDetection,
                isCreateBill = isCreateBill,
                content = content,
            )
        }

    }
}

/**
 * Every slot here requires isStaff, so a non-staff view emits an empty column; maintenance,
 * battery and detection further need an existing bill (isCreateBill false).
 */
@Composable
private fun StaffVisibleInfoContent(
    isStaff: Boolean,
    showGetcarInfo: Boolean,
    showSaleInfo: Boolean,
    showMaintenance: Boolean,
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    isCreateBill: Boolean,
    content: BasicInfoCarContent,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // One divider covers getcarInfo and saleInfo together, drawn when either will appear.
        if (isStaff && (showGetcarInfo || showSaleInfo)) {
            DividerLine(dividerHeight = 3.dp)
        }
        if (isStaff && showGetcarInfo) {
            content.getcarInfo()
        }
        if (isStaff && showSaleInfo) {
            content.saleInfo()
        }

        if (isStaff && showMaintenance && !isCreateBill) {
            DividerLine(dividerHeight = 3.dp)
            content.claim()
            DividerLine()
            content.maintain()
            DividerLine()
            content.mileageRecord()
        }
        // Battery follows mileageRecord only for energy vehicles, under the same staff,
        // maintenance and existing-bill conditions.
        if (isStaff && showMaintenance && isXny && !isCreateBill) {
            DividerLine()
            content.battery()
        }

        // Detection needs the customer-facing flag and the view permission together, for example
        // showDetection true but getDetection false hides it.
        if (showDetection && getDetection && isStaff && !isCreateBill) {
            DividerLine()
            content.detectReport()
        }
    }
}

/**
 * Only the exact used-car type qualifies; a mortgage car with a hyphenated huandian still returns
 * false.
 */
private fun shouldShowCarBatteryType(billType: String, huandian: String): Boolean =
    isUsedCar(billType) && huandian.contains("-")

/**
 * Any of the three substring checks suffices; for example energyType "" with carMotor "纯电动" is
 * true because the motor contains "电", and any energyType containing "新能源" is true regardless of
 * motor.
 */
private fun resolveBasicInfoCarIsXny(energyType: String, carMotor: String): Boolean =
    energyType.contains("新能源") || energyType.contains("电") || carMotor.contains("电")

private fun isNewCar(billType: String): Boolean = billType == "新车"

private fun isUsedCar(billType: String): Boolean = billType == "二手车"

private fun isMortgageCar(billType: String): Boolean = billType == "抵押车"
