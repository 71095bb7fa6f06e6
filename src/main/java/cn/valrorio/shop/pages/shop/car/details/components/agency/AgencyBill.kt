/*
 * Every field has a default, so AgencyBill() needs no arguments: ids start at 0, and the nested
 * parts use their own default instances.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

data class AgencyBill(
    val billId: Long = 0,
    val sbId: Long = 0,
    val bookId: Long = 0,
    val storeId: Long = 0,
    val fromPerson: AgencyFromPerson = AgencyFromPerson(),
    val from: AgencyFromData = AgencyFromData(),
)
