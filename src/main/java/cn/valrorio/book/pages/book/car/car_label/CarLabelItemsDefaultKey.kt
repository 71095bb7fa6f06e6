/*
 * A key function that returns null for every LabelItem.
 */
package cn.valrorio.book.pages.book.car.car_label

object CarLabelItemsDefaultKey : (LabelItem) -> Any? {
    override fun invoke(item: LabelItem): Any? {
        return null
    }
}
