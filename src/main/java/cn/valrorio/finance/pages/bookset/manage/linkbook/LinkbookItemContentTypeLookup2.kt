/*
 * Returns the content type of the item at a list index; bad indexes throw.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

class LinkbookItemContentTypeLookup2(
	private val contentType: Function1<Any, Any?>,
	private val items: List<Any>
) : Function1<Int, Any?> {
	override operator fun invoke(it: Int): Any? = contentType(items[it])
}
