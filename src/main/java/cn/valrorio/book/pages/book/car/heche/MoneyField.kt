/*
 * Mutable pair of name and value strings; name defaults to "0", value to empty.
 */
package cn.valrorio.book.pages.book.car.heche

data class MoneyField(
    var name: String = "0",
    var value: String = "",
)
