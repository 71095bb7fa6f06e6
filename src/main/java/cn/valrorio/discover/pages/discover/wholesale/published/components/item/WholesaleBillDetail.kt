/*
 * Holds one wholesale vehicle listing's details as an immutable value, with a default for every
 * field so an instance can be built from partial data. Both image fields use WholesaleImageInfo,
 * and order is the only nullable field.
 */
package cn.valrorio.discover.pages.discover.wholesale.published.components.item

/**
 * As a data class, its equality, hashing and copy() cover every constructor property, so two
 * details that differ in any field, order included, are unequal. Price, mileage and status are
 * held as text, not numbers.
 */
data class WholesaleBillDetail(
    val carImg: WholesaleImageInfo = WholesaleImageInfo(),
    val carImage: WholesaleImageInfo = WholesaleImageInfo(),
    val carVideo: String = "",
    val billType: String = "",
    val carType: String = "",
    val carSystem: String = "",
    val truckType: String = "",
    val carLocation: String = "",
    val carVIN: String = "",
    val isSignature: Boolean = false,
    val order: WholesaleOrder? = null,
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val truckActuator: String = "",
    val zuowei: Int = 0,
    val carInfoType: String = "",
    val trailerType: String = "",
    val suspendType: String = "",
    val axlesNumber: String = "",
    val truckSeating: String = "",
    val carMotor: String = "",
    val environmentalStandard: String = "",
    val wholesalePrice: String = "",
    val wholesaleStatus: String = ""
)
