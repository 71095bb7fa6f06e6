/*
 * Returns null for every index, throwing first if it lies outside items.
 */
package cn.valrorio.common.components

internal class SelectSingleWheelItemKey(private val items: List<SelectSingleOptionItem>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
