/*
 * Turns an index-and-item key function into an index-only one by reading items[index].
 */
package cn.valrorio.book.pages.book.common.selector

internal class IndexedKeyFunction(
	private val key: (Int, Any?) -> Any,
	private val items: List<Any?>,
) : (Int) -> Any {
	override fun invoke(index: Int): Any {
		return key(index, items[index])
	}
}
