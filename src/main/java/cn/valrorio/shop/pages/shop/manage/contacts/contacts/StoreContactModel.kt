/*
 * Describes one store employee with zero or empty defaults, keeping both a store registration date
 * and a creation time, and exports all nine fields as a map.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.contacts

/**
 * 门店员工
 */
internal data class StoreContactModel(
    val userId: Long = 0L,
    
    /** 昵称 */
    val name: String = "",

    /** 商户名 */
    val nickname: String = "",

    /** 手机号 */
    val phone: String = "",

    /** 头像 */
    val portrait: String = "",

    /** 岗位类型 */
    val role: String = "",

    /** 权限 */
    val roleName: String = "",

    /**
     * 员工在门店登记日期
     */
    val createTime: String = "",

    /**
     * 创建时间
     */
    val time: String = ""
) {
    /**
     * Map keys repeat the property names; userId keeps its Long type and the rest stay strings.
     */
    fun toRaw(): Map<String, Any?> {
        return mapOf(
            "userId" to userId,
            "name" to name,
            "nickname" to nickname,
            "phone" to phone,
            "portrait" to portrait,
            "role" to role,
            "roleName" to roleName,
            "createTime" to createTime,
            "time" to time
        )
    }
}
