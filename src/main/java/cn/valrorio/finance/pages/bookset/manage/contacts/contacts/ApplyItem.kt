/*
 * Data class for one entry with id, date, avatar, nickname, phone and name, all defaulted.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

data class ApplyItem(
    val id: Long = 0,
    val date: String = "",
    val avatar: String = "",
    val nickname: String = "",
    val phone: String = "",
    val name: String = ""
)
