/*
 * Holds a person's id, name and portrait, each defaulting to zero or empty.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    /**
     * Keys match the property names, so the map mirrors the object's fields.
     */
    fun toApiMap(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait,
    )
}
