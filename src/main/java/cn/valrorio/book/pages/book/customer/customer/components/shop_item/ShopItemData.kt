/*
 * Immutable holder for one shop item's text fields, flags and image; as a data class it gets
 * equals, hashCode and copy for changing single fields.
 */
package cn.valrorio.book.pages.book.customer.customer.components.shop_item

/**
 * Every parameter has a default, so ShopItemData() yields empty strings, both flags false and an
 * empty carImg.
 */
data class ShopItemData(
    val carImg: ShopItemImage = ShopItemImage(),
    val billType: String = "",
    val isNew: Boolean = false,
    val isEarnestMoney: Boolean = false,
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val truckActuator: String = "",
    val trailerType: String = "",
    val suspendType: String = "",
    val axlesNumber: String = "",
    val truckSeating: String = "",
    val carMotor: String = "",
    val location: String = "",
    val carLocation: String = "",
    val externalBiddingPrice: String = "",
    val floorPrice: String = ""
)
