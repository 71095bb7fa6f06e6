/*
 * Holds one store application entry with zero, false or empty defaults, and exports it as a map
 * keyed by property name.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

internal data class StoreApplyItem(
    val id: Long = 0L,
    val date: String = "",
    val portraitUrl: String = "",
    val name: String = "",
    val phone: String = "",
    val agency: Boolean = false,
    val remarks: String = "",
    val storeName: String = ""
) {
    /**
     * Keys match the property names; id stays a Long and agency a Boolean in the map.
     */
    fun toRaw(): Map<String, Any?> {
        return mapOf(
            "id" to id,
            "date" to date,
            "portraitUrl" to portraitUrl,
            "name" to name,
            "phone" to phone,
            "agency" to agency,
            "remarks" to remarks,
            "storeName" to storeName
        )
    }
}
