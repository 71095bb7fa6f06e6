/*
 * Holds the contact details and the role picked for one member on the role-selection page, with
 * empty strings and zero ids as defaults and the same default text for both role and roleName. It
 * can be built from an applier, and it can be flattened into a string-keyed map whose keys repeat
 * the property names.
 */
package cn.valrorio.book.pages.book.manage.contacts.select_role

internal data class SelectRoleContactInfo(
    val userId: Long = 0,
    val phone: String = "",
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val role: String = "合伙人",
    val roleId: Long = 0,
    val roleName: String = "合伙人",
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = "",
) {
    /**
     * Puts every property under a key equal to its own name, so a reader of the map can get each
     * value back by that name; the ids stay Long values.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "userId" to userId,
            "phone" to phone,
            "name" to name,
            "nickname" to nickname,
            "portrait" to portrait,
            "role" to role,
            "roleId" to roleId,
            "roleName" to roleName,
            "startDate" to startDate,
            "endDate" to endDate,
            "soldStartDate" to soldStartDate,
            "soldEndDate" to soldEndDate,
            "dailyStartDate" to dailyStartDate,
            "dailyEndDate" to dailyEndDate,
        )
    }

    companion object {
        // The applier's display name becomes the nickname; the contact name starts empty.
        fun fromApplier(applier: SelectRoleApplier): SelectRoleContactInfo {
            // The six date fields keep their empty defaults, and roleId 0 with the default role
            // text is the starting role for a new applier.
            return SelectRoleContactInfo(
                userId = applier.id,
                phone = applier.phone,
                name = "",
                nickname = applier.name,
                portrait = applier.portraitUrl,
                role = "合伙人",
                roleId = 0,
                roleName = "合伙人",
            )
        }
    }
}
