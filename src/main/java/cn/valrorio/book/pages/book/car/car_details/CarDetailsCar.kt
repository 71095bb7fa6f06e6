/*
 * Holds a car model's identifiers and text fields, each empty by default, plus a raw map. It
 * derives a display title and a route map that lays the typed fields over the raw entries.
 */
package cn.valrorio.book.pages.book.car.car_details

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
     * Joins the non-blank pinpai, chexi and carSystem values with spaces, so "A", "", "C" gives "A
     * C". If all three are blank, it falls back to the fixed title.
     */
    val displayTitle: String
        get() = listOf(pinpai, chexi, carSystem)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "车型详情" }

    fun toRouteMap(): Map<String, Any?> {
        // Map plus lets right-hand keys win, so typed fields replace raw entries with the same
        // key.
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
