/*
 * Holds bsId, uid and name; toRoutePayload copies them into a map keyed by the same property
 * names.
 */
package cn.valrorio.finance.pages.bookset.manage.contacts.contacts

data class ContactsBooksetInfo(
    val bsId: Long = 0,
    val uid: Long = 0,
    val name: String = ""
) {
    fun toRoutePayload(): Map<String, Any?> = mapOf("bsId" to bsId, "uid" to uid, "name" to name)
}
