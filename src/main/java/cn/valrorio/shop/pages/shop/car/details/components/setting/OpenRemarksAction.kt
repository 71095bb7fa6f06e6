/*
 * Turns openRemarks into a no-argument callback by holding the navigation function, permission
 * flags and bill state, and passing them on at each call.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState

/** 打开备注 */
internal class OpenRemarksAction(
    private val onNavigate: (String, Map<String, Any?>?) -> Unit,
    private val canSetting: Boolean,
    private val canModify: Boolean,
    private val billState: MutableState<SettingBill>,
) : () -> Unit {
    override operator fun invoke() = openRemarks(onNavigate, canSetting, canModify, billState)
}
