package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.runtime.State

// Keeps only digits and the first dot, and cuts the fraction to two digits.
private fun sanitizeSaleMoneyText(value: String): String {
    val raw = value.trim().replace(Regex("\\s"), "")
    if (raw.isEmpty()) return ""

    val filtered = raw.replace(Regex("[^0-9.]"), "")
    val firstDotIndex = filtered.indexOf('.')
    val merged = if (firstDotIndex >= 0) {
        val left = filtered.substring(0, firstDotIndex + 1)
        val right = filtered.substring(firstDotIndex + 1).replace(".", "")
        left + right
    } else {
        filtered
    }

    // Input with no digits, or only dots, gives an empty string rather than ".".
    if (merged.isEmpty() || merged == ".") return ""

    return if (firstDotIndex >= 0) {
        val parts = merged.split(".")
        // Cuts without rounding, so "12.345" becomes "12.34" and "1.2.3" becomes "1.23".
        if (parts.size > 1 && parts[1].length > 2) {
            "${parts[0]}.${parts[1].substring(0, 2)}"
        } else {
            merged
        }
    } else {
        merged
    }
}

private fun hasSaleMoneyPrecisionOverflow(value: String): Boolean {
    val raw = value.trim().replace(Regex("\\s"), "")
    val dotIndex = raw.indexOf('.')
    if (dotIndex < 0) return false
    // Extra dots are dropped before counting, matching how sanitizeSaleMoneyText merges them.
    val fraction = raw.substring(dotIndex + 1).replace(".", "")
    return fraction.length > 2
}

private fun normalizeSaleDateText(dateText: String): String {
    // A time after the first space is dropped, so "2024/3/5 10:00" gives "2024-03-05".
    val raw = dateText.trim().replace("/", "-").split(" ").firstOrNull().orEmpty()
    val match = Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").matchEntire(raw) ?: return ""
    val year = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return ""
    val month = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return ""
    val day = match.groupValues.getOrNull(3)?.toIntOrNull() ?: return ""
    // Only the ranges are checked; the day is not checked against the month's length.
    if (month !in 1..12 || day !in 1..31) return ""
    return year.toString().padStart(4, '0') + "-" +
        month.toString().padStart(2, '0') + "-" +
        day.toString().padStart(2, '0')
}

private fun readSaleMoneyRowFlag(state: State<Boolean>): Boolean = state.value

private fun readSaleChildPersonFlag(state: State<Boolean>): Boolean = state.value

private fun readSaleChildFilesFlag(state: State<Boolean>): Boolean = state.value
