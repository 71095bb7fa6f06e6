/*
 * Pairs a numeric id with a name; both have defaults.
 */
package cn.valrorio.common.models

data class ZhiboAccount(
    var id: Long = 0,
    var name: String = "",
)
