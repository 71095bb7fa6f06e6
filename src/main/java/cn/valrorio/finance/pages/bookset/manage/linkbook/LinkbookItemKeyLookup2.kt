/*
 * Maps a list index to its item's key; an out-of-range index throws.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

class LinkbookItemKeyLookup2(
	private val key: Function1<Any, Any>,
	private val items: List<Any>
) : Function1<Int, Any> {
	override operator fun invoke(it: Int): Any = key(items[it])
}
