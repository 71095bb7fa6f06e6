package cn.valrorio.book.pages.book.fapiao.details.components.xs

/**
 * 销售发票详情 Info
 */
data class XsFapiaoDetailInfo(
    val id: Long = 0L,
    val type: Int = 1,
    val iNo: String = "",
    val iType: String = "",
    val amount: Double = 0.0,
    val originalId: Long = 0L, // 源发票ID
    val originalNo: String = "",
    val isInvalid: Boolean = false,
    val redId: Long = 0L, // 红票ID
    val sName: String = "",
    val sCode: String = "",
    val sAddress: String = "",
    val sPhone: String = "",
    val makeName: String = "",
    val makeTime: String = "",
    val invoice: String = "",
    val pdf: String = ""
)
