package cn.valrorio.book.pages.book.car.create.components

import java.util.Calendar

/**
 * 根据首次上牌日期（YYYY-MM）推导下次年检日期（YYYY-MM）。
 * 规则：车龄 6 年及以内为上牌后第 6 年（满 6 年且已过上牌月份则为第 10 年）；
 * 7–10 年为上牌后第 10 年（满 10 年且已过上牌月份则为第 11 年）；超过 10 年则每年一检。
 */
private fun deriveAnnualInspectionByFirstLicence(firstLicenceDate: String): String {
    if (!firstLicenceDate.contains("-")) return ""
    val parts = firstLicenceDate.split("-")
    val firstYear = parts.getOrNull(0)?.toIntOrNull() ?: return ""
    val firstMonth = parts.getOrNull(1)?.toIntOrNull() ?: return ""
    if (firstMonth <= 0) return ""

    val now = Calendar.getInstance()
    val currentYear = now.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, so add 1 to compare with the 1–12 month parsed from the input.
    val currentMonth = now.get(Calendar.MONTH) + 1
    // Age is the difference in calendar years only; the month check in each branch decides whether
    // the due date has already passed.
    val age = currentYear - firstYear

    val nextYear = when {
        age <= 6 -> {
            // For example, first licence 2018-03 checked in 2024-05 gives age 6 with the month
            // passed, so the result is 2028-03.
            if (age == 6 && currentMonth > firstMonth) firstYear + 10 else firstYear + 6
        }
        age > 10 -> if (currentMonth > firstMonth) currentYear + 1 else currentYear
        else -> if (age == 10 && currentMonth > firstMonth) firstYear + 11 else firstYear + 10
    }
    if (nextYear <= 0) return ""
    return "$nextYear-${firstMonth.toString().padStart(2, '0')}"
}

// 优先显示城市，其次省份，都为空时默认北京
private fun toDisplayLocationText(province: String, city: String): String {
    val p = province.trim()
    val c = city.trim()
    return when {
        c.isNotBlank() -> c
        p.isNotBlank() -> p
        else -> "北京"
    }
}

private fun Any?.asVinMap(): Map<String, Any?>? {
    if (this is Map<*, *>) {
        // Keys become strings through toString, so a null key becomes "null". If two keys map to
        // the same string, the later entry wins.
        return this.entries.associate { (k, v) -> k.toString() to v }
    }
    return null
}

private fun Any?.vinAsString(defaultValue: String = ""): String {
    return when (this) {
        null -> defaultValue
        is String -> this
        is Number -> this.toString()
        is Boolean -> if (this) "true" else "false"
        else -> this.toString()
    }
}

private fun Any?.vinAsLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}
