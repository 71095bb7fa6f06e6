package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * 客户车辆车系展示
 * Customer car system display.
 */
data class CustomerItemDisCarSystem(
    val carSystem: String = "",
)
