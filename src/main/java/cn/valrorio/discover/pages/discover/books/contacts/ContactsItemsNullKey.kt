/*
 * Key function that ignores its argument and always returns null.
 */
package cn.valrorio.discover.pages.discover.books.contacts

object ContactsItemsNullKey : (Any) -> Nothing? {
    override fun invoke(p0: Any): Nothing? = null
}
