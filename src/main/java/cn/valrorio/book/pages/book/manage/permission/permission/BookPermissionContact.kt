/*
 * Holds one book member's profile, role, six date-range fields and a map of permission flags as an
 * immutable value. Edits go through copy-returning helpers, so callers must keep the returned
 * instance. withPermission changes one flag and withDateRange refreshes the dates from a loose row
 * map. toRaw flattens everything back into a string-keyed map, naming each flag by its
 * PermissionKey.rawName. userId -1 marks a placeholder entry made by the companion factory.
 */
package cn.valrorio.book.pages.book.manage.permission.permission

import cn.valrorio.common.models.asString

data class BookPermissionContact(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val phone: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleId: Long = 0L,
    val roleName: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = "",
    val permissions: Map<PermissionKey, Boolean> = emptyMap(),
) {
    /**
     * True only for the sentinel userId -1 that placeholder() sets.
     */
    val isPlaceholder: Boolean get() = userId == -1L

    /**
     * Falls back through name, nickname, then phone; whitespace-only counts as blank, so name "  "
     * with nickname "" yields phone.
     */
    val displayName: String
        get() = name.ifBlank { nickname.ifBlank { phone } }

    /**
     * A key missing from the map reads as false, the same as an explicit false.
     */
    fun permissionValue(key: PermissionKey): Boolean =
        permissions[key] == true

    /**
     * Map plus pair replaces any existing value for that key; the receiver's map is left
     * unchanged.
     */
    fun withPermission(key: PermissionKey, value: Boolean): BookPermissionContact =
        copy(permissions = permissions + (key to value))

    /**
     * Each field passes its current value to asString as the fallback.
     */
    fun withDateRange(row: Map<String, Any?>): BookPermissionContact =
        copy(
            startDate = row["startDate"].asString(startDate),
            endDate = row["endDate"].asString(endDate),
            soldStartDate = row["soldStartDate"].asString(soldStartDate),
            soldEndDate = row["soldEndDate"].asString(soldEndDate),
            dailyStartDate = row["dailyStartDate"].asString(dailyStartDate),
            dailyEndDate = row["dailyEndDate"].asString(dailyEndDate)
        )

    /**
     * Blank fields and the two no-limit markers do not count, so all-blank or all-marker ranges
     * return false; any other non-blank value returns true.
     */
    fun hasLimitedDateRange(): Boolean =
        listOf(startDate, endDate, soldStartDate, soldEndDate, dailyStartDate, dailyEndDate)
            .any { it.isNotBlank() && it != "不限" && it != "不限制" }

    /**
     * Order matters: role is tested before roleName, so a matching role wins whatever roleName
     * holds.
     */
    fun defaultText(): String =
        when {
            role == "管理员" -> "全部"
            roleName == "管理员" -> "是管理员\n基础权限"
            roleName == "合伙人" -> "是合伙人\n基础权限"
            else -> ""
        }

    /**
     * Flags stored as false are still emitted; only keys absent from the map are left out. Every
     * rawName begins with "is", so no flag key overwrites a fixed field.
     */
    fun toRaw(): Map<String, Any> =
        mapOf(
            "userId" to userId,
            "name" to name,
            "nickname" to nickname,
            "phone" to phone,
            "portrait" to portrait,
            "role" to role,
            "roleId" to roleId,
            "roleName" to roleName,
            "startDate" to startDate,
            "endDate" to endDate,
            "soldStartDate" to soldStartDate,
            "soldEndDate" to soldEndDate,
            "dailyStartDate" to dailyStartDate,
            "dailyEndDate" to dailyEndDate
        ) + permissions.mapKeys { it.key.rawName }

    companion object {
        fun placeholder(): BookPermissionContact = BookPermissionContact(userId = -1)
    }
}
