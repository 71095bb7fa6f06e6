/*
 * Holds a person's id, name and portrait, with zero and empty defaults.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal data class ShenpiListPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
) {
    /**
     * Keys each field by its property name.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf("userId" to userId, "name" to name, "portrait" to portrait)
    }
}
