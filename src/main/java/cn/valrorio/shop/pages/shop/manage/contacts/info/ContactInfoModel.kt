/*
 * Holds one contact's profile fields, each defaulting to zero or an empty string. toRaw flattens
 * them into a map keyed by field name.
 */
package cn.valrorio.shop.pages.shop.manage.contacts.info

data class ContactInfoModel(
    val userId: Long = 0L,
    val name: String = "",
    val nickname: String = "",
    val phone: String = "",
    val portrait: String = "",
    val role: String = "",
    val roleName: String = "",
    val createTime: String = "",
    val time: String = ""
) {
    /**
     * Every value is non-null, because no field is nullable.
     */
    fun toRaw(): Map<String, Any> = mapOf(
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
