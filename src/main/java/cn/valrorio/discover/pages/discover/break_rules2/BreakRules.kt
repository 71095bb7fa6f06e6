package cn.valrorio.discover.pages.discover.break_rules2

import androidx.compose.ui.graphics.Color

// Top-level constants for the break-rules pages: route strings, query cost,
// theme colours and the list of licence plate types.
private val BreakRulesRed = Color(0xFFC40000)

/**
 * Codes are two-character strings with leading zeros, and they jump from 27 to 51. Treat them as
 * strings, never as list positions or parsed numbers. The list order is the display order.
 */
val licenseTypes = listOf(
    LicenseTypeItem("01", "大型汽车号牌"),
    LicenseTypeItem("02", "小型汽车号牌"),
    LicenseTypeItem("03", "使馆汽车号牌"),
    LicenseTypeItem("04", "领馆汽车号牌"),
    LicenseTypeItem("05", "境外汽车号牌"),
    LicenseTypeItem("06", "外籍汽车号牌"),
    LicenseTypeItem("07", "两、三轮摩托车号牌"),
    LicenseTypeItem("08", "轻便摩托车号牌"),
    LicenseTypeItem("09", "使馆摩托车号牌"),
    LicenseTypeItem("10", "领馆摩托车号牌"),
    LicenseTypeItem("11", "境外摩托车号牌"),
    LicenseTypeItem("12", "外籍摩托车号牌"),
    LicenseTypeItem("13", "农用运输车号牌"),
    LicenseTypeItem("14", "拖拉机号牌"),
    LicenseTypeItem("15", "挂车号牌"),
    LicenseTypeItem("16", "教练汽车号牌"),
    LicenseTypeItem("17", "教练摩托车号牌"),
    LicenseTypeItem("18", "试验汽车号牌"),
    LicenseTypeItem("19", "试验摩托车号牌"),
    LicenseTypeItem("20", "临时入境汽车号牌"),
    LicenseTypeItem("21", "临时入境摩托车号牌"),
    LicenseTypeItem("22", "临时行驶车号牌"),
    LicenseTypeItem("23", "警用汽车号牌"),
    LicenseTypeItem("24", "警用摩托号牌"),
    LicenseTypeItem("25", "原农机号牌"),
    LicenseTypeItem("26", "香港入出境车号牌"),
    LicenseTypeItem("27", "澳门入出境车号牌"),
    LicenseTypeItem("51", "大型新能源汽车号牌"),
    LicenseTypeItem("52", "小型新能源汽车号牌"),
)

/**
 * The query cost is a whole-number Int, so fractional amounts cannot be expressed.
 */
private const val BREAK_RULES_QUERY_COST = 10
/**
 * Routes are page paths with no leading slash.
 */
private const val BREAK_RULES_RESULT_ROUTE = "pages/discover/break-rules2/result"
private const val BREAK_RULES_RECORDS_ROUTE = "pages/discover/break-rules2/records"
private const val USER_PROTOCOL_ROUTE = "pages/common/protocol/protocol"
/**
 * This is a different shade from BreakRulesRed, so changing one leaves the other unchanged.
 */
private val BreakRulesBannerRed = Color(0xFFD8352A)
