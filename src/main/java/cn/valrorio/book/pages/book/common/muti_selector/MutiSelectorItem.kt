/*
 * Describes one selectable entry whose checked state combines two flags.
 */
package cn.valrorio.book.pages.book.common.muti_selector

internal data class MutiSelectorItem(
    val name: String,
    val selected: Boolean = false,
    val always: Boolean = false,
) {
    /**
     * Example: selected false and always true gives checked true.
     */
    val checked: Boolean get() = selected || always
}
