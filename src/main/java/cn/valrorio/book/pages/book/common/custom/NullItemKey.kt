/*
 * Returns a null key for every index; an out-of-range index throws from items[index].
 */
package cn.valrorio.book.pages.book.common.custom

class NullItemKey(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
