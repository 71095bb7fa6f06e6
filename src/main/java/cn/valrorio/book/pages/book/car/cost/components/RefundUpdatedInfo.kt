/*
 * Mutable record of a userId, name and date, each empty by default.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundUpdatedInfo(
    var userId: String = "",
    var name: String = "",
    var date: String = ""
)
