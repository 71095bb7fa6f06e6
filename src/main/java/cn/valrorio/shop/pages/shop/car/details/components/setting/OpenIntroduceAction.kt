/*
 * Turns openIntroduce into a no-argument callback by holding the navigation function, permission
 * flags and bill state, and passing them on at each call.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState

/** 打开介绍 */
internal class OpenIntroduceAction(
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val canSetting: Boolean,
    private val canModify: Boolean,
    private val billState: MutableState<SettingBill>,
) : () -> Unit {
    override operator fun invoke() = openIntroduce(onNavigate, canSetting, canModify, billState)
}
