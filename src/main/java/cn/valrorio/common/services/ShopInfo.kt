/*
 * Minimal store identity: id, display name and logo, all defaulting empty.
 */
package cn.valrorio.common.services

data class ShopInfo(
    val storeId: Long = 0L,
    val storeName: String = "",
    val storeLogo: String = ""
)
