/*
 * Key function that returns null for every item, whatever its value.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
