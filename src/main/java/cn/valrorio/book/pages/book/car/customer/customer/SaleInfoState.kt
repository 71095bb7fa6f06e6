/*
 * Groups salesperson, date, portrait, payment type and customer data into one immutable sale
 * state.
 */
package cn.valrorio.book.pages.book.car.customer.customer

data class SaleInfoState(
    val salePerson: SalePersonState = SalePersonState(),
    val saleDate: String = "",
    val portrait: String = "",
    val saleType: SaleTypeState = SaleTypeState(),
    val customer: Map<String, Any> = emptyMap(),
    val canModifyInfo: Boolean = true,
    val evaluate: String = ""
)
