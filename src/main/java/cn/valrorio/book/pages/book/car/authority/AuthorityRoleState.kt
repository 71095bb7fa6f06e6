package cn.valrorio.book.pages.book.car.authority

/**
 * 账单权限页面中的角色权限状态。
 *
 * @property id 角色 id。
 * @property role 角色名称。
 * @property auth 角色权限。
 */
internal data class AuthorityRoleState(
    val id: Long = 0,
    val role: String = "",
    val auth: Map<String, Any?> = emptyMap()
)
