package cn.valrorio.payment.pages.payment.coin_shop.my_coin.components.use

internal class UseItemContentTypeProvider(private val items: List<Any>) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
