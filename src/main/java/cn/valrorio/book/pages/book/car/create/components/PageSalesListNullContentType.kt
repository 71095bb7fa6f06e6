/*
 * A content-type function that ignores the item and always returns null.
 */
package cn.valrorio.book.pages.book.car.create.components

// 默认的内容类型,始终返回 null
object PageSalesListNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
