/*
 * Holds the chosen car's details for the insurance page as strings, and keeps the original map in
 * raw.
 */
package cn.valrorio.discover.pages.discover.car_insurance

data class InsuranceCarInfo(
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carId: String = "",
    val carPrice: String = "",
    val zuowei: String = "",
    val carType: String = "私家车",
    val raw: Map<String, Any?> = emptyMap()
) {
    /**
     * Shows a prompt when carSystem is empty or only whitespace.
     */
    val displayName: String
        get() = carSystem.ifBlank { "请选择品牌车型" }

    fun toRouteMap(): Map<String, Any?> {
        // On a key clash the right-hand map wins. A raw entry "carId" to "old" is replaced by the
        // field's value, and raw's other keys pass through.
        return raw + linkedMapOf(
            "carSystem" to carSystem,
            "carMotor" to carMotor,
            "carGearbox" to carGearbox,
            "carBrandId" to carBrandId,
            "carSeriesId" to carSeriesId,
            "carId" to carId,
            "carPrice" to carPrice,
            "zuowei" to zuowei,
            "carType" to carType
        )
    }
}
