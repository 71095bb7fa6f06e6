/*
 * A content-type function that ignores its item and always returns null.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
