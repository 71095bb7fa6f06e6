/*
 * Turns a per-item content-type function into a per-index lookup over a fixed item list.
 */
package cn.valrorio.book.pages.book.car.alarm

private class AlarmSelectorContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
