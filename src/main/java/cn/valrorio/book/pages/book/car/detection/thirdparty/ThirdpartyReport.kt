package cn.valrorio.book.pages.book.car.detection.thirdparty

/** Route 中携带的报告引用。 */
internal data class ThirdpartyReport(
    val bindId: Long = 0L,
    val reportId: Long = 0L,
    val token: String = "",
)
