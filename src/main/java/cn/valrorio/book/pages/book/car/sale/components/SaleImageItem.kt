/*
 * Mutable state for one sale image upload; only uploadId is fixed after creation.
 */
package cn.valrorio.book.pages.book.car.sale.components

data class SaleImageItem(
    var url: String = "",
    var tmp: String = "",
    var ok: Boolean = false,
    var progress: Int = 0,
    var error: String = "",
    val uploadId: String = ""
)
