/*
 * Immutable route state for a car customer page; every field has a default, so an empty instance
 * is valid.
 */
package cn.valrorio.book.pages.book.car.customer.customer

/**
 * overviewAuth defaults to null, a third state distinct from true and false.
 */
data class CarCustomerRouteState(
    val book: Map<String, Any> = emptyMap(),
    val bookId: Long = 0L,
    val bookRole: String = "",
    val billId: Long = 0L,
    val routeBillId: Long = 0L,
    val type: String = "修改",
    val sourceType: String = "修改",
    val backLevel: Int = 1,
    val closed: Boolean = false,
    val targetName: String = "",
    val overviewAuth: Boolean? = null,
    val sale: Map<String, Any> = emptyMap(),
    val saleData: Map<String, Any> = emptyMap(),
    val saleInfo: SaleInfoState = SaleInfoState(),
)
