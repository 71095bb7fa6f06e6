/*
 * Contact application record whose keyword filter checks name and phone, and which converts to a
 * route argument map keyed by its field names.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

data class ContactApplyItemState(
    val id: Long = 0L,
    val date: String = "",
    val portraitUrl: String = "",
    val name: String = "",
    val phone: String = "",
    val bookName: String = ""
) {
    /**
     * 判断当前记录是否匹配搜索关键字。
     */
    fun matches(keyword: String): Boolean {
        val trimmed = keyword.trim()
        // A blank or whitespace-only keyword keeps every record.
        if (trimmed.isBlank()) return true
        // Containment is checked both ways, so keyword "138" matches phone "13800001111", and the
        // longer keyword "13800001111 x" also matches it.
        return name.contains(trimmed) || trimmed.contains(name) || phone.contains(trimmed) || trimmed.contains(phone)
    }

    /**
     * 把联系人申请记录编码成路由入参。
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "date" to date,
        "portraitUrl" to portraitUrl,
        "name" to name,
        "phone" to phone,
        "bookName" to bookName
    )
}
