package cn.valrorio.book.pages.book.customer.customer.components.customer_item

/**
 * 客户车辆品牌与车系
 * Car brand and series for customer.
 */
data class CustomerItemCarBrand(
    val brand: String = "",
    val series: String = "",
    val carSeriesId: String = "",
)
