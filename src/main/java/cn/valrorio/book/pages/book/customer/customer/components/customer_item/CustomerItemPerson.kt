package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * 客户本人信息
 * Customer person info.
 */
data class CustomerItemPerson(
    val userId: Long = 0L,
    val phone: String = "",
    val name: String = "",
    val portrait: String = "",
)
