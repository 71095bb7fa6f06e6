/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package cn.valrorio.common.components

internal class MotorCooldownItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
