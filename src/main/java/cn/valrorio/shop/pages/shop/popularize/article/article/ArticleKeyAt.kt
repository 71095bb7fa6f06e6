/*
 * Turns a per-item key function into a lookup by list index.
 */
package cn.valrorio.shop.pages.shop.popularize.article.article

private class ArticleKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
