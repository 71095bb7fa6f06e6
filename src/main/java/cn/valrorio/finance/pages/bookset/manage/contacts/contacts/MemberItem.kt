/*
 * Holds one contacts-list member and derives its shown name, alias-updated copies and a route map
 * of all eight fields.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

data class MemberItem(
	val id: Long = 0,
	val uid: Long = 0,
	val avatar: String = "",
	val name: String = "",
	val nickname: String = "",
	val role: String = "",
	val phone: String = "",
	val uptAuth: Boolean = false
) {
	fun displayName(): String = name.ifBlank { nickname }

	fun withAlias(alias: String): MemberItem {
		// A blank alias falls back to the nickname, then to the current name; for example, "  "
		// with nickname "Bo" gives name "Bo".
		val nextAlias = alias.trim().ifBlank { nickname.ifBlank { name } }
		return copy(name = nextAlias)
	}

	fun toRoutePayload(): Map<String, Any> {
		return mapOf(
			"id" to id,
			"uid" to uid,
			"avatar" to avatar,
			"name" to name,
			"nickname" to nickname,
			"role" to role,
			"phone" to phone,
			"uptAuth" to uptAuth
		)
	}
}
