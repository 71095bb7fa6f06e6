/*
 * Immutable holder of six string fields; each field defaults to empty, so a no-argument instance
 * can be built.
 */
package cn.valrorio.common.models

data class BillCustomerDisCarSystem(
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carId: String = ""
)
