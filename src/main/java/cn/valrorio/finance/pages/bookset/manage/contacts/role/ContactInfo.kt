/*
 * Holds an edited contact's identity and role. A role change yields a new immutable copy, which
 * can then be flattened into a string-keyed map for the update event.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.role

/**
 * 当前编辑联系人的最小业务信息。
 */
internal data class ContactInfo(
    val name: String = "",
    val userId: Long = 0L,
    val role: String = "",
    val roleName: String = ""
) {
    /**
     * 角色更新后返回带新角色与角色名称的快照。
     */
    fun withRole(roleType: String, nextRoleName: String): ContactInfo {
        // copy keeps name and userId as they are and replaces only role and roleName.
        return copy(
            role = roleType,
            roleName = nextRoleName
        )
    }

    /**
     * 角色更新事件的 payload。
     */
    fun toEventPayload(): Map<String, Any> {
        // Keys match the property names, and userId goes in as a boxed Long.
        return mapOf(
            "name" to name,
            "userId" to userId,
            "role" to role,
            "roleName" to roleName
        )
    }
}
