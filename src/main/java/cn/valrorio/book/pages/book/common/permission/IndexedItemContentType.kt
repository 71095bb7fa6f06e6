package cn.valrorio.book.pages.book.common.permission

class IndexedItemContentType(
    private val items: List<PermissionContact>,
) : (Int) -> Any? {
    // No content type is set, so every item uses the default one.
    override fun invoke(index: Int): Any? {
        // Reads the item only so an out-of-range index still throws like the other lookups.
        items[index]
        return null
    }
}
