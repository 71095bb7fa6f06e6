/*
 * Models one VIN error record with a derived list key, a display name and a route map for
 * navigation.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

/**
 * VIN 错误列表条目模型
 */
internal data class VinErrorItem(
    val id: Int = 0,
    val vin: String = "",
    val createTime: String = "",
    val pinpai: String = "",
    val chexi: String = "",
    val niankuan: String = "",
    val chexing: String = "",
    val status: String = "",
    val failReason: String = "",
    val img: String = "",
    val rawData: Map<String, Any?> = emptyMap(),
) {
    /**
     * A positive id gives "vin-error-7"; otherwise vin, createTime and status form the key.
     */
    val stableKey: String
        get() = if (id > 0) {
            "vin-error-$id"
        } else {
            "vin-error-$vin-$createTime-$status"
        }

    /**
     * Empty when chexing is blank; a blank niankuan drops the 款 part, so "A", "B", "", "C" yields
     * "A B  C" with a double inner space.
     */
    val carName: String
        get() =
            if (chexing.isBlank()) {
                ""
            } else {
                "$pinpai $chexi ${if (niankuan.isBlank()) "" else "${niankuan}款"} $chexing".trim()
            }

    /**
     * Typed fields are added after rawData, so they override any rawData entries with the same
     * key.
     */
    fun toRouteMap(): Map<String, Any?> = rawData + linkedMapOf(
        "id" to id,
        "vin" to vin,
        "createTime" to createTime,
        "pinpai" to pinpai,
        "chexi" to chexi,
        "niankuan" to niankuan,
        "chexing" to chexing,
        "status" to status,
        "failReason" to failReason,
        "img" to img,
    )
}
