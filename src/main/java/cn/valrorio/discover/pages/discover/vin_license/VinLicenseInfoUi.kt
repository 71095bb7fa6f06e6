/*
 * Holds the vehicle-licence fields shown for a VIN, all as strings, including plate, owner, model,
 * engine number and dates.
 */
package cn.valrorio.discover.pages.discover.vin_license

/**
 * Empty strings are the defaults, so a blank instance can stand in until licence data is filled
 * in.
 */
data class VinLicenseInfoUi(
    val plateNumber: String = "",
    val vehicleType: String = "",
    val owner: String = "",
    val useCharacter: String = "",
    val address: String = "",
    val model: String = "",
    val vin: String = "",
    val engineNumber: String = "",
    val registerDate: String = "",
    val issueDate: String = "",
)
