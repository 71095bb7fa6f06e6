/*
 * Mutable payer record of user id, name and portrait strings, each optional.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundPayer(
    var userId: String = "",
    var name: String = "",
    var portrait: String = ""
)
