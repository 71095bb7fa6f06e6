/*
 * Maps a list index to its item's key; an index outside the list throws.
 */
package cn.valrorio.book.pages.book.car.create.components

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
