/*
 * Holds the same share-page fields as Compose snapshot state, one copy per instance, so
 * composables that read them recompose when they change; carsReloadKey has no counterpart in the
 * controller.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.muti

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopCar
import cn.valrorio.shop.services.ShopCarQueryParams

internal class ShareShopMutiState {
    /**
     * Plain field rather than state, so writing it causes no recomposition.
     */
    var lastShopId: Long = 0L

    var initialized by mutableStateOf(false)
    var currentShop by mutableStateOf<Shop?>(null)
    var introduce by mutableStateOf("")
    var fuzzyIndex by mutableIntStateOf(0)
    var shopTitle by mutableStateOf("")
    var carList by mutableStateOf<List<ShopCar>>(emptyList())
    var carsParams by mutableStateOf(ShopCarQueryParams())
    var carsReloadKey by mutableIntStateOf(0)
}
