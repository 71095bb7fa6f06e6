/*
 * Identifies a bookset by id, along with its creator's uid and phone.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.info

data class BooksetInfo(
	val bsId: Long = 0L,
	val uid: Long = 0L,
	val creatorPhone: String = ""
)
