/*
 * Holds one car listing's details as an immutable value. Every property has a default, so an
 * instance can be built with no arguments or only some named ones. Missing text becomes an empty
 * string and missing lists become empty.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list.car

/**
 * As a data class, equality and hashing cover all properties, carImg by its own equals. copy
 * changes single fields and keeps the rest.
 */
data class CarData(
    val id: String = "",
    val billId: String = "",
    val carImg: Any? = null,
    val carImgList: List<CarImageData> = emptyList(),
    val carImage: CarImageInfo = CarImageInfo(),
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
