/*
 * Groups six text fields on a vehicle's licence, VIN, plate and owner; each defaults to an empty
 * string.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

data class MaintainRecordPrefill(
    val drivingLicense: String = "",
    val vin: String = "",
    val licensePlate: String = "",
    val carOwner: String = "",
    val carOwnerId: String = "",
    val licenseInfo: String = "",
)
