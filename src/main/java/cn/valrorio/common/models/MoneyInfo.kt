/*
 * Pairs a name with a Double value, defaulting to empty and 0.0.
 */
package cn.valrorio.common.models

data class MoneyInfo (
    var name : String = "",
    var value : Double = 0.0
)
