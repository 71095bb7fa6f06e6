/*
 * Describes a selectable role by id, role string and display name.
 */
package cn.valrorio.book.pages.book.manage.contacts.role

data class RoleItem(
    val id: Long = 0L,
    val role: String = "",
    val roleName: String = "",
) {
    companion object {
        /**
         * Requires all three fields, unlike the constructor, which defaults to zero and empty
         * strings.
         */
        fun create(
            id: Long,
            role: String,
            roleName: String
        ): RoleItem = RoleItem(
            id = id,
            role = role,
            roleName = roleName
        )
    }
}
