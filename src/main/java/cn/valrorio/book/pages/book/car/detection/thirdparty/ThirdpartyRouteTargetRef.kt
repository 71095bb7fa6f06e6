package cn.valrorio.book.pages.book.car.detection.thirdparty

/** Route 中携带的目标对象引用。 */
internal data class ThirdpartyRouteTargetRef(
    val name: String = "",
)
