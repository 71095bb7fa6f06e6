package cn.valrorio.book.pages.book.customer.create.components.buy_car.components

/**
 * 购车 - 单张卡片数据
 */
data class BuyCarCardItemData(
    val targetType: String = "",
    val targetId: Long = 0L,
    val targetCarId: Long = 0L,
    val carImg: String = "",
    val carTitle: String = "",
    val carMeta: String = "",
    val priceText: String = "",
    val sourceText: String = "",
    val saleStatus: String = "",
    val billType: String = "",
    val isNew: Boolean = false,
    val isEarnestMoney: Boolean = false,
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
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
    val floorPrice: String = "",
)
