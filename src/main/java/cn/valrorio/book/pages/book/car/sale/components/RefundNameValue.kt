/*
 * Mutable title and value pair; the title defaults to "0", not empty.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundNameValue(
    var name: String = "0", // 标题
    var value: String = ""
)
