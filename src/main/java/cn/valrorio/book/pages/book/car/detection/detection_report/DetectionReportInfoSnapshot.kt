/*
 * Groups one detection report's info with its skeleton, water and fire section lists, all empty by
 * default.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportInfoSnapshot(
    val info: DetectionReportInfo = DetectionReportInfo(),
    val skeletonList: List<DetectionReportSection> = emptyList(),
    val waterList: List<DetectionReportSection> = emptyList(),
    val fireList: List<DetectionReportSection> = emptyList()
)
