package cn.valrorio.book.pages.book.customer.customer.components.item

/**首页客户列表图片 */
data class CustomerCarImage(
    val first: String = ""
)
