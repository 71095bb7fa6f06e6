/*
 * Holds one contact's identity, phone and wx handles, customer count, loosely typed business flags
 * and source map.
 */
package cn.valrorio.common.services

data class ShopBusinessContact(
    val userId: Long = 0L,
    val nickname: String = "",
    val portrait: String = "",
    val phone: String = "",
    val wx: String = "",
    val customers: Int = 0,
    val isBusinessOff: Any? = null,
    val isBusinessShow: Any? = null,
    val rawData: Map<String, Any?> = emptyMap()
)
