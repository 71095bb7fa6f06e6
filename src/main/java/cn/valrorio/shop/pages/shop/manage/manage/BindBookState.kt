package cn.valrorio.shop.pages.shop.manage.manage

/**
 * 绑定账簿相关状态
 */
data class BindBookState(
    val bookId: Long = 0L,
    val bookName: String = "",
    val type: String = ""
)
