/*
 * Holds one wholesale vehicle bill as an immutable value: the vehicle's identity, truck
 * specifications, media, wholesale price and status, and an optional nested order. Every field has
 * a default, so an instance can be built with no arguments.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

import androidx.annotation.Keep

@Keep
data class WholesaleBillDetail(
    val id: Long = 0L,
    val carImg: WholesaleImageInfo = WholesaleImageInfo(),
    val carImage: WholesaleImageInfo = WholesaleImageInfo(),
    val carVideo: String = "",
    val billType: String = "", //检测类型
    val carType: String = "", //车类型
    val carSystem: String = "",
    val truckType: String = "",
    val carLocation: String = "",
    val carVIN: String = "",
    val isSignature: Boolean = false,
    val order: WholesaleOrder? = null,
    val detectionReportId: Long = 0L,
    val firstLicenceDate: String = "",
    val vehicleMileage: String = "",
    val truckActuator: String = "",
    val zuowei: Int = 0,
    val carInfoType: String = "",
    val trailerType: String = "",
    val suspendType: String = "",
    val axlesNumber: String = "", //轴数
    val truckSeating: String = "", //固定可乘坐人数
    val carMotor: String = "",
    val environmentalStandard: String = "",
    val wholesalePrice: String = "",
    val wholesaleStatus: String = "",
    val days: Int = 0,
    val endTime: String = ""
)
