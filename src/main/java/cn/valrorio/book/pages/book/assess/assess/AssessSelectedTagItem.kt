/*
 * Holds one active filter chip: its category type and the texts it shows.
 */
package cn.valrorio.book.pages.book.assess.assess

internal data class AssessSelectedTagItem(
    val type: String,
    val texts: List<String>
) {
    /**
     * Blank texts are dropped and the rest joined by spaces, then the fixed phrase is removed. If
     * nothing is left, the type is shown, e.g. ["", " "] gives type.
     */
    fun displayText(): String {
        val detail = texts
            .filter { text -> text.isNotBlank() }
            .joinToString(" ")
            .replace("只显示", "")
        return detail.ifBlank { type }
    }
}
