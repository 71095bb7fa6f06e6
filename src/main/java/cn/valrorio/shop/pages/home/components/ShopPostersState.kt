/*
 * Holds Compose snapshot state for shop posters, so any write to a delegated property recomposes
 * its readers.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.valrorio.common.models.ShopPosterItem

class ShopPostersState {
    var posters by mutableStateOf<List<ShopPosterItem>>(emptyList())
    var scrollValue by mutableIntStateOf(0)
    var initialized by mutableStateOf(false)
    var boundShopId by mutableStateOf(0L)
    /**
     * This is a plain Int, not snapshot state, so changing it triggers no recomposition.
     */
    var loadVersion = 0
}
