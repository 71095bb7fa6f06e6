/*
 * Immutable record of twelve string fields, each defaulting to empty.
 */
package cn.valrorio.common.models

data class BillDetailDrivingLicense(
    val vin: String = "",
    val licenseAttribution: String = "",
    val plateNumber: String = "",
    val vehicleType: String = "",
    val useCharacter: String = "",
    val model: String = "",
    val engineNumber: String = "",
    val registerDate: String = "",
    val issueDate: String = "",
    val address: String = "",
    val owner: String = "",
    val imgUrl: String = ""
)
