package cn.valrorio.shop.pages.shop.share.car

import cn.valrorio.common.components.ShareLayoutLanguageCode
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.shop.services.ShareCarSourceQr
import cn.valrorio.shop.services.ShareCarSourceShop

private fun buildIntroduceText(
    car: ShareCarSourceCar,
    introduceIndex: Int,
    shopInfo: ShareCarSourceShop,
    qrInfo: ShareCarSourceQr,
    isStock: Boolean,
    selectedRemarks: String
): String {
    // Index 4 produces no introduction text at all.
    if (introduceIndex == 4) return ""
    val modelText = buildIntroduceModelText(car, introduceIndex, selectedRemarks)
    val linkText = introduceLink(qrInfo, isStock)
    val phoneText = shopInfo.uinfo.phone.trim()
    val storeText = shopInfo.storeName.trim()
    // Index 3 uses short labels; only index 0 adds the store name line.
    return if (introduceIndex == 3) {
        "$modelText\n【详情】$linkText\n【电话】$phoneText"
    } else {
        "$modelText\n【车辆详情】$linkText\n【联系方式】$phoneText${if (introduceIndex == 0) "\n【诚信经营】$storeText" else ""}"
    }
}

private fun buildIntroduceModelText(car: ShareCarSourceCar, introduceIndex: Int, selectedRemarks: String = ""): String {
    val modelName = buildIntroduceCarSystem(car)
    val isNewCar = car.billType.trim() == "新车"
    val firstLicenceDate = formatIntroduceDate(car.firstLicenceDate)
    val mileage = buildIntroduceMileage(car)
    val energyCar = isEnergyCar(car)
    val driveMode = buildIntroduceMotorText(car)
    val driveLabel = if (energyCar) "驱动方式" else "发变配置"
    // Energy cars prefer the drive-mode field and fall back to the motor/gearbox text when it is
    // blank.
    val driveText = if (energyCar) car.driveMode.trim().ifBlank { driveMode } else driveMode
    val facade = car.carColor.trim()
    val config = buildIntroduceRemarks(car, selectedRemarks)
    val msrp = asPriceWanText(car.newCarPrice)
    val nowPrice = asNowPriceText(car.externalBiddingPrice, msrp)
    val guideMsrp = asPriceWanText(car.zhidaojia)
    val showMsrp = asBoolean(car.showZdj)
    val showPrice = asBoolean(car.showNewprice)
    return when (introduceIndex) {
        0 -> buildString {
            append("【品牌车型】$modelName")
            // The guide price wins over the tax-inclusive price when both flags are set; with
            // neither flag, no price line is written.
            append(
                when {
                    showMsrp -> "\n【新车指导价】$guideMsrp"
                    showPrice -> "\n【新车含税】$msrp"
                    else -> ""
                }
            )
            append(if (isNewCar) "\n【我们仅售】" else "\n【现在仅售】")
            append(nowPrice)
            if (!isNewCar) {
                append("\n【上牌日期】$firstLicenceDate")
                append("\n【表显里程】$mileage")
            }
            append("\n【$driveLabel】$driveText")
            append("\n【外观内饰】$facade")
            append("\n【配置简介】$config")
        }
        1 -> buildString {
            append("【品牌车型】$modelName")
            if (!isNewCar) {
                append("\n【上牌日期】$firstLicenceDate")
                append("\n【表显里程】$mileage")
            }
            append("\n【$driveLabel】$driveText")
            append("\n【外观内饰】$facade")
            append("\n【配置简介】$config")
        }
        3 -> buildString {
            append("【新到】$firstLicenceDate $modelName")
            append("\n【特价】$nowPrice")
            append("\n【里程】$mileage")
            append("\n【动力】$driveMode")
            append("\n【配置】$config")
        }
        else -> car.introduce.trim()
    }
}

private fun isMissingDefaultIntroduceFields(
    introduceText: String,
    introduceIndex: Int,
    car: ShareCarSourceCar
): Boolean {
    // Only the default layout (index 0) is checked; any other index never counts as missing
    // fields.
    if (introduceIndex != 0) return false
    val text = introduceText.trim()
    if (text.isBlank()) return true
    val isNewCar = car.billType.trim() == "新车"
    return if (isNewCar) {
        // A new car needs both labels; a used car needs all four used-car labels below.
        !(text.contains("【厂指导价】") && text.contains("【我们仅售】"))
    } else {
        !(
            text.contains("【新车含税】") &&
                text.contains("【现在仅售】") &&
                text.contains("【上牌日期】") &&
                text.contains("【表显里程】")
            )
    }
}

// Drops blank parts and a trailing model-year part (containing "款") from the car system name.
private fun buildIntroduceCarSystem(car: ShareCarSourceCar): String {
    // For "宝马 3系 2022款" this yields "宝马 3系"; a model-year word anywhere but the last part is kept.
    return car.carSystem.split(" ")
        .mapIndexedNotNull { index, item ->
            item.trim().takeIf { it.isNotBlank() && !(index == car.carSystem.split(" ").lastIndex && it.contains("款")) }
        }
        .joinToString(" ")
        .ifBlank { car.carSystem.trim() }
}

private fun buildIntroduceMileage(car: ShareCarSourceCar): String {
    val text = car.vehicleMileage.trim()
    if (text.isBlank()) return ""
    // Motorcycle mileage is in 公里, other vehicles in 万公里, e.g. "3.5" becomes "3.5万公里".
    return if (car.carType == "摩托车") {
        if (text.contains("公里")) text else "${text}公里"
    } else if (text.contains("万公里")) {
        text
    } else {
        "${text}万公里"
    }
}

private fun buildIntroduceMotorText(car: ShareCarSourceCar): String {
    val motorText = car.carMotor.trim()
    val gearboxText = car.carGearbox.trim()
    if (motorText.isBlank()) return ""
    val normalizedMotor = if (car.carType == "摩托车") {
        motorText
    } else {
        // Only the first space-separated token is kept, e.g. "2.0T 245马力" becomes "2.0T".
        motorText.split(" ").firstOrNull()?.trim().orEmpty().ifBlank { motorText }
    }
    // For non-motorcycles any gearbox without "手动", even a blank one, is shown as automatic.
    val normalizedGearbox = if (car.carType == "摩托车") {
        gearboxText
    } else if (gearboxText.contains("手动")) {
        "手动挡"
    } else {
        "自动挡"
    }
    return listOf(normalizedMotor, normalizedGearbox).filter { it.isNotBlank() }.joinToString(" ")
}

private fun isEnergyCar(car: ShareCarSourceCar): Boolean {
    fun isEnergyText(text: String): Boolean {
        val value = text.trim()
        // The "电" check also matches "纯电动"; either the motor or the energy type may qualify the
        // car.
        return value == "纯电动" || value == "增程式" || value == "氢燃料" || value.contains("混") || value.contains("电")
    }
    return isEnergyText(car.carMotor) || isEnergyText(car.energyType)
}

private fun buildIntroduceRemarks(car: ShareCarSourceCar, selectedRemarks: String = ""): String {
    val ordered = selectedRemarks.trim()
    if (ordered.isNotBlank()) return ordered
    val configText = car.configList
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .take(24)
        .joinToString(" ")
    return configText.takeIf { it.isNotBlank() }?.let { "$it等等配置" } ?: car.introduce.trim()
}

private fun introduceLink(qrInfo: ShareCarSourceQr, isStock: Boolean): String {
    val normalLink = qrInfo.href.trim()
    val stockLink = qrInfo.href2.trim()
    // Stock shares always use href; others prefer href2 and fall back to href.
    return if (isStock) normalLink else stockLink.ifBlank { normalLink }
}

private fun formatIntroduceDate(date: String): String {
    val text = date.trim()
    if (text.isBlank() || text == "新车未上牌" || text.contains("年")) return text
    val parts = text.split("-")
    // "2020-05-01" becomes "2020年05月"; text that does not split this way is returned unchanged.
    return if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) "${parts[0]}年${parts[1]}月" else text
}

private fun asPriceWanText(value: Any?): String {
    val text = asString(value).trim()
    // Blank or "0" gives no price; text that does not parse is shown as it stands.
    if (text.isBlank() || text == "0") return ""
    val number = text.toWanNumber() ?: return text
    // 12.5 is formatted as "12.50万元".
    return if (number == 0.0) "" else String.format("%.2f万元", number)
}

private fun asNowPriceText(value: Any?, msrpText: String): String {
    val text = asString(value).trim()
    if (text.isBlank() || text == "0") return ""
    val nowNumber = text.toWanNumber() ?: return text
    val msrpNumber = msrpText.toWanNumber()
    // A saving is appended only when the MSRP text parses and is not below the current price, e.g.
    // "20.00万元" and "18" give "18万元 省2.00万元".
    return text.asWanDisplayText() + if (msrpNumber == null) "" else {
        val saveNumber = msrpNumber - nowNumber
        if (saveNumber >= 0) " 省${String.format("%.2f", saveNumber)}万元" else ""
    }
}

private fun String.toWanNumber(): Double? {
    var value = trim()
    // "15万元", "15万" and "15" all parse to 15.0.
    value = value.removeSuffix("万元").removeSuffix("万").removeSuffix("元")
    return value.toDoubleOrNull()
}

private fun String.asWanDisplayText(): String {
    val text = trim()
    return if (text.contains("万") || text.contains("元")) text else "${text}万元"
}

private fun ShareCarSourceCar.withLanguageCarSystem(languageCode: ShareLayoutLanguageCode, fetchedCarSystemEn: String): ShareCarSourceCar {
    // A fetched English name wins over the stored one; carSystemEn is updated even when the
    // language is not English.
    val carSystemEn = fetchedCarSystemEn.trim().ifBlank { this.carSystemEn.trim() }
    return copy(
        carSystem = if (languageCode == ShareLayoutLanguageCode.En && carSystemEn.isNotBlank()) carSystemEn else carSystem,
        carSystemEn = carSystemEn,
    )
}
