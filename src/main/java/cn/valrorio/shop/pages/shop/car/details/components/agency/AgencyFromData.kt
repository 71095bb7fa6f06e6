/*
 * Carries store, user, contact, book and pricing fields plus a nested store location as one
 * immutable value record.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

/**
 * Every parameter is defaulted, so AgencyFromData() yields zero ids, blank strings and showTip
 * false.
 */
data class AgencyFromData(
    val type: String = "",
    val storeId: Long = 0,
    val userId: Long = 0,
    val fromShopUserId: Long = 0,
    val storePortrait: String = "",
    val storeName: String = "",
    val nickname: String = "",
    val wx: String = "",
    val phone: String = "",
    val showTip: Boolean = false,
    val bookName: String = "",
    val portraitUrl: String = "",
    val salePrice: String = "",
    val floorPrice: String = "",
    val sbId: Long = 0,
    val agencyRemarks: String = "",
    val storeLocation: AgencyStoreLocation = AgencyStoreLocation(),
)
