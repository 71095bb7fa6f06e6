/*
 * Turns the (index, item) key function into the index-only form that lazy lists take, reading the
 * item from items.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

internal class NotepadItemKeyFunction(
    private val key: (Int, NotepadUiItem) -> Any,
    private val items: List<NotepadUiItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
