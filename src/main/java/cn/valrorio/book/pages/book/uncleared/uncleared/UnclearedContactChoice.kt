/*
 * Chosen contact, defaulting to user 0 with an empty name and portrait.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

data class UnclearedContactChoice(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    /**
     * Keys match the property names, and userId stays a Long.
     */
    fun toPayload(): Map<String, Any?> {
        return mapOf("userId" to userId, "name" to name, "portrait" to portrait)
    }
}
