/*
 * Renders one contact row of a lazy list by index and wires its WeChat and call actions. When the
 * contact's wx is blank, a modal offers a phone call instead; otherwise the wx id is written into
 * the shared wxState.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni

internal class ShopBusinessItemContent(
    private val items: List<Any?>,
    private val wxState: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a ShopBusinessContactModel; any other item makes this cast throw
        // ClassCastException.
        val model = items[index] as ShopBusinessContactModel
        BusinessContentInset {
            ShopBusinessContactRow(
                row = model,
                onAddWx = {
                    if (model.wx.isBlank()) {
                        // Only confirming the modal places the call.
                        Uni.showModal(
                            content = "对方暂未添加微信，请电话咨询。",
                            cancelText = "取消",
                            confirmText = "电话咨询",
                            success = { r ->
                                if (r.confirm) callBusiness(model)
                            },
                        )
                    } else {
                        wxState.value = model.wx
                    }
                },
                onCall = { callBusiness(model) },
            )
        }
    }
}
