/*
 * Maps a list index to the key of items[index] through the supplied key function; out-of-range
 * indexes throw.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

private class AssistcheckProjectPanelKey(
    private val key: (AssistcheckListItem) -> Any,
    private val items: List<AssistcheckListItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
