/*
 * Button callback for a contact's wx value: a non-blank value is written into the shared wxState,
 * while a blank one opens a modal offering a phone call instead.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.Uni

internal class ContactWxAction(
    private val item: BusinessContactModel,
    private val wxState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only values count as missing, and confirming the modal goes through
        // ConfirmBusinessCall.
        if (item.wx.isBlank()) {
            Uni.showModal(
                content = "对方暂未添加微信，请电话咨询。",
                cancelText = "取消",
                confirmText = "电话咨询",
                success = ConfirmBusinessCall(item)
            )
        } else {
            wxState.value = item.wx
        }
    }
}
