/*
 * Holds a shop board's fields as Compose snapshot state, so any write recomposes readers. The Int
 * fields use mutableIntStateOf to avoid boxing.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShopBoardState {
    var initialized: Boolean by mutableStateOf(false)
    var boundShopId: Long by mutableStateOf(0L)
    var lastRefreshToken: Int by mutableIntStateOf(Int.MIN_VALUE)
    var content: String by mutableStateOf("")
    var show: Boolean by mutableStateOf(false)
    var expanded: Boolean by mutableStateOf(false)
    var expandAnimationToken by mutableIntStateOf(0)
}
