/*
 * Bundles two report image strings with skeleton, water and fire item lists, all empty by default.
 */
package cn.valrorio.book.services

data class DetectionReportData(
    val skeletonImg: String = "",
    val facadeImg: String = "",
    val skeleton: List<DetectionReportItem> = emptyList(),
    val water: List<DetectionReportItem> = emptyList(),
    val fire: List<DetectionReportItem> = emptyList(),
)
