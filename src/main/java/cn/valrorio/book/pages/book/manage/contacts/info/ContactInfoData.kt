/*
 * Holds one contact's profile, role and date limits, and turns them into flat maps for passing
 * between pages. The with-methods return changed copies instead of mutating, so each update (alias
 * edit, role change, date range) yields a new instance. displayName and the map builders are
 * always derived from the current fields.
 */
package cn.valrorio.book.pages.book.manage.contacts.info

data class ContactInfoData(
    val userId: Long = 0L,
    val phone: String = "",
    val name: String = "",
    val role: String = "",
    val roleId: Long = 0L,
    val roleName: String = "",
    val portrait: String = "",
    val nickname: String = "",
    val realname: String = "",
    val userAlias: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    /**
     * Takes the first non-blank of name, userAlias, realname and nickname, in that order. For
     * example, a blank name and alias with realname "Li" gives "Li", and if all four are blank it
     * returns nickname even though that is blank too.
     */
    val displayName: String
        get() = name.ifBlank { userAlias.ifBlank { realname.ifBlank { nickname } } }

    val aliasText: String
        get() = userAlias.ifBlank { "无" }

    val hasAlias: Boolean
        get() = userAlias.isNotBlank()

    /**
     * True when any of the six date fields, once trimmed, is non-blank and is neither "不限" nor
     * "不限制". Empty fields and placeholder values therefore both count as having no range.
     */
    val hasDateRange: Boolean
        get() = listOf(
            startDate,
            endDate,
            soldStartDate,
            soldEndDate,
            dailyStartDate,
            dailyEndDate,
        ).any { value ->
            val text = value.trim()
            text.isNotBlank() &&
                    text != "不限" &&
                    text != "不限制"
        }

    fun withAlias(alias: String, fallbackName: String): ContactInfoData {
        val nextAlias = alias.trim()
        // A blank alias clears userAlias, and name then falls back to realname, then fallbackName,
        // then nickname.
        val nextName = if (nextAlias.isNotBlank()) {
            nextAlias
        } else {
            realname.ifBlank { fallbackName.ifBlank { nickname } }
        }
        // raw is rebuilt from toRouteMap's sixteen keys, so any other keys in the old raw are
        // dropped. userAlias and name are overwritten here because toRouteMap still carries the
        // old values.
        val nextRaw = toRouteMap().toMutableMap().apply {
            this["userAlias"] = nextAlias
            this["name"] = nextName
        }
        return copy(
            name = nextName,
            userAlias = nextAlias,
            raw = nextRaw,
        )
    }

    fun withRole(payload: Map<String, Any?>): ContactInfoData {
        // Each field passes its current value to the converter along with the payload entry, and
        // fields not named here keep their values.
        return copy(
            role = payload["role"].asString(role),
            roleId = payload["roleId"].asLong(roleId),
            roleName = payload["roleName"].asString(roleName),
        )
    }

    fun withDateRange(payload: Map<String, Any?>): ContactInfoData {
        return copy(
            startDate = payload["startDate"].asString(startDate),
            endDate = payload["endDate"].asString(endDate),
            soldStartDate = payload["soldStartDate"].asString(soldStartDate),
            soldEndDate = payload["soldEndDate"].asString(soldEndDate),
            dailyStartDate = payload["dailyStartDate"].asString(dailyStartDate),
            dailyEndDate = payload["dailyEndDate"].asString(dailyEndDate),
        )
    }

    /**
     * Sends displayName under "name", not the stored name field.
     */
    fun toRoleRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "phone" to phone,
        "name" to displayName,
        "nickname" to nickname,
        "portrait" to portrait,
        "role" to role,
        "roleId" to roleId,
        "roleName" to roleName,
    )

    fun toRecordInfoMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "role" to role,
        "phone" to phone,
    )

    fun toRouteMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "phone" to phone,
        "name" to displayName,
        "role" to role,
        "roleId" to roleId,
        "roleName" to roleName,
        "portrait" to portrait,
        "nickname" to nickname,
        "realname" to realname,
        "userAlias" to userAlias,
        "startDate" to startDate,
        "endDate" to endDate,
        "soldStartDate" to soldStartDate,
        "soldEndDate" to soldEndDate,
        "dailyStartDate" to dailyStartDate,
        "dailyEndDate" to dailyEndDate,
    )
}
