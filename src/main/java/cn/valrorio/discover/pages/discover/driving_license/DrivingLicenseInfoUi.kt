/*
 * Immutable set of ten string fields for the license screen; each defaults to empty, so a partly
 * filled result still constructs.
 */
package cn.valrorio.discover.pages.discover.driving_license

internal data class DrivingLicenseInfoUi(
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
