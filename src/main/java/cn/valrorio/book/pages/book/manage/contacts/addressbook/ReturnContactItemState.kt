/*
 * Describes a contact to return, marked as a user unless the caller says otherwise.
 */
package cn.valrorio.book.pages.book.manage.contacts.addressbook

data class ReturnContactItemState(
    val name: String = "",
    val phone: String = "",

    // 是否是用户
    val isUser: Boolean = true
) {
    /**
     * The map keys match the property names, and isUser stays a Boolean rather than a string.
     */
    fun toPayloadMap(): Map<String, Any?> {
        return mapOf(
            "name" to name,
            "phone" to phone,
            "isUser" to isUser
        )
    }
}
