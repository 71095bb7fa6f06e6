/*
 * Holds in one immutable value the agreement and signature flags, VIN and license text, VIN
 * keyboard and cursor flags, image rotation, scale and offset, price and package data, VIP flags,
 * VIN history and a scroll position.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

import androidx.compose.ui.geometry.Offset

/**
 * As a data class it gets structural equals, hashCode and copy; each loaded flag sits beside the
 * value it marks.
 */
internal data class MaintainReturnSnapshot(
    val userIsAgree: Boolean,
    val userIsSignature: Boolean,
    val authSignature: Boolean,
    val drivingLicense: String,
    val vin: String,
    val licenseVin: String,
    val licensePlate: String,
    val carOwner: String,
    val licenseInfo: String,
    val isVinVerify: Boolean,
    val showVinKeyboard: Boolean,
    val isCursor: Boolean,
    val rotateAngle: Float,
    val imageScale: Float,
    val imageOffset: Offset,
    val price: Double,
    val priceLoaded: Boolean,
    val pkg: MaintainPkg,
    val pkgLoaded: Boolean,
    val pros: List<MaintainPro>,
    val maintainItems: List<MaintainPayItem>,
    val recordStatus: MaintainRecordStatus,
    val maintainBoard: String,
    val hasVipDiscount: Boolean,
    val privilegeLoaded: Boolean,
    val qPro: Boolean,
    val eventName: String,
    val vinHistory: List<VinHistoryRow>,
    val scrollPosition: Int
)
