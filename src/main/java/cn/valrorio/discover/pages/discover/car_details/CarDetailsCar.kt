/*
 * Holds one car's string fields, all empty by default, alongside an untyped raw map; builds a
 * display title and merges everything back into one flat map.
 */
package cn.valrorio.discover.pages.discover.car_details

data class CarDetailsCar(
    val carId: String = "",
    val carBrandId: String = "",
    val carSeriesId: String = "",
    val carModelId: String = "",
    val pinpai: String = "",
    val chexi: String = "",
    val carSystem: String = "",
    val carMotor: String = "",
    val carGearbox: String = "",
    val zhidaojia: String = "",
    val zuowei: String = "",
    val logo: String = "",
    val raw: Map<String, Any> = emptyMap()
) {
    /**
     * Joins the non-blank parts with spaces, so "A", "", "B" gives "A B"; if all three are blank
     * it falls back to the fixed title.
     */
    val displayTitle: String
        get() = listOf(pinpai, chexi, carSystem)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "车型详情" }

    fun toRouteMap(): Map<String, Any> {
        // Typed fields sit on the right of the plus, so they overwrite same-named keys from raw;
        // other raw keys pass through unchanged.
        return raw + linkedMapOf(
            "carId" to carId,
            "carBrandId" to carBrandId,
            "carSeriesId" to carSeriesId,
            "carModelId" to carModelId,
            "pinpai" to pinpai,
            "chexi" to chexi,
            "carSystem" to carSystem,
            "carMotor" to carMotor,
            "carGearbox" to carGearbox,
            "zhidaojia" to zhidaojia,
            "zuowei" to zuowei,
            "logo" to logo
        )
    }
}
