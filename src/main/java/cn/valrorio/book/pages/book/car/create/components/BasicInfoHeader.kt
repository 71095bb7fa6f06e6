/*
 * Builds the top section of a vehicle bill page as a white, full-width column, deciding which rows
 * to show from the bill held by BillService. BasicInfoHeader takes its defaults from the service,
 * then calls slots on BasicInfoHeaderContent in a fixed top-to-bottom order. It hands the
 * sold-bill rows to SoldHeaderInfoContent and the VIN, engine and system rows to
 * VehicleSystemContent. Parameter defaults are evaluated in order, so the defaults that read
 * service use whichever service was passed in.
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
 * 基础信息头部。
 *
 * - isXny 判定：energyType 包含 "新能源" 或 "电"，或 carMotor 包含 "电"
 */
@Composable
fun BasicInfoHeader(
    service: BillService = BillService.getInstance(),
    isStaff: Boolean = false,
    isCreateBill: Boolean = service.bill.billId <= 0L,
    isAssess: Boolean = service.bill.isAssess,
    showGetcarInfo: Boolean = false,
    showSaleInfo: Boolean = false,
    showMaintenance: Boolean = false,
    isXny: Boolean = resolveBasicInfoHeaderIsXny(service.bill.energyType, service.bill.carMotor),
    showDetection: Boolean = service.bill.showCustomerDetection,
    getDetection: Boolean = service.canViewDetection(),
    content: BasicInfoHeaderContent = BasicInfoHeaderContent()
) {
    val billService = service
    // bill is read once here, and every condition below tests this same reference.
    val bill = billService.bill

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 盈利状态
        if (bill.saleStatus == "已售" && (!isStaff || isCreateBill) && !isAssess) {
            // Shown only for a sold bill outside assessment, and staff see it only while creating
            // a bill: a staff user opening an existing sold bill (isStaff true, isCreateBill
            // false) gets no profit row.
            content.profitStatus()
        }

        // 单据看板
        if (!isCreateBill) {
            // Hidden for a new bill, which by default means billId is 0 or below.
            content.billBoard()
        }

        // 车辆图片
        content.carImage()

        // 位置（卡车货车）
        if (bill.carType == "卡车货车" && bill.billType != "新车") {
            content.location()
        }

        // 收购人
        if (!isAssess) {
            content.getcarPerson()
        }

        // 销售人
        if (bill.saleStatus == "已售" && !isAssess) {
            content.salePerson()
        }

        // 出车人
        if (bill.exitStatus == 1 && !isAssess) {
            content.exitPerson()
        }

        // 评估人
        if (isAssess) {
            // Assessment bills show the assessor in place of the acquirer, seller and exit rows.
            content.assessPerson()
        }

        // 已售信息区域
        if (!isCreateBill && !isAssess && bill.saleStatus == "已售") {
            // Runs only for an existing, non-assessment sold bill, so isCreateBill always arrives
            // here as false.
            SoldHeaderInfoContent(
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
            // This heavy divider is drawn only together with the sold block, separating it from
            // the system rows.
            EmphasisDividerLine()
        }

        // 车辆系统信息
        VehicleSystemContent(
            carType = bill.carType,
            carVIN = bill.carVIN,
            engineNumber = bill.engineNumber,
            energyType = bill.energyType,
            content = content,
        )
    }
}

// ── 私有组件 ────────────────────────────

@Composable
private fun SoldHeaderInfoContent(
    isStaff: Boolean,
    showGetcarInfo: Boolean,
    showSaleInfo: Boolean,
    showMaintenance: Boolean,
    isXny: Boolean,
    showDetection: Boolean,
    getDetection: Boolean,
    isCreateBill: Boolean,
    content: BasicInfoHeaderContent,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Non-staff always get the acquisition, sale, claim, maintenance and mileage rows, while
        // staff get each group only when its flag is set.
        if (!isStaff) {
            content.getcarInfo()
            content.saleInfo()
            EmphasisDividerLine()
            content.claim()
            HeaderDividerLineLeftLarge()
            content.maintain()
            HeaderDividerLineLeftLarge()
            content.mileageRecord()
            if (isXny) {
                HeaderDividerLineLeftLarge()
                content.battery()
            }
            // The detection report needs both the bill's customer flag and the result of
            // canViewDetection.
            if (showDetection && getDetection) {
                HeaderDividerLineLeftLarge()
                content.detectReport()
            }
        } else {
            if (showGetcarInfo) {
                content.getcarInfo()
            }
            if (showSaleInfo) {
                content.saleInfo()
            }
            // Claim, maintenance and mileage form one group under showMaintenance; when that flag
            // is false, the battery row is skipped too, even for a new-energy car.
            if (showMaintenance && !isCreateBill) {
                EmphasisDividerLine()
                content.claim()
                HeaderDividerLineLeftLarge()
                content.maintain()
                HeaderDividerLineLeftLarge()
                content.mileageRecord()
            }
            if (showMaintenance && isXny && !isCreateBill) {
                HeaderDividerLineLeftLarge()
                content.battery()
            }
            // Detection does not depend on showMaintenance, so a staff view can show it directly
            // after the sale rows, behind a light divider.
            if (showDetection && getDetection && !isCreateBill) {
                HeaderDividerLineLeftLarge()
                content.detectReport()
            }
        }
    }
}

@Composable
private fun VehicleSystemContent(
    carType: String,
    carVIN: String,
    engineNumber: String,
    energyType: String,
    content: BasicInfoHeaderContent,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content.vin()
        // Hidden for 纯电动. For any other energy type, the row needs a 17-character VIN or a
        // non-blank engine number: a 10-character VIN with a blank number hides it, while a
        // 17-character VIN shows it even when the number is blank.
        if (energyType != "纯电动" && (carVIN.length == 17 || engineNumber.isBlank().not())) {
            content.engineNumber()
        }
        // Any carType outside these three values renders no system row; a new car's blank type is a 私家车, as the VIN row reads it.
        when (carType.ifBlank { "私家车" }) {
            "摩托车" -> content.motorSystem()
            "私家车" -> content.carSystem()
            "卡车货车" -> content.truckSystem()
        }
    }
}

@Composable
private fun HeaderDividerLineLeftLarge() {
    // Light divider between rows inside a group, with paddingLeft 45dp and paddingRight 15dp.
    DividerLine(paddingLeft = 45.dp, paddingRight = 15.dp)
}

@Composable
private fun EmphasisDividerLine() {
    // Heavier 3dp divider in color_F0F0F0, used between groups rather than between rows.
    DividerLine(
        dividerHeight = 3.dp,
        dividerColor = colorResource(id = R.color.color_F0F0F0),
    )
}

// 能源类型或电机信息中含“电”即视为新能源车
private fun resolveBasicInfoHeaderIsXny(energyType: String, carMotor: String): Boolean {
    // One match is enough: 油电混合 matches on 电, while energyType 汽油 with an empty carMotor gives
    // false.
    return energyType.contains("新能源")
        || energyType.contains("电")
        || carMotor.contains("电")
}
