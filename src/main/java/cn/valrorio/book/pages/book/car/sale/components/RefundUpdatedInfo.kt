/*
 * Mutable userId, name and date strings, all empty by default until assigned.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundUpdatedInfo(
    var userId: String = "",
    var name: String = "",
    var date: String = "",
)
