package cn.valrorio.book.pages.book.customer.customer.components.fail

/**
 * 账本信息数据类（失败跟进）
 */
data class FailBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val bookType: String = "",
    val getCustomer: Boolean = false,
    val getMycustomer: Boolean = false,
    val managerRole: Boolean = false       // 是否管理员
)
