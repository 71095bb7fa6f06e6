/*
 * Data pair of a user id and a name, compared and copied by value.
 */
package cn.valrorio.book.pages.book.common.selector

internal data class PersonalAuthInfo(
	val userId: Long = 0,
	val name: String = "",
)
