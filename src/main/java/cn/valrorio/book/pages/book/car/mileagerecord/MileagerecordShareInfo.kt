package cn.valrorio.book.pages.book.car.mileagerecord

/**
 * 分享弹窗实际使用的动态字段集合。
 */
internal data class MileagerecordShareInfo(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val showItems: Boolean = false
)
