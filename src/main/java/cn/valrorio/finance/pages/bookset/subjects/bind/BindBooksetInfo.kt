package cn.valrorio.finance.pages.bookset.subjects.bind

/**
 * 绑定的账套信息
 */
data class BindBooksetInfo(
    /** 账套ID */
    val bsId: Long = 0,
    /** 账套规则 */
    val booksetRule: Int = 0,
    /** 账套名称 */
    val booksetName: String = ""
)
