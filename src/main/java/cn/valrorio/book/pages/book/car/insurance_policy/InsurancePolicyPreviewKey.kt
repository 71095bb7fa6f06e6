/*
 * Supplies lazy-list item keys by passing each index and its URL to key.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

internal class InsurancePolicyPreviewKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
