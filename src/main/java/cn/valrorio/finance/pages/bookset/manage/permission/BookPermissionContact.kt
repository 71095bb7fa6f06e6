/*
 * Holds one contact's identity, role, date range and permission flags for a book as an immutable
 * value; withPermission returns an updated copy. toRaw flattens the contact into one map, adding
 * each flag under its key's rawName. A contact whose userId is -1 counts as a placeholder.
 */
package cn.valrorio.finance.pages.bookset.manage.permission

data class BookPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val permissions: Map<PermissionKey, Boolean> = emptyMap()
) {
    val isPlaceholder: Boolean
        get() = userId == -1L

    fun permissionValue(key: PermissionKey): Boolean {
        // A key that is absent reads as false, the same as one stored as false.
        return permissions[key] == true
    }

    fun withPermission(key: PermissionKey, value: Boolean): BookPermissionContact {
        return copy(permissions = permissions + (key to value))
    }

    fun toRaw(): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "name" to name,
            "nickname" to nickname,
            "portrait" to portrait,
            "role" to role,
            "roleName" to roleName,
            "startDate" to startDate,
            "endDate" to endDate
        ) + permissions.mapKeys { it.key.rawName }
    }

    companion object {
        fun placeholder(): BookPermissionContact {
            return BookPermissionContact(userId = -1L)
        }
    }
}
