/*
 * Holds one VIN query record with empty-string defaults, and derives from its fields a list key, a
 * display name and a nested payload map of VIN, joined description and three ids.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.query

data class VinQueryItem(
    val id: Int = 0,
    val vin: String = "",
    val createTime: String = "",
    val pinpai: String = "",
    val chexi: String = "",
    val niankuan: String = "",
    val chexing: String = "",
    val zhidaojia: String = "",
    val pinpaiId: String = "",
    val chexiId: String = "",
    val chexingId: String = "",
    val img: String = "",
) {
    // Records without a server id are keyed by VIN and query time instead
    val stableKey: String
        get() = if (id > 0) "vin-query-$id" else "vin-query-$vin-$createTime"

    /**
     * Empty when chexing is blank; otherwise niankuan 2020 gives "… 2020款 …", and trim removes the
     * edge space left by a blank pinpai.
     */
    val carName: String
        get() = if (chexing.isBlank()) "" else "$pinpai $chexi ${niankuan}款 $chexing".trim()

    fun toCarResetPayload(): Map<String, Any> {
        // Blank parts are dropped before joining, but the year part always contains 款, so it stays
        // even when niankuan is blank.
        val carSystem = listOf(
            pinpai,
            chexi,
            "${niankuan}款",
            chexing,
            zhidaojia,
        ).filter { it.isNotBlank() }.joinToString(separator = " ")

        return mapOf(
            "vin" to vin,
            "car" to mapOf(
                "carSystem" to carSystem,
                "carBrandId" to pinpaiId,
                "carSeriesId" to chexiId,
                "carId" to chexingId,
            ),
        )
    }
}
