/*
 * A selector list member with its selection flag.
 */
package cn.valrorio.book.pages.book.car.alarm

internal data class AlarmSelectorMember(
    val name: String = "",
    val userId: Long = 0L,
    val portrait: String = "",
    val phone: String = "",
    val selected: Boolean = false,
) {
    /**
     * The payload carries name, userId and portrait, and leaves out phone and selected.
     */
    fun toPayload(): Map<String, Any> {
        return mapOf(
            "name" to name,
            "userId" to userId,
            "portrait" to portrait,
        )
    }
}
