package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import androidx.compose.ui.graphics.Color
import kotlin.text.Regex

private val statisticsAmountNonNumericRegex = Regex("[^0-9.-]")

/**
 * 解析统计页面中的金额字符串。
 *
 * 无法解析时返回 0。
 */
private fun String.parseStatisticsAmount(): Double {
    // Keeps only digits, dots and minus signs, so "¥1,234.50" parses as 1234.5; leftovers like
    // "1-2" still fail and count as 0.
    return replace(",", "")
        .replace(statisticsAmountNonNumericRegex, "")
        .toDoubleOrNull()
        ?: 0.0
}

/**
 * 盈利使用红色、亏损使用绿色、持平使用黑色的统计配色。
 */
private fun profitValueColor(
    value: String,
    redColor: Color,
    greenColor: Color,
    blackColor: Color
): Color {
    val amount = value.parseStatisticsAmount()
    // Zero and unparseable text both fall through to blackColor.
    return when {
        amount > 0 -> redColor
        amount < 0 -> greenColor
        else -> blackColor
    }
}

/**
 * 仅正数使用 positiveColor、其余使用黑色的统计配色。
 */
private fun positiveValueColor(
    value: String,
    positiveColor: Color,
    blackColor: Color
): Color {
    return if (value.parseStatisticsAmount() > 0) positiveColor else blackColor
}
