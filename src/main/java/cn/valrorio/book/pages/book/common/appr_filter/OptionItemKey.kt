/*
 * Builds lazy list keys by passing each index and its option to the given key function.
 */
package cn.valrorio.book.pages.book.common.appr_filter

internal class OptionItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<ApprFilterOption>
) : (Int) -> Any? {
    /**
     * Throws when index is outside the captured items.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
