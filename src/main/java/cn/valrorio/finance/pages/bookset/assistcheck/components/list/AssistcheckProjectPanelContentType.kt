/*
 * Maps a list index to the content type of items[index]; an index outside items throws.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

private class AssistcheckProjectPanelContentType(
    private val contentType: (AssistcheckListItem) -> Any?,
    private val items: List<AssistcheckListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
