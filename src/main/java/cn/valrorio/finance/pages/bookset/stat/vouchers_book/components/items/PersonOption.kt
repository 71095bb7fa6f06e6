/*
 * Describes a selectable person by uid, name and avatar, all defaulted.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

data class PersonOption(
    val uid: Long = 0,
    val name: String = "",
    val avatar: String = ""
)
