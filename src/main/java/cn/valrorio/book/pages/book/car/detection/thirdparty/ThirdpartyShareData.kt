package cn.valrorio.book.pages.book.car.detection.thirdparty

/** 分享数据。 */
internal data class ThirdpartyShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false,
)
