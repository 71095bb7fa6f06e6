/*
 * Holds one contact's fields, all defaulting to zero or empty, and turns them into three maps. The
 * route map returns the raw map when there is one. Otherwise it builds a map from every field. The
 * record map and the join payload are always built from the typed fields.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

data class HistoryInfoContactInfo(
    val userId: Long = 0L,
    val phone: String = "",
    val name: String = "",
    val role: String = "",
    val roleId: Long = 0L,
    val roleName: String = "",
    val portrait: String = "",
    val nickname: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = "",
    val delTime: String = "",
    val raw: Map<String, Any> = emptyMap()
) {
    /**
     * Falls back to phone when name is empty or only whitespace, so name "  " with phone "138"
     * gives "138".
     */
    val displayName: String
        get() = name.ifBlank { phone }

    fun toRouteMap(): Map<String, Any> {
        // A non-empty raw map is returned as it is and is not merged with the typed fields, so its
        // keys and values win.
        if (raw.isNotEmpty()) {
            return raw
        }
        return mapOf(
            "userId" to userId,
            "phone" to phone,
            "name" to name,
            "role" to role,
            "roleId" to roleId,
            "roleName" to roleName,
            "portrait" to portrait,
            "nickname" to nickname,
            "startDate" to startDate,
            "endDate" to endDate,
            "soldStartDate" to soldStartDate,
            "soldEndDate" to soldEndDate,
            "dailyStartDate" to dailyStartDate,
            "dailyEndDate" to dailyEndDate,
            "delTime" to delTime
        )
    }

    /**
     * Keeps only userId, role and phone and drops every other field.
     */
    fun toRecordInfoMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "role" to role,
            "phone" to phone
        )
    }

    /**
     * Uses the same keys as the fallback route map plus bookId, and never reads raw.
     */
    fun toJoinPayload(bookId: Long): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "bookId" to bookId,
            "phone" to phone,
            "name" to name,
            "role" to role,
            "roleId" to roleId,
            "roleName" to roleName,
            "portrait" to portrait,
            "nickname" to nickname,
            "startDate" to startDate,
            "endDate" to endDate,
            "soldStartDate" to soldStartDate,
            "soldEndDate" to soldEndDate,
            "dailyStartDate" to dailyStartDate,
            "dailyEndDate" to dailyEndDate,
            "delTime" to delTime
        )
    }
}
