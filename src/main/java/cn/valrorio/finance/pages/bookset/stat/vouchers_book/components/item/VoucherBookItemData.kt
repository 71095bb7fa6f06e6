/*
 * Holds one voucher book list entry; every field has a default, and btype, num and money take any
 * nullable value.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.item

data class VoucherBookItemData(
    val id: Long = 0L,
    val vid: Long = 0L,
    val btype: Any? = 0,
    val img: String = "",
    val name: String = "",
    val date: String = "",
    val type: String = "",
    val num: Any? = "",
    val money: Any? = "",
    val combines: String = ""

)
