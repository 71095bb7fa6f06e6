package cn.valrorio.shop.pages.shop.popularize.poster.poster

/**
 * Content-type lambda for the poster list that always yields null, so all items share one type.
 */
internal class PosterContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // No content type is given; the item is still read so the index is bounds-checked.
        items[index]
        return null
    }
}
