package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

internal class ShenpiSelectedFiltersRowContentType(
    private val items: List<ShenpiSelectedFilterItem>
) : Function1<Int, Any?> {
    // The items have no content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, even though the value is discarded.
        items[index]
        return null
    }
}
