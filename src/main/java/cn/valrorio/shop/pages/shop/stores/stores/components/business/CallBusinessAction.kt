/*
 * No-argument callback that passes its captured contact to callBusiness each time it is invoked.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

internal class CallBusinessAction(
    private val item: BusinessContactModel
) : () -> Unit {
    override fun invoke() = callBusiness(item)
}
