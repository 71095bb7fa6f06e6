package cn.valrorio.shop.pages.shop.share.preview.pdf

internal class IndexedItemContentType(private val items: List<Any>): (Int) -> Any? {
    // No content type is used; the item is only read.
    public override operator fun invoke(i: Int): Any? {
        // The item is read only for its bounds check; an out-of-range index still throws.
        items[i]
        return null
    }
}
