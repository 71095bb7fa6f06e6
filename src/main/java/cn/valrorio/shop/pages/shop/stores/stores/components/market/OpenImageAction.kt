/*
 * Builds a remembered callback that takes an item index and hands it to openImage, together with
 * the navigation callback and the selected-shop state.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.valrorio.common.models.Shop

@Composable
private fun openImageAction(
        onNavigate: (String, Map<String, Any?>) -> Unit,
        shopDelegate: MutableState<Shop?>,
    ): (Int) -> Unit = remember(onNavigate, shopDelegate) {
        { index -> openImage(onNavigate, shopDelegate, index) }
    }
