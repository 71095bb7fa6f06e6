/*
 * Immutable person record that can be turned into a three-entry map keyed by strings.
 */
package cn.valrorio.book.pages.book.shenpi.select_churu

data class SelectChuruPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
) {
    /**
     * The map's values are typed Any, so userId stays a Long.
     */
    fun toRouteMap() = mapOf("userId" to userId, "name" to name, "portrait" to portrait)
}
