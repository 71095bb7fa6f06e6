package cn.valrorio.book.pages.book.contract.select.contracts

class ItemsIndexedTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // No content type is assigned to the items.
    override fun invoke(index: Int): Any? {
        // Reading the item keeps the index bounds check; every item still gets a null content
        // type.
        items[index]
        return null
    }
}
