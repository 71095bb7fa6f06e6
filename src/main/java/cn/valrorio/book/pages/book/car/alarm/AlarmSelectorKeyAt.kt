/*
 * Turns a per-item key function into a per-index key lookup over a fixed item list.
 */
package cn.valrorio.book.pages.book.car.alarm

private class AlarmSelectorKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
