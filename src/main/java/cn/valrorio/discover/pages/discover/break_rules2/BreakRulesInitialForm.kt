/*
 * Holds the starting license number, VIN and engine number, each empty by default.
 */
package cn.valrorio.discover.pages.discover.break_rules2

internal data class BreakRulesInitialForm(
    val licenseNumber: String = "",
    val vin: String = "",
    val engineNumber: String = "",
)
