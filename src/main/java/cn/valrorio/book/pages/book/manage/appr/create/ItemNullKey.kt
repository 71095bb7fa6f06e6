/*
 * Returns null for every item and ignores its argument.
 */
package cn.valrorio.book.pages.book.manage.appr.create

private object ItemNullKey : (Int) -> Any? {
    override fun invoke(item: Int): Any? {
        return null
    }
}
