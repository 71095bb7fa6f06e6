package cn.valrorio.book.pages.book.customer.customer.components.item

/** VIN码或车牌数据 */
data class VinOrLicenseData(
    val show1: Boolean = false,
    val show2: Boolean = false,
    val val1: String = "",
    val val2: String = ""
)
