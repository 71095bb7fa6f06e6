/*
 * Turns a per-item key lambda into an index-based key lookup over items.
 */
package cn.valrorio.book.pages.book.car.share.share

fun <T : Any> ShareItemKeyAt(
    key: ((T) -> Any),
    items: List<T>
): (index: Int) -> Any? = 
{ index ->
    key(items[index])
}
