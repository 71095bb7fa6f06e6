package cn.valrorio.book.pages.book.common.paytype_selector

/**
 * 账本参数数据类
 */
data class PaytypeBook(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true
)
