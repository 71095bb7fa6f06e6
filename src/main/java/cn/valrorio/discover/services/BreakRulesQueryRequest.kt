/*
 * Vehicle identifiers sent with one traffic-violation query.
 */
package cn.valrorio.discover.services

data class BreakRulesQueryRequest(
    val licenseType: String,
    val licensePrefix: String,
    val licenseNumber: String,
    val vin: String,
    val engineNumber: String,
)
