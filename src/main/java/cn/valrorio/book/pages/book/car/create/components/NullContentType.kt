/*
 * A content-type function that ignores its item and always returns null.
 */
package cn.valrorio.book.pages.book.car.create.components

object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
