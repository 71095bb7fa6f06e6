package cn.valrorio.shop.pages.shop.car.share.stock

class ShareStockCarType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still reads the item, so an index out of range throws here.
        items.get(index)
        // every item shares the same content type
        return null
    }
}
