/*
 * Holds one person's id, name, portrait and flags; toResultMap exports only name, userId and
 * portrait.
 */
package cn.valrorio.book.pages.book.common.muti_contact

internal data class PersonRef(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val noMember: Boolean = false,
    val remarks: String = "",
    val overview: Boolean = false,
) {
    /**
     * Keys are fixed strings, and userId stays a Long in the map.
     */
    fun toResultMap(): Map<String, Any> = mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )
}
