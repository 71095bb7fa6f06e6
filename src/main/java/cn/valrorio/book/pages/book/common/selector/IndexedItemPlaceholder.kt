package cn.valrorio.book.pages.book.common.selector

internal class IndexedItemPlaceholder(
	private val items: List<Any?>,
) : (Int) -> Any? {
	// No content type: the item is only looked up, the result is always null
	override fun invoke(index: Int): Any? {
		// Still indexes the list, so an out-of-range index throws here as in the key function.
		items[index]
		return null
	}
}
