/*
 * Holds driving-license fields: vin, drivingLicense, carOwner and licensePlate are required; the
 * rest are nullable and default to null, including the rawInfo map.
 */
package cn.valrorio.common.services

data class CommonDrivingLicenseInfo(
    val vin: String,
    val drivingLicense: String,
    val carOwner: String,
    val licensePlate: String,
    val engineNumber: String? = null,
    val registerDate: String? = null,
    val issueDate: String? = null,
    val brandModel: String? = null,
    val useCharacter: String? = null,
    val vehicleType: String? = null,
    val address: String? = null,
    val rawInfo: Map<String, Any?>? = null
)
