/*
 * Mutable payee record of user id, name and portrait, empty by default.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class RefundPayee(
    var userId: String = "",    // 收款人id
    var name: String = "",      // 收款人姓名
    var portrait: String = ""   // 收款人头像
)
