/*
 * Gives the lazy list a content type per index; each valid index yields null.
 */
package cn.valrorio.payment.pages.payment.fapiao.fapiao.components.list

import cn.valrorio.payment.models.FapiaoItem

internal class FapiaoListContentTypeLambda(
    private val items: List<FapiaoItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
