/*
 * Compose snapshot state for sharing a shop link; writing any property makes composables that read
 * it recompose.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.link

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.valrorio.common.models.Shop

class ShareShopLinkState {
    var initialized by mutableStateOf(false)
    var currentShop by mutableStateOf<Shop?>(null)
    var introduce by mutableStateOf("")
    /**
     * Int-specialised state avoids boxing the index values.
     */
    var introduceIndex by mutableIntStateOf(0)
    var fuzzyIndex by mutableIntStateOf(0)
    /**
     * defaultShopTitle() runs once, when the instance is created.
     */
    var shopTitle by mutableStateOf(defaultShopTitle())
}
