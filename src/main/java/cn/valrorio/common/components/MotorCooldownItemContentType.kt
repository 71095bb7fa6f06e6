/*
 * Content-type lambda that indexes items, which throws when the index is out of range, then
 * returns null.
 */
package cn.valrorio.common.components

internal class MotorCooldownItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
