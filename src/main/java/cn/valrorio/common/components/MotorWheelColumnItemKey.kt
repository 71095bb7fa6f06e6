/*
 * Maps a lazy-list index to the caller's key for that position and item.
 */
package cn.valrorio.common.components

class MotorWheelColumnItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
