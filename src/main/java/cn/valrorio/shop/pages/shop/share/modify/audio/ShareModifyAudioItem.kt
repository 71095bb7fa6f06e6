/*
 * Holds one named audio entry with its URL, points and a toggle that defaults to off.
 */
package cn.valrorio.shop.pages.shop.share.modify.audio

data class ShareModifyAudioItem(
    val name: String,
    val url: String,
    val audioPoints: List<Int>,
    val toggle: Boolean = false,
)
