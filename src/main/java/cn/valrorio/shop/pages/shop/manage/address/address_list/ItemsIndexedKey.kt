/*
 * Adapts a key function of index and item into an index-only key lookup.
 */
package cn.valrorio.shop.pages.shop.manage.address.address_list

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<AddressListItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
