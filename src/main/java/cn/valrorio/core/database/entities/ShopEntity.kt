package cn.valrorio.core.database.entities

/**
 * 店面实体
 */
data class ShopEntity(
    var id: Long = 0,

    val userId: Long = 0L,
    val storeId: Long = 0L,
    val storeName: String = "",
    val storeNumber: String = "",
    val contactCount: Int = 0,
    val stockCount: Int = 0,
    val vipStatus: String = "",
    val sharePrize: Int = 0,
    var sortOrder: Int = 0,
    val jsonData: String = ""
)
