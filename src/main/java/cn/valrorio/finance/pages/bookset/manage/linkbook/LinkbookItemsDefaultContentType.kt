/*
 * Content type function that returns null for every item.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

object LinkbookItemsDefaultContentType : Function1<Any?, Any?> {
	override operator fun invoke(it: Any?): Any? = null
}
