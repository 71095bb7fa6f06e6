package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * 客户车辆第一张图片
 * First car image of customer.
 */
data class CustomerItemCarImage(
    val first: String = "",
)
