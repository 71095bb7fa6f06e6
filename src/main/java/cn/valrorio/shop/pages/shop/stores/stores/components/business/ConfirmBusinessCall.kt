/*
 * Modal success callback that calls callBusiness with its captured contact only when the result
 * reports that the user confirmed.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import cn.valrorio.common.utils.UniShowModalResult

internal class ConfirmBusinessCall(
    private val item: BusinessContactModel
) : (UniShowModalResult) -> Unit {
    override fun invoke(result: UniShowModalResult) {
        if (result.confirm) {
            callBusiness(item)
        }
    }
}
