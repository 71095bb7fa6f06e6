package cn.valrorio.shop.pages.shop.car.details.components.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The basic information rows of a car detail page, split into a left and a right column.
@Composable
private fun BasicInfoRows(bill: InfoBill) {
    // These lists are rebuilt on every recomposition from the current bill.
    val leftRows = mutableListOf<BasicInfoRow>()
    val rightRows = mutableListOf<BasicInfoRow>()

    // Branches match exact carType and energyType strings. The plain private-car branch must stay
    // after the two energy-specific ones, or it would catch those cars first. An unmatched carType
    // leaves both lists empty, so two empty columns are drawn.
    if (bill.carType == "私家车" && (bill.energyType == "纯电动" || bill.energyType == "氢燃料")) {
        // This label is longer than the others, so it gets a wider label area and its own value
        // margin.
        leftRows.add(BasicInfoRow("新车纯电续航", bill.batteryLife, labelWidth = 85f, valueMarginLeft = 5f))
        leftRows.add(BasicInfoRow("驱动方式", bill.driveMode))
        leftRows.addAll(commonInsuranceRows(bill))
        // A non-blank battery form takes the last left slot. In that case no transfer-times row is
        // shown in this column.
        if (bill.huandian.isNotBlank()) {
            leftRows.add(BasicInfoRow("电池形式", bill.huandian))
        } else if (bill.showTransferTimes) {
            leftRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
        }
        rightRows.addAll(electricRightRows(bill))
    } else if (bill.carType == "私家车" && (bill.energyType == "插电式" || bill.energyType == "插电式混动" || bill.energyType == "增程式")) {
        leftRows.add(BasicInfoRow("新车纯电续航", bill.batteryLife, labelWidth = 85f, valueMarginLeft = 5f))
        leftRows.add(BasicInfoRow("发动机", bill.carMotor))
        leftRows.addAll(commonInsuranceRows(bill))
        if (bill.huandian.isNotBlank()) {
            leftRows.add(BasicInfoRow("电池形式", bill.huandian))
        } else if (bill.showTransferTimes) {
            leftRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
        }
        rightRows.addAll(electricRightRows(bill))
    } else if (bill.carType == "私家车") {
        leftRows.add(BasicInfoRow("排量变速", bill.motorGearbox))
        leftRows.add(BasicInfoRow("车辆性质", bill.useProperty))
        leftRows.addAll(commonInsuranceRows(bill))
        rightRows.add(BasicInfoRow("车所在地", carLocationText(bill)))
        // The plate row is highlighted only when the plate location text differs from the car
        // location text.
        rightRows.add(BasicInfoRow("车牌属地", plateLocationText(bill), carLocationText(bill) != plateLocationText(bill)))
        rightRows.add(BasicInfoRow("外观内饰", bill.carColor))
        // The transfer-times row appears exactly once. It is a normal row here when shown, or a
        // ghost row at the end of the column otherwise.
        if (bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes))
        // A seat count of zero or less shows "-".
        rightRows.add(BasicInfoRow("座位数", if (bill.zuowei > 0L) "${bill.zuowei}座" else "-"))
        if (!bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
    } else if (bill.carType == "卡车货车") {
        if (bill.truckType != "挂车") {
            leftRows.add(BasicInfoRow("马力驱动", buildString {
                // The electric value is shown without the horsepower unit, and a blank horsepower
                // adds no prefix. The actuator text always comes last.
                if (bill.horsepower == "纯电动") append("纯电动 ")
                else if (bill.horsepower.isNotBlank()) append("${bill.horsepower}马力 ")
                append(bill.truckActuator)
            }))
        }
        if (bill.truckType == "挂车") leftRows.add(BasicInfoRow("挂车悬挂", "${bill.trailerType} ${bill.suspendType}"))
        // A blank traction weight shows "-" instead of a bare unit.
        if (bill.truckType == "牵引车") leftRows.add(BasicInfoRow("牵引质量", if (bill.tractionWeight.isNotBlank()) "${bill.tractionWeight}吨" else "-"))
        if (bill.truckType == "载货车" || bill.truckType == "自卸车" || bill.truckType == "皮卡") leftRows.add(BasicInfoRow("额定载重", "${bill.ratedWeight}吨"))
        if (bill.truckType == "挂车") leftRows.add(BasicInfoRow("轴数", bill.axlesNumber))
        if (bill.truckType == "搅拌车") leftRows.add(BasicInfoRow("方量", "${bill.truckMeasure}方"))
        if (bill.truckType == "面包车/轻客") leftRows.add(BasicInfoRow("准乘人数", bill.truckSeating))
        leftRows.addAll(commonInsuranceRows(bill))
        rightRows.add(BasicInfoRow("车所在地", carLocationText(bill)))
        rightRows.add(BasicInfoRow("车牌属地", plateLocationText(bill), carLocationText(bill) != plateLocationText(bill)))
        rightRows.add(BasicInfoRow("外观颜色", bill.carColor))
        if (bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes))
        rightRows.add(BasicInfoRow("钥匙数量", bill.keysCount))
        if (!bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
    } else if (bill.carType == "摩托车") {
        leftRows.add(BasicInfoRow("发动机", bill.carMotor))
        leftRows.add(BasicInfoRow("变速箱", bill.carGearbox))
        leftRows.add(BasicInfoRow("车辆类别", bill.cartype))
        leftRows.add(BasicInfoRow("车辆性质", bill.useProperty))
        leftRows.add(BasicInfoRow("外观颜色", bill.carColor))
        leftRows.add(BasicInfoRow("座位数", if (bill.zuowei > 0L) "${bill.zuowei}座" else "-"))
        if (bill.showTransferTimes) leftRows.add(BasicInfoRow("过户次数", bill.transferTimes))
        rightRows.add(BasicInfoRow("车所在地", carLocationText(bill)))
        rightRows.add(BasicInfoRow("车牌属地", plateLocationText(bill), carLocationText(bill) != plateLocationText(bill)))
        rightRows.add(BasicInfoRow("报废日期", bill.scrapDate))
        rightRows.add(BasicInfoRow("年检到期", bill.annualInspection))
        rightRows.add(BasicInfoRow("交强险", bill.compulsoryInsurance))
        rightRows.add(BasicInfoRow("商业险", bill.commercialInsurance))
        if (bill.showTransferTimes) rightRows.add(BasicInfoRow("过户次数", bill.transferTimes, ghost = true))
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 9.dp, end = 10.dp, bottom = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Both columns have equal weight, so each gets half of the padded width whatever their row
        // counts.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            leftRows.forEach { row ->
                InfoItem(
                    label = row.label,
                    value = row.value,
                    highlight = row.highlight,
                    ghost = row.ghost,
                    labelWidth = row.labelWidth,
                    valueMarginLeft = row.valueMarginLeft
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            rightRows.forEach { row ->
                InfoItem(
                    label = row.label,
                    value = row.value,
                    highlight = row.highlight,
                    ghost = row.ghost,
                    labelWidth = row.labelWidth,
                    valueMarginLeft = row.valueMarginLeft
                )
            }
        }
    }
}
