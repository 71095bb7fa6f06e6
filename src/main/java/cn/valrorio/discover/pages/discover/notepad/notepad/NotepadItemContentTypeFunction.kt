/*
 * Gives every item of the lazy list a null content type, after reading items[index] so that an
 * out-of-range index throws.
 */
package cn.valrorio.discover.pages.discover.notepad.notepad

internal class NotepadItemContentTypeFunction(
    private val items: List<NotepadUiItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
