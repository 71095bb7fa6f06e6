/*
 * Turns a key function of index and option item into a lookup by index alone.
 */
package cn.valrorio.common.components

class WheelItemKey(
    private val key: (Int, SelectBothOptionItem) -> Any,
    private val items: List<SelectBothOptionItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
