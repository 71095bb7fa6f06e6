/*
 * Holds the page state that can be restored: the active tab, the customer maps, the sale fields,
 * the interested cars and three scroll offsets. The defaults describe a fresh page where info can
 * be modified.
 */
package cn.valrorio.book.pages.book.car.customer.customer

internal data class CustomerPageSnapshot(
    val activeTab: Int = 0,
    val customer: Map<String, Any> = emptyMap(),
    val boundCustomer: Map<String, Any> = emptyMap(),
    val salePerson: SalePersonState = SalePersonState(),
    val saleDate: String = "",
    val saleType: SaleTypeState = SaleTypeState(),
    val portrait: String = "",
    val canModifyInfo: Boolean = true,
    val interestedCarDetails: List<Map<String, Any>> = emptyList(),
    val customerScrollOffset: Int = 0,
    val followScrollOffset: Int = 0,
    val intentionScrollOffset: Int = 0,
)
