/*
 * Adapts a per-Bill content-type lambda into the index-based form lazy lists take.
 */
package cn.valrorio.discover.pages.discover.wholesale.publish.bills

import cn.valrorio.common.models.Bill

private class ItemContentTypeFunction(
    private val contentType: (Bill) -> Any?,
    private val items: List<Bill>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
