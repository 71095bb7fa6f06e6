/*
 * Carries a record's user id, role and phone, and flattens them into a string-keyed map.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

internal data class RecordInfoData(
    val userId: Long = 0,
    val role: String = "",
    val phone: String = ""
) {
    /**
     * userId keeps its Long type in the map.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "userId" to userId,
        "role" to role,
        "phone" to phone
    )
}
