package cn.valrorio.book.pages.book.manage.sync_shop

private class SyncShopItemTypeFunction(
    private val items: List<SyncShopStoreItem>,
) : (Int) -> Any? {
    // Accesses the item (range check) but uses no content type.
    override fun invoke(index: Int): Any? {
        // Kept for its bounds check: an index past the list throws here.
        items[index]
        // Null means every row shares one content type.
        return null
    }
}
