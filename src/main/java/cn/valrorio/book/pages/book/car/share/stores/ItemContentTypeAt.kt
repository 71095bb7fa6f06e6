/*
 * Turns a per-item content-type function into a lookup by position, applying it to the item at
 * index i.
 */
package cn.valrorio.book.pages.book.car.share.stores

internal class ItemContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
