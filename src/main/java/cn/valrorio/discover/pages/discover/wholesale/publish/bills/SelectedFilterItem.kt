/*
 * Holds one selected filter: a type plus its value as a single text, several texts or persons.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.common.models.PersonFilterRef

internal data class SelectedFilterItem(
    val type: String,
    val text: String = "",
    val texts: List<String> = emptyList(),
    val persons: List<PersonFilterRef> = emptyList()
) {
    /**
     * Takes the first non-empty source in order text, texts, person names; e.g. blank text with
     * texts [A, B] gives "A、B".
     */
    fun displayText(): String = when {
        text.isNotBlank() -> text
        texts.isNotEmpty() -> texts.joinToString("、")
        persons.isNotEmpty() -> persons.joinToString("、") { it.name }
        else -> ""
    }
}
