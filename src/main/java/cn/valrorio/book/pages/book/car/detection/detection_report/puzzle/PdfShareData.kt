/*
 * Carries a title, summary and image link for sharing, with the type defaulting to PDF.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.puzzle

data class PdfShareData(
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val type: String = "PDF"
)
