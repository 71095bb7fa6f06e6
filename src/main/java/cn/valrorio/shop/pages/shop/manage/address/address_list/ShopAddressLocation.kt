/*
 * Models a shop address with optional region details and coordinates for request payloads.
 * toPayloadMap always holds address, province, city and location, and adds ad_info, title and
 * point only when they are present; toModifyLocationJson wraps that map under location beside
 * top-level address, province and city.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

import org.json.JSONObject

data class ShopAddressLocation(
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val location: String = "",
    val adInfo: AddressListAdInfo? = null,
    val title: String = "",
    val point: AddressListPoint? = null,
) {
    fun toPayloadMap(): Map<String, Any?> = buildMap {
        put("address", address)
        put("province", province)
        put("city", city)
        put("location", location)
        adInfo?.let {
            put(
                "ad_info",
                mapOf(
                    "province" to it.province,
                    "adcode" to it.adcode,
                    "city" to it.city,
                    "district" to it.district,
                ),
            )
        }
        if (title.isNotBlank()) put("title", title)
        point?.let { put("point", mapOf("lng" to it.lng, "lat" to it.lat)) }
    }

    fun toModifyLocationJson(): String {
        val loc = toPayloadMap()
        // Top-level province and city prefer the adInfo values, but the nested location map keeps
        // this object's own fields.
        val province = adInfo?.province ?: province
        val city = adInfo?.city ?: city
        return JSONObject(
            mapOf(
                "location" to JSONObject(loc),
                "address" to address,
                "province" to province,
                "city" to city,
            ),
        ).toString()
    }
}
