/*
 * Models the add-member form as an immutable value that can be flattened into a map or have its
 * role fields set from a book role.
 */
package cn.valrorio.book.pages.book.manage.contacts.add_member

internal data class AddMemberForm(
    val name: String = "",
    val phone: String = "",
    val role: String = "合伙人",
    val roleId: Long = 0L,
    val roleName: String = "合伙人",
    val startDate: String = "",
    val endDate: String = "",
    val soldStartDate: String = "",
    val soldEndDate: String = "",
    val dailyStartDate: String = "",
    val dailyEndDate: String = ""
) {
    /**
     * Each key matches its property name; roleId stays a Long, which is why values are typed Any.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "name" to name,
            "phone" to phone,
            "role" to role,
            "roleId" to roleId,
            "roleName" to roleName,
            "startDate" to startDate,
            "endDate" to endDate,
            "soldStartDate" to soldStartDate,
            "soldEndDate" to soldEndDate,
            "dailyStartDate" to dailyStartDate,
            "dailyEndDate" to dailyEndDate
        )
    }

    /**
     * Only the two listed book roles change anything: role, roleName and roleId=0 are set
     * together, e.g. "员工" gives roleName "普通员工"; any other value returns this unchanged.
     */
    fun withBookRole(bookRole: String): AddMemberForm {
        return when (bookRole) {
            "核心员工" -> copy(role = "核心员工", roleId = 0L, roleName = "核心员工")
            "员工" -> copy(role = "员工", roleId = 0L, roleName = "普通员工")
            else -> this
        }
    }
}
