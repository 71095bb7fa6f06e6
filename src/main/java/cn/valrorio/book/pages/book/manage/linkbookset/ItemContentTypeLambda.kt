/*
 * Adapts a per-item content-type function to an index-based one by looking up items[p1]; an index
 * outside items throws.
 */
package cn.valrorio.book.pages.book.manage.linkbookset

private class ItemContentTypeLambda(private val contentType: (LinkbooksetItem) -> Any, private val items: List<LinkbooksetItem>) : Function1<Int, Any> {
    override operator fun invoke(p1: Int): Any = contentType(items[p1])
}
