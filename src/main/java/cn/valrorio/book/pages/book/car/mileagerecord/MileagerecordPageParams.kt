/*
 * Holds the Mileagerecord page's arguments as one immutable value, with every field defaulted so
 * callers set only what they need.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

/**
 * Being a data class, copy() changes chosen fields and equality compares all of them, including
 * the nested mileagerecord. overviewAuthOverride defaults to true while its companion
 * hasOverviewAuthOverride defaults to false.
 */
internal data class MileagerecordPageParams(
        val type: String = "查看",
        val billId: Long = 0,
        val bookId: Long = 0,
        val carSystem: String = "",
        val billType: String = "",
        val firstLicenceDate: String = "",
        val departureDate: String = "",
        val carType: String = "",
        val truckType: String = "",
        val seatCount: String = "",
        val headerPrice: String = "",
        val isXny: Boolean = false,
        val mileagerecord: MileagerecordData = MileagerecordData(),
        val canModifyInfo: Boolean = true,
        val modifyMileagerecord: Boolean = true,
        val callbackId: String = "",
        val closed: Boolean = false,
        val targetName: String = "",
        val hasTarget: Boolean = false,
        val hasOverviewAuthOverride: Boolean = false,
        val overviewAuthOverride: Boolean = true,
)
