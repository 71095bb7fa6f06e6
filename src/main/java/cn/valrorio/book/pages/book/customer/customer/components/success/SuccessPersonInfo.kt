package cn.valrorio.book.pages.book.customer.customer.components.success

/**
 * 成员信息数据类
 */
data class SuccessPersonInfo(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
)
