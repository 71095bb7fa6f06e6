package cn.valrorio.book.pages.book.customer.customer.components.item

/**客户列表里金额 */
data class CustomerMoney(
    val name: String = "",
    val value: Double = 0.00,
    val showChengben: Boolean = false,
)
