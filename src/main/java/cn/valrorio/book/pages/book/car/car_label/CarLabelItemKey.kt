/*
 * Maps an index to the key of the LabelItem at that position in items.
 */
package cn.valrorio.book.pages.book.car.car_label

class CarLabelItemKey(
    private val key: (LabelItem) -> Any,
    private val items: List<LabelItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
