package cn.valrorio.book.pages.book.car.detection.details

/**
 * Detail target identified by its name.
 */
internal data class DetectionDetailTarget(
    val name: String = ""
)
