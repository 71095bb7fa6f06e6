/*
 * Gives every index a null content type, after reading that list position.
 */
package cn.valrorio.book.pages.book.tips.components

internal class IndexedItemContentType<T>(
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
