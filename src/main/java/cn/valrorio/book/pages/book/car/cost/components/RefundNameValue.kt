/*
 * Mutable pair of strings; name falls back to "0" when omitted.
 */
package cn.valrorio.book.pages.book.car.cost.components

data class RefundNameValue(
    var name: String = "0",
    var value: String = ""
)
