/*
 * Adapts a per-item contentType lambda into an index-based lookup over items.
 */
package cn.valrorio.book.pages.book.car.share.share

fun <T : Any> ShareItemContentTypeAt(
    contentType: ((T) -> Any?),
    items: List<T>
): (index: Int) -> Any? = 
{ index ->
    contentType(items[index])
}
