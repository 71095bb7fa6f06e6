/*
 * Holds one wholesale vehicle record as an immutable data class; every property has a default, so
 * an instance can be built with no arguments and changed through copy.
 */
package cn.valrorio.msg.pages.msg.chat.components.wholesale_car

/**
 * Dates, mileage, axle counts and prices are kept as raw strings, so any parsing falls to the
 * caller, while carImg is typed Any? and may hold any value or null.
 */
data class WholesaleCarData(
    val id: String = "",
    val billId: String = "",
    val carImg: Any? = null,
    val carImgList: List<WholesaleCarImageData> = emptyList(),
    val carImage: WholesaleCarImageInfo = WholesaleCarImageInfo(),
    val img: String = "",
    val carVideo: String = "",
    val billType: String = "",
    val carType: String = "",
    val carSystem: String = "",
    val carBrand: String = "",
    val carSeries: String = "",
    val carModel: String = "",
    val name: String = "",
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val truckType: String = "",
    val truckActuator: String = "",
    val trailerType: String = "",
    val suspendType: String = "",
    val axlesNumber: String = "",
    val truckSeating: String = "",
    val carMotor: String = "",
    val environmentalStandard: String = "",
    val carLocation: String = "",
    val location: String = "",
    val wholesalePrice: String = "",
    val salePrice: String = "",
    val price: String = "",
    val priceTxt: String = "",
    val carVIN: String = ""
)
