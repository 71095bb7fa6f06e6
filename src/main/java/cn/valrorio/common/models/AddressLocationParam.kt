/*
 * Pairs a province and a city name, both empty strings by default.
 */
package cn.valrorio.common.models

data class AddressLocationParam(
    var province: String = "",
    var city: String = ""
)
