/*
 * Immutable snapshot of customer edit fields; data-class equality compares every field by value,
 * including the maps and the list.
 */
package cn.valrorio.book.pages.book.car.customer.customer

data class CustomerEditSnapshot(
    val customer: Map<String, Any> = emptyMap(),
    val boundCustomer: Map<String, Any> = emptyMap(),
    val salePerson: SalePersonState = SalePersonState(),
    val saleDate: String = "",
    val saleType: SaleTypeState = SaleTypeState(),
    val portrait: String = "",
    val interestedCarDetails: List<Map<String, Any>> = emptyList(),
)
