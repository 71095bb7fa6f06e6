/*
 * Gives every grid index a null content type; an out-of-range index throws.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

private class ImageEditorItemContentType(
    val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
