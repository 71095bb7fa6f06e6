/*
 * Maps a list index to the key of items[index] through the given key lambda.
 */
package cn.valrorio.common.pages.common.location

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
