/*
 * Holds bill fields for car alarms, with zero and empty-string defaults so it can be built without
 * arguments.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class AlarmBillInfo(
    val billId: Long = 0L,
    val billType: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val truckType: String = "",
    val carSystem: String = "",
    val seatCount: String = "",
    val headerPrice: String = ""
)
