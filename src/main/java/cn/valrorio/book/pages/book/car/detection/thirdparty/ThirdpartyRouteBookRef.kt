package cn.valrorio.book.pages.book.car.detection.thirdparty

/** Route 中携带的账本引用。 */
internal data class ThirdpartyRouteBookRef(
    val bookId: Long = 0L,
)
