/*
 * Turns a per-item contentType function into one that takes a list index.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

// 按下标取列表项的 contentType
class Step3ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
