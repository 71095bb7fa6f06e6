package cn.valrorio.shop.pages.shop.car.mileagerecord

class IndexedItemType(
    private val items: List<String>
) : (Int) -> Any? {
    // Every item shares the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // Indexing here throws on an out-of-range index.
        items[index]
        return null
    }
}
