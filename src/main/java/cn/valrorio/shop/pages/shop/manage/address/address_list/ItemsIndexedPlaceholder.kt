package cn.valrorio.shop.pages.shop.manage.address.address_list

class ItemsIndexedPlaceholder(
    private val items: List<AddressListItem>
) : (Int) -> Any? {
    // The content type is always null; the lookup only validates the index
    override fun invoke(index: Int): Any? {
        // Throws when index is out of range, even though the result is discarded.
        items[index]
        return null
    }
}
