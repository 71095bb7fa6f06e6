/*
 * Bundles status, package, price, vehicle and owner entries, input flags, pay items, VIN history
 * and scroll position into one immutable value.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

/**
 * No property has a default, so every field must be supplied, and copy() can change single fields.
 */
internal data class MaintainRecordReturnSnapshot(
    val recordStatus: MaintainRecordStatus,
    val pkg: MaintainRecordPkg,
    val price: Float,
    val board: String,
    val drivingLicense: String,
    val vin: String,
    val licenseVin: String,
    val licensePlate: String,
    val carOwner: String,
    val carOwnerId: String,
    val licenseInfo: String,
    val userIsAgree: Boolean,
    val rotateAngle: Float,
    val isVinVerify: Boolean,
    val showVinKeyboard: Boolean,
    val isCursor: Boolean,
    val payItems: List<MaintainRecordPayItem>,
    val hasVipDiscount: Boolean,
    val privilegeLoaded: Boolean,
    val eventName: String,
    val vinHistory: List<VinHistoryRow>,
    val scrollPosition: Int,
)
