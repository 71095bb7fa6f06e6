/*
 * A shop owned by a pay-for account, read from a server map.
 */
package cn.valrorio.payment.models

data class PayForShop(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storePortrait: String = ""
) {
    /**
     * Each field falls back to a shorter key: "id", "name" and "portrait".
     */
    constructor(data: Map<String, Any?>) : this(
        storeId = data["storeId"].asLong(data["id"].asLong()),
        storeName = data["storeName"].asText(data["name"].asText()),
        storePortrait = data["storePortrait"].asText(data["portrait"].asText())
    )
}
