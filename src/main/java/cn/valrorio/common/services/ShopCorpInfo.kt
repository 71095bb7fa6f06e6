/*
 * Holds a store's corporate name, license, binding and status, plus an untyped corps list.
 */
package cn.valrorio.common.services

data class ShopCorpInfo(
    val storeId: Long = 0L,
    val corpName: String = "",
    val corpLicense: String = "",
    val bindCorp: String = "",
    val corpStatus: String = "",
    val corps: List<Any?> = emptyList()
)
