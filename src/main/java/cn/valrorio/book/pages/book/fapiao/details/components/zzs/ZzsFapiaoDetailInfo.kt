package cn.valrorio.book.pages.book.fapiao.details.components.zzs

/**
 * 增值税发票详情 Info
 */
data class ZzsFapiaoDetailInfo(
    val id: Long = 0L,
    val type: Int = 2,
    val iNo: String = "",
    val iType: String = "",
    val amount: Double = 0.0,
    val originalId: Long = 0L, // 源发票ID
    val originalNo: String = "",
    val isTax: Boolean = true,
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
