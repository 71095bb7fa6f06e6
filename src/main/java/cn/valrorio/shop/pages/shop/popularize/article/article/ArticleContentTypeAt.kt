/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

private class ArticleContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
