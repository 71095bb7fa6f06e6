package cn.valrorio.finance.pages.bookset.manage.linkbook

// Maps a list index to the content type of the item at that position.
class LinkbookItemContentTypeLookup(
	private val contentType: Function1<Any, Any?>,
	private val items: List<Any>
) : Function1<Int, Any?> {
	/**
	 * Index must lie within items; the result may be null when contentType returns null.
	 */
	override operator fun invoke(it: Int): Any? = contentType(items[it])
}
