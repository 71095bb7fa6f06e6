/*
 * Pairs an expression string with its result string, both empty by default.
 */
package cn.valrorio.discover.pages.discover.calculator.components

internal data class CalculatorRecord(
    val exp: String = "",
    val result: String = ""
)
