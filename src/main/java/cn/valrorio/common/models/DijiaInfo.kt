/*
 * Mutable name and Double value plus a boolean flag; the defaults are an empty name, 0.0 and
 * false.
 */
package cn.valrorio.common.models

data class DijiaInfo(
    var showChengben: Boolean = false,
    var name: String = "",
    var value: Double = 0.0,
)
