/*
 * Immutable holder of two texts, frontText and endText, compared and copied by value.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.qrcode

data class QrcodeCustomIntroduceData(
    val frontText: String = "",
    val endText: String = ""
)
