/*
 * Wraps a key function of index and entry as a key lookup by index alone.
 */
package cn.valrorio.book.pages.book.car.heche.heche

import cn.valrorio.book.pages.book.car.heche.HecheEntry

private class HecheItemKey(
    private val key: (Int, HecheEntry) -> Any,
    private val items: List<HecheEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items.
        return key(index, items[index])
    }
}
