/*
 * Describes a member picked for a role and flattens it into a map keyed by property name.
 * fromApplier seeds an instance from an applier's contact details.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.select_role

data class SelectRoleInfo(
    val userId: Long = 0L,
    val phone: String = "",
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val roleName: String = "普通成员",
    val role: String = "成员"
) {
    fun toRaw(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "phone" to phone,
        "name" to name,
        "nickname" to nickname,
        "portrait" to portrait,
        "roleName" to roleName,
        "role" to role
    )

    companion object {
        // The applier's name goes to nickname, not name. userId stays 0, name stays empty, and
        // both role fields keep their defaults.
        fun fromApplier(applier: SelectRoleApplier): SelectRoleInfo = SelectRoleInfo(
            phone = applier.phone,
            nickname = applier.name,
            portrait = applier.portraitUrl
        )
    }
}
