/*
 * Holds the text fields of one vehicle bill being compared, along with a nested CompareCarInfo.
 * Every field has a default, so a bill can be built from only the known fields.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

data class CompareBill(
    val vin: String = "",
    val carInfo: CompareCarInfo = CompareCarInfo(),
    val departureDate: String = "",
    val firstLicenceDate: String = "",
    val carLocation: String = "",
    val licenseAttribution: String = "",
    val vehicleMileage: String = "",
    val carGearbox: String = "",
    val environmentalStandard: String = "",
    val annualInspection: String = "",
    val compulsoryInsurance: String = "",
    val commercialInsurance: String = "",
    val useProperty: String = "",
    val carColor: String = "",
    val keysCount: String = ""
)
