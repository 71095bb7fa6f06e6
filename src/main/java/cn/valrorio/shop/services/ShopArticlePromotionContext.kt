/*
 * Holds the context an article is promoted under: isCar holds only when type equals the default
 * "车源", and toRouteParams emits five fields, sending billJson as bill and omitting sbId, billId
 * and the car fields.
 */
package cn.valrorio.shop.services

data class ShopArticlePromotionContext(
    val type: String = "车源",
    val name: String = "微店",
    val storeId: Long = 0L,
    val sbId: Long = 0L,
    val billId: Long = 0L,
    val carSystem: String = "",
    val carImage: String = "",
    val shopPrice: String = "",
    val saleStatus: String = "库存",
    val billJson: String = ""
) {
    val isCar: Boolean
        get() = type == "车源"

    fun toRouteParams(): Map<String, Any> {
        return mapOf(
            "type" to type,
            "name" to name,
            "storeId" to storeId,
            "bill" to billJson,
            "saleStatus" to saleStatus
        )
    }
}
