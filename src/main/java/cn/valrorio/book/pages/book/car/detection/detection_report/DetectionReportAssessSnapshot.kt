/*
 * Holds one snapshot of an assessment: a star count, several price and cost values kept as text,
 * and a remarks string beside each one.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportAssessSnapshot(
    val carStar: Int = 0,
    val conditionRemarks: String = "",
    val estPrice: String = "",
    val estPriceRemarks: String = "",
    val servCosts: String = "",
    val servCostsRemarks: String = "",
    val assessPrice: String = "",
    val assessPriceRemarks: String = "",
    val ownerPrice: String = "",
    val ownerPriceRemarks: String = ""
)
