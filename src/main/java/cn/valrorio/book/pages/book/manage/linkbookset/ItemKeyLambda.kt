/*
 * Turns a per-item key function into an index-based one by reading items[p1] before calling key.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

private class ItemKeyLambda(private val key: (LinkbooksetItem) -> Any, private val items: List<LinkbooksetItem>) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = key(items[p1])
}
