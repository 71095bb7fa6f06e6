/*
 * Gives a content type per index: it reads the item, so an out-of-range index throws, then always
 * returns null.
 */
package cn.valrorio.discover.pages.discover.vin_records.components.error

/**
 * contentType，未指定类型，始终为 null
 */
internal class ItemContentKeyProvider(
    private val items: List<VinErrorItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
