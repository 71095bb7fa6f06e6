/*
 * Index callback that forwards the given index, together with onNavigate and the shop state, to
 * previewImage.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.runtime.MutableState

import cn.valrorio.common.models.Shop

internal class PreviewImageAction(
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
    private val shop: MutableState<Shop?>
) : (Int) -> Unit {
    override fun invoke(index: Int) = previewImage(onNavigate, shop, index)
}
