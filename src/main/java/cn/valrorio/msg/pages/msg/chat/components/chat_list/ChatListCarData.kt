/*
 * Defines an immutable vehicle record whose 31 properties all have defaults, so an instance can be
 * built empty or from partial data.
 */
package cn.valrorio.msg.pages.msg.chat.components.chat_list

/**
 * With every parameter defaulted, Kotlin adds a no-argument constructor; unset text reads as an
 * empty string rather than null, carImg alone is nullable and untyped, and numeric-looking values
 * such as mileage and prices stay strings needing parsing.
 */
data class ChatListCarData(
    val id: String = "",
    val billId: String = "",
    val carImg: Any? = null,
    val carImgList: List<ChatListCarImageData> = emptyList(),
    val carImage: ChatListCarImageInfo = ChatListCarImageInfo(),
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
