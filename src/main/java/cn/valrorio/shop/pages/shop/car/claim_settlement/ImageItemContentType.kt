package cn.valrorio.shop.pages.shop.car.claim_settlement

internal class ImageItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its index check; every item shares the null content type.
        items[i]
        return null
    }
}
