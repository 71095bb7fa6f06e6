/*
 * Mutable holder for one sale voucher's fields. Every property has a default (false, empty string
 * or list, or zero), so it can be built with no arguments and filled in later.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

data class AutobookSaleVoucher(
    var send: Boolean = false,
    var jie: String = "",
    var jieName: String = "",
    var dai: String = "",
    var daiName: String = "",
    var setting: String = "",
    var name: String = "",
    var money: String = "",
    var files: List<AutobookSaleFile> = emptyList(),
    var date: String = "",
    var bsId: Long = 0L,
    var vid: Long = 0L,
    var first: Boolean = false,
    var bookset: String = ""
)
