/*
 * Builds a full-width white Compose column of vehicle basic-info rows for the bill held by a
 * BillService. Each row is drawn by calling a slot on a BasicInfoMotorContent. BasicInfoMotor
 * picks the leading rows by bill type, then passes bill fields and flags down to
 * MoreBasicMotorContent. That function may pass them on to MotorPublicInfoContent and then
 * MotorStaffVisibleInfoContent, and each layer adds rows under further conditions. Most flag
 * defaults are read from the service's bill, so the service must already hold the bill to show
 * when this is composed.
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
 * Defaults are evaluated at call time from service.bill. For example, isCreateBill is true
 * whenever billId is zero or negative, so a bill with billId 0 is treated as being created. Rows
 * past the first group appear only when both isShowMoreContentInitialized and isShowMore are true.
 */
@Composable
@Suppress("unused")
fun BasicInfoMotor(
    service: BillService = BillService.getInstance(),
    isShowMoreContentInitialized: Boolean = true,
    isShowMore: Boolean = true,
    isSellCar: Boolean = false,
    isAssess: Boolean = service.bill.isAssess,
    isStaff: Boolean = false,
    showGetcarInfo: Boolean = false,
    showSaleInfo: Boolean = false,
    showMaintenance: Boolean = false,
    isXny: Boolean = resolveBasicInfoMotorIsXny(
        energyType = service.bill.energyType,
        carMotor = service.bill.carMotor,
    ),
    showDetection: Boolean = service.bill.showCustomerDetection,
    getDetection: Boolean = service.canViewDetection(),
    isCreateBill: Boolean = service.bill.billId <= 0,
    content: BasicInfoMotorContent = BasicInfoMotorContent(),
) {
    val bill = service.bill
    // A blank bill type falls back to '二手车', so an empty type takes every non-new-car branch and
    // also passes the exact '二手车' check in MoreBasicMotorContent.
    val billType = bill.billType.ifBlank { "二手车" }

    Column(
        modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top group differs by type. New cars get departure date, environment standard and
            // color. Every other type gets first licence date, mileage, color, scrap date and
            // location.
            if (!billType.isNewCar()) content.firstLicenceDate()

            if (billType.isNewCar()) {
                content.departureDate()
                content.environmentStandard()
                content.carColor()
            }

            if (!billType.isNewCar()) {
                content.vehicleMileage()
                content.carColor()
                content.motorScrapDate()
                content.location()
            }

            if (isShowMoreContentInitialized && isShowMore) {
                MoreBasicMotorContent(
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
 * Slots are placed by bill type so that keysCount, vehicleMileage, environmentStandard and
 * departureDate each appear at most once for any bill. They go either in the top group or in this
 * column, depending on whether the type is '新车'.
 */
@Composable
private fun MoreBasicMotorContent(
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
    content: BasicInfoMotorContent,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (billType.isNewCar()) content.keysCount()
        content.annualInspection()
        content.compulsoryInsurance()
        content.commercialInsurance()
        content.motorType()

        if (billType.isNewCar()) content.vehicleMileage()

        // transferTimes needs the type to be exactly '二手车', so any other non-new label skips it. A
        // first licence date equal to '新车未上牌' also skips it.
        if (firstLicenceDate != "新车未上牌" && billType.isUsedCar()) content.transferTimes()

        content.zuoweiCount()

        // Non-new bills whose carMotor is exactly '纯电动' get no environment standard row at all.
        // New-car bills already received that row in the top group.
        if (carMotor != "纯电动" && !billType.isNewCar()) content.environmentStandard()

        content.useProperty()

        if (!billType.isNewCar()) {
            content.keysCount()
            content.departureDate()
        }

        // When isSellCar is true, both the public section and the staff section are left out.
        if (!isSellCar) {
            MotorPublicInfoContent(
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
 * carIntroduce is emitted before the inner Column, so it lands directly in the caller's column.
 * Everything else sits in its own column, framed by 3dp dividers at the top and bottom.
 */
@Composable
private fun MotorPublicInfoContent(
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
    content: BasicInfoMotorContent,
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

        // If carport and carportNumber are both blank, a 15dp divider takes the place of the
        // number row. If either one holds text, the carportNumber slot is drawn instead.
        if (carport.isBlank() && carportNumber.isBlank()) {
            DividerLine(15.dp, 15.dp)
        } else {
            content.carportNumber()
        }

        content.carNumber()
        if (!billType.isNewCar()) content.licenseNumber()
        content.depositLabel()
        content.carPrice()
        content.staffMoney()
        content.staffRemarks()

        // isAssess wins here. An assessed bill shows getcarInfo regardless of the staff flags. The
        // staff block needs a non-assessed bill whose saleStatus is exactly '库存', and any other
        // status shows neither.
        if (isAssess) {
            content.getcarInfo()
        } else if (saleStatus == "库存") {
            MotorStaffVisibleInfoContent(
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

        DividerLine(dividerHeight = 3.dp)
    }
}

/**
 * Every row in this function requires isStaff. The maintenance, battery and detection rows also
 * require an existing bill, meaning isCreateBill is false.
 */
@Composable
private fun MotorStaffVisibleInfoContent(
    isStaff: Boolean,
    showGetcarInfo: Boolean,
    showSaleInfo: Boolean,
    showMaintenance: Boolean,
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    isCreateBill: Boolean,
    content: BasicInfoMotorContent,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The leading 3dp divider is drawn only when at least one of the next two rows will be
        // drawn, so it never sits alone.
        if (isStaff && (showGetcarInfo || showSaleInfo)) DividerLine(dividerHeight = 3.dp)
        if (isStaff && showGetcarInfo) content.getcarInfo()
        if (isStaff && showSaleInfo) content.saleInfo()

        if (isStaff && showMaintenance && !isCreateBill) {
            DividerLine(dividerHeight = 3.dp)
            content.claim()
            DividerLine()
            content.maintain()
            DividerLine()
            content.mileageRecord()
        }

        // The battery row extends the maintenance group. It needs the same three conditions plus
        // isXny, and the DividerLine separates it from mileageRecord.
        if (isStaff && showMaintenance && isXny && !isCreateBill) {
            DividerLine()
            content.battery()
        }

        // The detection report needs both showDetection and getDetection. By default these come
        // from the bill's showCustomerDetection and from service.canViewDetection().
        if (showDetection && getDetection && isStaff && !isCreateBill) {
            DividerLine()
            content.detectReport()
        }
    }
}

private fun String.isNewCar(): Boolean = this == "新车"

private fun String.isUsedCar(): Boolean = this == "二手车"

/**
 * Matching is by substring, not by whole value. An energyType containing '新能源' or '电' yields true,
 * and so does any carMotor containing '电', for example '纯电动'.
 */
private fun resolveBasicInfoMotorIsXny(
    energyType: String,
    carMotor: String,
): Boolean {
    return energyType.contains("新能源") || energyType.contains("电") || carMotor.contains("电")
}
