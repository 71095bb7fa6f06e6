/*
 * Gives every wheel row the same null content type.
 */
package cn.valrorio.common.components

class WheelItemContentType(
    private val items: List<SelectBothOptionItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index.
        items[index]
        return null
    }
}
