/*
 * Province and city, both empty by default; with city blank and province set, displayText shows
 * the province.
 */
package cn.valrorio.discover.pages.discover.driving_license

internal data class DrivingLicenseLocationUi(
    val province: String = "",
    val city: String = "",
) {
    /** 优先显示城市，其次省份，都为空时显示占位文字。 */
    val displayText: String
        get() = city.ifBlank { province }.ifBlank { "请选择" }
}
