/*
 * Returns the key of the item at a list index; bad indexes throw.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

class LinkbookItemKeyLookup(
	private val key: Function1<Any, Any>,
	private val items: List<Any>
) : Function1<Int, Any> {
	override operator fun invoke(it: Int): Any = key(items[it])
}
