package cn.valrorio.book.pages.book.car.create.components

import cn.valrorio.common.constants.CarEnergyData
import cn.valrorio.common.constants.CarGearboxData

import java.util.Locale

import org.json.JSONObject

// 发动机选择器默认选中项：[能量索引, 排量索引, 进气方式索引]
private fun buildMotorPickerDefaultValue(carType: String, carMotor: String, energyType: String): List<Int> {
    val energyLabel = resolveMotorEnergyLabel(carType, carMotor, energyType)
    val energyIndex = CarEnergyData.items
        .indexOfFirst { normalizeMotorEnergyLabel(it.label) == energyLabel }
        .takeIf { it >= 0 } ?: 0
    val gearboxItems = CarGearboxData.data.getOrNull(energyIndex) ?: emptyList()
    if (gearboxItems.isEmpty()) {
        return listOf(energyIndex, 0, 0)
    }
    val info = parseMotorCoreInfo(carMotor)
    // When the parsed displacement is blank or not in the list, this stays as the fifth entry if
    // the list has more than four, otherwise the first.
    var displacementIndex = if (gearboxItems.size > 4) 4 else 0
    if (info.displacement.isNotBlank()) {
        displacementIndex = gearboxItems
            .indexOfFirst { it.label == info.displacement }
            .takeIf { it >= 0 } ?: displacementIndex
    }
    // Only a T suffix selects 1; L and no suffix both give 0.
    val motorTypeIndex = if (info.motorType == "T") 1 else 0
    return listOf(energyIndex, displacementIndex, motorTypeIndex)
}

// 根据发动机文本推断能量类型，无法推断时回退到能量字段，最后默认汽油
private fun resolveMotorEnergyLabel(carType: String, carMotor: String, energyType: String): String {
    val motor = carMotor.trim()
    if (motor.isNotBlank()) {
        // The first entry of motorEnergyPrefixes that matches wins, with or without a space after
        // it, so "汽油1.5T" resolves to 汽油.
        val prefix = motorEnergyPrefixes.firstOrNull { motor == it || motor.startsWith(it) }
        if (prefix != null) {
            return normalizeMotorEnergyLabel(prefix)
        }
        val info = parseMotorCoreInfo(motor)
        // For 私家车, a readable displacement without an energy word means petrol, even if energyType
        // says otherwise.
        if (carType == "私家车" && info.displacement.isNotBlank()) {
            return "汽油"
        }
    }
    return normalizeMotorEnergyLabel(energyType.trim()).ifBlank { "汽油" }
}

private fun normalizeMotorEnergyLabel(energy: String): String {
    val label = energy.trim()
    return if (label == "插电式混合动力") "插电式混动" else label
}

// 解析发动机文本中的排量与进气方式（T/L）
private fun parseMotorCoreInfo(rawMotorText: String): MotorCoreInfo {
    // For example, "汽油 1.5 t" becomes "1.5T". The text is upper-cased before the suffix check, so
    // a lower-case t also counts as T.
    var core = stripEnergyPrefixFromMotor(rawMotorText)
        .replace(Regex("\\s+"), "")
        .uppercase(Locale.ROOT)
    if (core.isBlank()) {
        return MotorCoreInfo()
    }
    val motorType = when {
        core.endsWith("T") -> "T"
        core.endsWith("L") -> "L"
        else -> ""
    }
    if (motorType.isNotBlank()) {
        core = core.dropLast(1)
    }
    val displacement = core.takeIf { it.isNumericWithSingleDot() } ?: ""
    return MotorCoreInfo(displacement, motorType)
}

// 去掉发动机文本开头的能量类型
private fun stripEnergyPrefixFromMotor(rawMotorText: String): String {
    val text = rawMotorText.trim()
    if (text.isBlank()) {
        return ""
    }
    for (prefix in motorEnergyPrefixes) {
        if (text == prefix) {
            return ""
        }
        if (text.startsWith("$prefix ")) {
            return text.substring(prefix.length + 1).trim()
        }
        if (text.startsWith(prefix)) {
            val rest = text.substring(prefix.length).trim()
            if (rest.isNotBlank()) {
                return rest
            }
        }
    }
    return text
}

private fun String.isNumericWithSingleDot(): Boolean {
    if (isBlank()) {
        return false
    }
    var dotCount = 0
    for (ch in this) {
        if (ch == '.') {
            if (++dotCount > 1) {
                return false
            }
        } else if (!ch.isDigit()) {
            return false
        }
    }
    return true
}

private fun normalizeMotorLabelForBill(labelText: String, carType: String): String {
    val label = labelText.trim()
    if (label.isBlank()) {
        return ""
    }
    val cleaned = label.replace("-", "").replace("-", "")
    return (if (carType == "私家车") cleaned.replace("汽油", "") else cleaned).trim()
}

// 将发动机文本的能量前缀替换为新的能量类型
private fun rebaseCarMotorEnergy(carMotor: String, newEnergy: String, carType: String): String {
    val motor = carMotor.trim()
    if (motor.isBlank() || motor == "纯电动" || motor == "氢燃料") {
        return newEnergy
    }
    var remainder = motor
    var matchedEnergy = ""
    // Each option is tried in turn on the shrinking remainder, so several space-separated energy
    // words at the start can all be removed.
    for (energy in energyTypeOptions) {
        if (remainder.startsWith("$energy ")) {
            remainder = remainder.substring(energy.length + 1)
            matchedEnergy = energy
        }
    }
    var core = ""
    if (matchedEnergy.isBlank()) {
        for (energy in energyTypeOptions) {
            if (motor == energy) {
                matchedEnergy = energy
            }
        }
    } else {
        core = remainder
    }
    // Text with no known energy word keeps everything and gets the new energy prepended, even for
    // petrol 私家车.
    if (matchedEnergy.isBlank()) {
        return "$newEnergy $motor"
    }
    // Petrol 私家车 store the motor without an energy word; this may return an empty string.
    if (newEnergy == "汽油" && carType == "私家车") {
        return core
    }
    if (core.isNotBlank()) {
        return "$newEnergy $core"
    }
    return newEnergy
}

// 将 Map / JSONObject / JSON 字符串统一转换为 Map
private fun Any?.asCarSystemMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            val map = LinkedHashMap<String, Any?>()
            val keys = keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = opt(key)
            }
            map
        }
        is String -> runCatching { JSONObject(this).asCarSystemMap() }.getOrNull()
        else -> null
    }
}

private fun Any?.asCarSystemString(defaultValue: String = ""): String {
    val value = when {
        this == null || this == JSONObject.NULL -> defaultValue
        this is String -> this
        this is Number || this is Boolean -> toString()
        else -> defaultValue
    }
    return value.trim()
}

private fun Any?.asCarSystemBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) {
        return defaultValue
    }
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y" -> true
            "0", "false", "no", "n" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
