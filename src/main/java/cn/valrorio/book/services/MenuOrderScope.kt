package cn.valrorio.book.services

/**
 * 菜单排序 API 作用域参数。
 */
data class MenuOrderScope(
    val userId: Long = 0,
    val bookId: Long = 0
)
