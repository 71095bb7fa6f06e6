/*
 * Member details for the info page; the shown name prefers name and falls back to nickname when
 * name is blank.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.info

data class MemberInfo(
	val id: Long = 0,
	val uid: Long = 0,
	val phone: String = "",
	val name: String = "",
	val nickname: String = "",
	val avatar: String = "",
	val uptAuth: Boolean = false
) {
	fun displayName(): String = name.ifBlank { nickname }
}
