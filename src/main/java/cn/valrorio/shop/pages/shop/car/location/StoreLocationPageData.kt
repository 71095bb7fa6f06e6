/*
 * Holds a store's location fields with blank or zero defaults. From them it derives whether the
 * coordinates are usable and which text to show or navigate with.
 */
package cn.valrorio.shop.pages.shop.car.location

private data class StoreLocationPageData(
    val storeName: String = "",
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
) {
    /**
     * Rejects NaN, infinite and out-of-range values, and the (0.0, 0.0) default: for example,
     * longitude 0.0 with latitude 0.0 gives false.
     */
    val hasCoordinate: Boolean
        get() = longitude.isFinite() && latitude.isFinite() &&
            longitude in -180.0..180.0 &&
            latitude in -90.0..90.0 &&
            !(longitude == 0.0 && latitude == 0.0)

    /**
     * A blank address falls back to the trimmed, deduplicated province and city, so " X " and "X"
     * give "X". After that come title and then 未定位.
     */
    val displayAddress: String
        get() = address.ifBlank {
            listOf(province, city)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString("")
        }.ifBlank { title }.ifBlank { "未定位" }

    /**
     * Ends at displayAddress, so the result is never blank.
     */
    val navigationName: String
        get() = title.ifBlank { storeName }.ifBlank { displayAddress }
}
