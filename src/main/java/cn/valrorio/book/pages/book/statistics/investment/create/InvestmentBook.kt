package cn.valrorio.book.pages.book.statistics.investment.create

/**
 * 创建投资款账单过程中的账本数据
 * @param bookId Long 账本id
 * @param bookRole String 角色
 * @param managerRole Boolean 管理员标识 true是 false 不是
 * @param bookDetails Boolean 是否公开统计明细
 * @param contacts List<Map<String, Any>?> 账本联系人列表
 */
data class InvestmentBook(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val bookDetails: Boolean = true,
    val contacts: List<Map<String, Any?>?> = emptyList()
)
