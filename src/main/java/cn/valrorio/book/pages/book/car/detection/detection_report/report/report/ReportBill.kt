/*
 * Holds one car detection bill as string fields, plus a nested car info and car image, and turns
 * it into a map keyed by the same field names. Nested objects become nested maps, so the result
 * contains only strings and maps.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

/**
 * Every field has a default: an empty string or an empty nested object. ReportBill() therefore
 * builds a blank bill, and callers can set only the fields they know through named arguments or
 * copy().
 */
data class ReportBill(
    val carInfo: ReportBillCarInfo = ReportBillCarInfo(),
    val carImage: ReportBillCarImage = ReportBillCarImage(),
    val carVIN: String = "",
    val departureDate: String = "",
    val carType: String = "",
    val billType: String = "",
    val firstLicenceDate: String = "",
    val carLocation: String = "",
    val vehicleMileage: String = "",
    val licenseAttribution: String = "",
    val carGearbox: String = "",
    val environmentalStandard: String = "",
    val annualInspection: String = "",
    val useProperty: String = "",
    val compulsoryInsurance: String = "",
    val carColor: String = "",
    val commercialInsurance: String = "",
    val keysCount: String = ""
) {
    /**
     * Every field is included even when it is empty. Of ReportBillCarImage, only first is read.
     */
    fun toPayload(): Map<String, Any> {
        // mapOf keeps insertion order, so iterating the payload yields the keys in the order
        // listed here.
        return mapOf(
            "carInfo" to mapOf(
                "pinpai" to carInfo.pinpai,
                "chexi" to carInfo.chexi,
                "chexing" to carInfo.chexing
            ),
            "carImage" to mapOf("first" to carImage.first),
            "carVIN" to carVIN,
            "departureDate" to departureDate,
            "carType" to carType,
            "billType" to billType,
            "firstLicenceDate" to firstLicenceDate,
            "carLocation" to carLocation,
            "vehicleMileage" to vehicleMileage,
            "licenseAttribution" to licenseAttribution,
            "carGearbox" to carGearbox,
            "environmentalStandard" to environmentalStandard,
            "annualInspection" to annualInspection,
            "useProperty" to useProperty,
            "compulsoryInsurance" to compulsoryInsurance,
            "carColor" to carColor,
            "commercialInsurance" to commercialInsurance,
            "keysCount" to keysCount
        )
    }
}
