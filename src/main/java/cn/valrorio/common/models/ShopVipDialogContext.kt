/*
 * Holds store details as var fields, so they can be set after construction.
 */
package cn.valrorio.common.models

data class ShopVipDialogContext(
    var storeId: Long = 0L,
    var storeName: String = "",
    var storeRole: String = "",
    var ownerPhone: String = "",
)
