package cn.valrorio.book.pages.book.car.guarantee

private class GuaranteeItemsContentType(
    private val items: List<GuaranteeItem>,
) : (Int) -> Any? {
    /**
     * Returning null puts every row in one content type, so all rows can reuse each other's
     * compositions.
     */
    override fun invoke(index: Int): Any? {
        // Index is still checked against the list; every item uses the default content type.
        items[index]
        return null
    }
}
