/*
 * Holds a chosen contact's id, name and portrait.
 */
package cn.valrorio.book.pages.book.uncleared.setting

data class SettingContactChoice(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = ""
) {
    /**
     * Map keys are the property names, and each value is the matching property.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
        "portrait" to portrait
    )
}
