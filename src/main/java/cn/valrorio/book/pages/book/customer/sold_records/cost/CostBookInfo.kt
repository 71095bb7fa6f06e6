package cn.valrorio.book.pages.book.customer.sold_records.cost

// 账本权限信息
data class CostBookInfo(
    val bookId: Long = 0,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val customItem: Boolean = false
)
