/*
 * Maps a list index to the key chosen for the item at that index.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step3

// 按下标取列表项的 key
class Step3ItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
