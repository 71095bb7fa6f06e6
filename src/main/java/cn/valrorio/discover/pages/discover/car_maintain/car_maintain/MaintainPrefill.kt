/*
 * Carries licence, VIN, plate and owner strings, all required, with no defaults.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

data class MaintainPrefill(
    val drivingLicense: String,
    val vin: String,
    val licensePlate: String,
    val carOwner: String,
    val licenseInfo: String
)
