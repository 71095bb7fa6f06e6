/*
 * Binds the navigation callback, shop and bill state once, so that openSend can be triggered as a
 * no-argument handler.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState

/** 打开发送 */
private class OpenSendAction(
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val shop: SettingShop,
    private val billState: MutableState<SettingBill>,
) : () -> Unit {
    override operator fun invoke() = openSend(onNavigate, shop, billState)
}
