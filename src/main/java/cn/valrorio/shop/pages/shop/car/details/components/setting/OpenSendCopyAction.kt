/*
 * Captures navigation, shop and bill state, and forwards them to openSend whenever this
 * no-argument callback is invoked.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState

private class OpenSendCopyAction(
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val shop: SettingShop,
    private val billState: MutableState<SettingBill>,
) : () -> Unit {
    override operator fun invoke() = openSend(onNavigate, shop, billState)
}
