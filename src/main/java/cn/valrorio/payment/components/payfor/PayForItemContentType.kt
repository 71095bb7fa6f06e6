package cn.valrorio.payment.components.payfor

private class PayForItemContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    // Items have no content type; the item is still read
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
