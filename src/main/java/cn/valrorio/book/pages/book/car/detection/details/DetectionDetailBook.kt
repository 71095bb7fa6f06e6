package cn.valrorio.book.pages.book.car.detection.details

/**
 * Book shape used by details page.
 */
internal data class DetectionDetailBook(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false
)
