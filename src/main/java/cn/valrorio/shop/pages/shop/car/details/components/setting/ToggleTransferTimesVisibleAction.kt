/*
 * Wraps toggleTransferTimesVisible as a no-argument callback, forwarding the captured coroutine
 * scope, permission flags and bill state on each call.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** 切换次数的显示/隐藏 */
internal class ToggleTransferTimesVisibleAction(
    private val scope: CoroutineScope,
    private val canSetting: Boolean,
    private val canModify: Boolean,
    private val billState: MutableState<SettingBill>,
) : () -> Unit {
    override operator fun invoke() =
        toggleTransferTimesVisible(scope, canSetting, canModify, billState)
}
