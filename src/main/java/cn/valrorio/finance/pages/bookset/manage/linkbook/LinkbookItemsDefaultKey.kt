/*
 * Key function returning null for any item it is given.
 */
package cn.valrorio.finance.pages.bookset.manage.linkbook

object LinkbookItemsDefaultKey : Function1<Any?, Any?> {
	override operator fun invoke(it: Any?): Any? = null
}
