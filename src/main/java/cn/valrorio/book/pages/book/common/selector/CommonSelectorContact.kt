/*
 * Describes one member row and builds its result map, naming it by realname or name.
 */
package cn.valrorio.book.pages.book.common.selector

/**
 * 通用成员选择页成员项。
 */
data class CommonSelectorContact(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val roleName: String = "",
    val role: String = "",
    val phone: String = "",
    val realname: String = "",
    val selected: Boolean = false,
) {

    fun displayName(useRealname: Boolean): String {
        if (useRealname) {
            // Blank realname, e.g. "  ", falls back to name; otherwise the trimmed realname is
            // returned.
            return realname.trim().ifBlank { name }
        }
        return name
    }

    /**
     * Role, phone and selected are left out of the map.
     */
    fun toResult(useRealname: Boolean): Map<String, Any> {
        return mapOf(
            "name" to displayName(useRealname),
            "userId" to userId,
            "portrait" to portrait,
            "realname" to realname,
        )
    }
}
