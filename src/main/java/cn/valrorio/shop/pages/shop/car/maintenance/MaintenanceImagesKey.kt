/*
 * Makes a lazy list key for each index by passing the index and its URL to key.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

private class MaintenanceImagesKey(
    private val key: (index: Int, item: String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(curIndex: Int): Any {
        return key(curIndex, items[curIndex])
    }
}
