package cn.valrorio.book.pages.book.attendance.collect.approval

internal class ItemsIndexedContentTypeLambda(
    private val items: List<CollectApprovalStatisticItem>
) : (Int) -> Any? {
    /**
     * Indexing the item keeps the same out-of-range failure as the key lambda, even though every
     * row reports the same null type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        // The items carry no content type.
        return null
    }
}
