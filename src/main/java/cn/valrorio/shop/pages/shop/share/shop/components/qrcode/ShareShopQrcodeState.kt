/*
 * Keeps the QR share screen's values in Compose snapshot state, so writes recompose any readers;
 * qrcodeRequest alone is a plain field and triggers nothing.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ShareShopQrcodeState {
    var initialized by mutableStateOf(false)
    var currentShop by mutableStateOf<cn.valrorio.common.models.Shop?>(null)
    var introduce by mutableStateOf("")
    /**
     * The Int values use mutableIntStateOf, which stores them without boxing on each write.
     */
    var introduceIndex by mutableIntStateOf(0)
    var fuzzyIndex by mutableIntStateOf(0)
    var qrIndex by mutableIntStateOf(0)
    var url by mutableStateOf("")
    var sharing by mutableStateOf(false)
    // The latest QR request's number, not observed; an older request's result is discarded.
    var qrcodeRequest = 0
}
