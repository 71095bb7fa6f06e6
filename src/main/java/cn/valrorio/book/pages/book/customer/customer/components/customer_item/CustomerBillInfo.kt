/*
 * Holds one bill's vehicle, sale and pricing details as an immutable value, with typed fields next
 * to an untyped raw map of values.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * Every parameter has a default, so CustomerBillInfo() gives an empty record with billId 0, all
 * flags false, the strings empty and raw an empty map; mileage and the two prices are kept as
 * unparsed strings.
 */
data class CustomerBillInfo(
    val billId: Long = 0,
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val getCarChannel: String = "",
    val billType: String = "",
    val carImage: CustomerItemCarImage = CustomerItemCarImage(),
    val loans: Boolean = false,
    val isNew: Boolean = false,
    val isEarnestMoney: Boolean = false,
    val carType: String = "",
    val truckType: String = "",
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
    val raw: Map<String, Any?> = emptyMap(),
)
