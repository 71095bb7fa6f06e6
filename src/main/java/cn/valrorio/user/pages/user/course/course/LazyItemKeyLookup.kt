/*
 * Maps a list index to the key of its item.
 */
package cn.valrorio.user.pages.user.course.course

class LazyItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
