/*
 * Content-type function that returns null for every item.
 */
package cn.valrorio.book.pages.book.manage.create

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
