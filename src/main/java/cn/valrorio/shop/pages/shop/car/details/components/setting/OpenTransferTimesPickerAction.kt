/*
 * Adapts openTransferTimesPicker to the () -> Unit shape by holding the picker controller,
 * permission flags and bill state, so a click can open the picker.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SelectSingleController

/** 打开次数选择器 */
internal class OpenTransferTimesPickerAction(
    private val transferTimesController: SelectSingleController,
    private val canSetting: Boolean,
    private val canModify: Boolean,
    private val billState: MutableState<SettingBill>,
) : () -> Unit {
    /**
     * The block body makes invoke return Unit whatever the forwarded call returns.
     */
    override operator fun invoke() {
        openTransferTimesPicker(transferTimesController, canSetting, canModify, billState)
    }
}
