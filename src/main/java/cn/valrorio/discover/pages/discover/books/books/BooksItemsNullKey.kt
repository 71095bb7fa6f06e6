/*
 * Function object that ignores its argument and always returns null.
 */
package cn.valrorio.discover.pages.discover.books.books

object BooksItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
