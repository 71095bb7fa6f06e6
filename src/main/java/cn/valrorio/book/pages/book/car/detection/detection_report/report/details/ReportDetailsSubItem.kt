/*
 * Holds one checked entry with its name, status, media and position; its helpers split the name on
 * a dash and default a blank status.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.details

internal data class ReportDetailsSubItem(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val videoUrl: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0
) {
    /**
     * For "A-B-C" this gives "A"; with no dash it gives the whole name.
     */
    fun displayName(): String = name.substringBefore("-")

    /**
     * For "A-B-C" this gives "B-C"; with no dash it gives an empty string.
     */
    fun displayTip(): String = name.substringAfter("-", missingDelimiterValue = "")

    fun normalized(): ReportDetailsSubItem {
        return if (status.isBlank()) copy(status = "正常") else this
    }

    /**
     * A url not in imgList returns 0, the same as the first image.
     */
    fun imageIndex(url: String): Int = imgList.indexOf(url).takeIf { it >= 0 } ?: 0
}
