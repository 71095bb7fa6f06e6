/*
 * Adapts a key function over index and item into an index-only lookup for the lazy list.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import cn.valrorio.payment.models.FapiaoItem

internal class FapiaoListKeyLambda(
    private val key: (Int, FapiaoItem) -> Any,
    private val items: List<FapiaoItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
