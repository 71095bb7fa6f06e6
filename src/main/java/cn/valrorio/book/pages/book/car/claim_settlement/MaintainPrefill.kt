package cn.valrorio.book.pages.book.car.claim_settlement

/** Booking prefill values. */
private data class MaintainPrefill(
    val drivingLicense: String,
    val vin: String,
    val licensePlate: String,
    val carOwner: String,
    val licenseInfo: String
)
