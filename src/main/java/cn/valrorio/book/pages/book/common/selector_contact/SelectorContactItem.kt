/*
 * Holds one contact or project entry and derives its result map and its row subtitle text.
 */
package cn.valrorio.book.pages.book.common.selector_contact

/** 联系人/项目列表项。 */
data class SelectorContactItem(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val phone: String = "",
    val role: String = "",
    val overview: Boolean = false,
    val remarks: String = "",
) {
    fun toResult(): Map<String, Any> = mapOf(
        "name" to name,
        "userId" to userId,
        "portrait" to portrait,
    )

    /**
     * The first matching case wins: an overview entry ignores remarks, and userId 0 shows its note
     * only when remarks are blank.
     */
    fun subtitle(): String = when {
        overview -> "非总览账本内成员"
        remarks.isNotBlank() -> remarks
        userId == 0L -> "(非账本内成员)"
        else -> ""
    }
}
