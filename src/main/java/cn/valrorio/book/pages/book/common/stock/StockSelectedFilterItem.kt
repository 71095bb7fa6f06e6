/*
 * Holds one chosen stock filter and turns it into a single display string.
 */
package cn.valrorio.book.pages.book.common.stock

import cn.valrorio.common.models.PersonFilterRef

data class StockSelectedFilterItem(
    val type: String,
    val text: String = "",
    val texts: List<String> = emptyList(),
    val persons: List<PersonFilterRef> = emptyList()
) {
    /**
     * Returns the first filled source: text, then texts, then person names, joined with 、;
     * otherwise empty.
     */
    fun displayText(): String {
        if (text.isNotBlank()) return text
        if (texts.isNotEmpty()) return texts.joinToString("、")
        if (persons.isNotEmpty()) return persons.joinToString("、") { it.name }
        return ""
    }
}
